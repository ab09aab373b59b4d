package com.garvolio.common.token.repository;

import com.garvolio.common.token.service.TokenService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Repository;

/**
 * White list of issued tokens: one Redis key per token, kept as long as the token lives.
 */
@Repository("tokenRepository")
public class TokenRepository {

	private static final String KEY_PREFIX = "TOKEN_WHITE_LIST:";

	@Autowired
	private RedisTemplate<String, String> redisJsonTemplate;

	public void enrollTokenToWhiteList(String token) {
		redisJsonTemplate.opsForValue().set(KEY_PREFIX + token, token, TokenService.MAX_TOKEN_ALIVE, TimeUnit.MILLISECONDS);
	}

	public void expireTokenFromWhiteList(String token) {
		redisJsonTemplate.delete(KEY_PREFIX + token);
	}
}
