/*
 * Builds the Redis client beans from an injected Properties bean. init copies the connection and
 * pool settings into fields, and the pool config and Jedis connection factory are then built from
 * those fields. Four RedisTemplate beans share that one factory and the same string key
 * serializer. Beans are fetched either by name from the ApplicationContext or by calling the bean
 * methods; in a @Configuration class both give the same container singletons. The bean methods
 * read the fields directly, so they depend on init having filled them first.
 */
package com.garvolio.conf.redis;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garvolio.broker.health.vo.NodeHealth;

import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

@Configuration
public class RedisConfiguration implements InitializingBean {

	private static final Logger LOG = LoggerFactory
			.getLogger(RedisConfiguration.class);

	@Autowired
	public ApplicationContext appContext;

	/**
	 * Connection settings copied from redisProp by init. password is null when the property is
	 * absent, because getProperty returns null for a missing key.
	 */
	private String hostName;
	private String password;
	private int port;

	/**
	 * Pool limits used by jedisPoolConfig; like the connection fields, they are filled only by
	 * init.
	 */
	private int maxTotal;
	private int maxIdle;
	private long maxWaitMillis;
	private int minIdle;

	@Autowired
	private Properties redisProp;

	/**
	 * Runs once after injection, so redisProp is available. Each numeric property goes through
	 * Integer.valueOf, so a missing or non-numeric value, for example an absent redis.port, throws
	 * NumberFormatException and startup fails.
	 */
	@PostConstruct
	public void init() {
		this.hostName = redisProp.getProperty("redis.hostName");
		this.password = redisProp.getProperty("redis.password");
		this.port = Integer.valueOf(redisProp.getProperty("redis.port"));

		this.maxTotal = Integer.valueOf(redisProp
				.getProperty("redis.pool.max-total"));
		this.maxIdle = Integer.valueOf(redisProp
				.getProperty("redis.pool.max-idle"));
		// max-wait is parsed as an int and then widened to long, so it is limited to the int
		// range.
		this.maxWaitMillis = Integer.valueOf(redisProp
				.getProperty("redis.pool.max-wait"));
		this.minIdle = Integer.valueOf(redisProp
				.getProperty("redis.pool.min-idle"));
	}

	@Bean(name = "jedisPoolConfig")
	public JedisPoolConfig jedisPoolConfig() {
		JedisPoolConfig jpc = new JedisPoolConfig();
		jpc.setMaxTotal(this.maxTotal);
		jpc.setMaxIdle(this.maxIdle);
		jpc.setMinIdle(this.minIdle);
		jpc.setMaxWaitMillis(this.maxWaitMillis);
		return jpc;
	}

	@Bean(name = "jedisConnectionFactory")
	public JedisConnectionFactory jedisConnectionFactory() {
		JedisConnectionFactory jcf = new JedisConnectionFactory();
		// Looks the pool bean up by name, so the factory uses the same singleton pool settings as
		// the jedisPoolConfig bean.
		jcf.setPoolConfig((JedisPoolConfig) appContext
				.getBean("jedisPoolConfig"));
		jcf.setUsePool(true);
		jcf.setHostName(this.hostName);
		jcf.setPassword(this.password);
		jcf.setPort(this.port);
		return jcf;
	}

	@Bean(name = "objectMapper")
	public ObjectMapper objectMapper() {
		// Empty arrays are still written. When reading, the parser accepts backslash escapes
		// before any character, unquoted field names and raw control characters inside strings.
		ObjectMapper om = new ObjectMapper();
		om.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
		om.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		om.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		return om;
	}

	@Bean(name = "stringRedisSerializer")
	public StringRedisSerializer stringRedisSerializer() {
		return new StringRedisSerializer();
	}

	@Bean(name = "genericJackson2JsonRedisSerializer")
	public GenericJackson2JsonRedisSerializer genericJackson2JsonRedisSerializer() {
		// Built around the named objectMapper bean, so the parser features set above apply to the
		// values this serializer reads.
		GenericJackson2JsonRedisSerializer gj2jrs = new GenericJackson2JsonRedisSerializer(
				(ObjectMapper) appContext.getBean("objectMapper"));
		return gj2jrs;
	}

	@SuppressWarnings("unchecked")
	@Bean(name = "redisJsonTemplate")
	public RedisTemplate<String, String> redisJsonTemplate() {
		// Keys are stored as plain strings and values as JSON through the shared objectMapper.
		RedisTemplate<String, String> rt = new RedisTemplate<String, String>();
		rt.setConnectionFactory((JedisConnectionFactory) appContext
				.getBean("jedisConnectionFactory"));
		rt.setKeySerializer((StringRedisSerializer) appContext
				.getBean("stringRedisSerializer"));
		rt.setValueSerializer((GenericJackson2JsonRedisSerializer) appContext
				.getBean("genericJackson2JsonRedisSerializer"));
		return rt;
	}

	@SuppressWarnings("unchecked")
	@Bean(name = "redisMapTemplate")
	public RedisTemplate<String, Map<String, Object>> redisMapTemplate() {
		// Only the key serializer is set here, so values go through RedisTemplate's default
		// serializer, which is JDK serialization unless it is set elsewhere, rather than through
		// JSON.
		RedisTemplate<String, Map<String, Object>> rt = new RedisTemplate<String, Map<String, Object>>();
		rt.setConnectionFactory((JedisConnectionFactory) appContext
				.getBean("jedisConnectionFactory"));
		rt.setKeySerializer((StringRedisSerializer) appContext
				.getBean("stringRedisSerializer"));
		return rt;
	}

	@SuppressWarnings("unchecked")
	@Bean(name = "redisNodeHealthTemplate")
	public RedisTemplate<String, NodeHealth> redisNodeHealthTemplate() {
		// Set up the same way as redisMapTemplate, so NodeHealth values also use the template's
		// default value serializer rather than JSON.
		RedisTemplate<String, NodeHealth> rt = new RedisTemplate<String, NodeHealth>();
		rt.setConnectionFactory((JedisConnectionFactory) appContext
				.getBean("jedisConnectionFactory"));
		rt.setKeySerializer((StringRedisSerializer) appContext
				.getBean("stringRedisSerializer"));
		return rt;
	}

	@SuppressWarnings("unchecked")
	@Bean(name = "redisObjectTemplate")
	public RedisTemplate<String, Object> redisObjectTemplate() {
		// Calls the bean methods directly instead of using getBean. In a proxied @Configuration
		// class these calls return the existing singletons, so this template shares its factory
		// and serializers with the others.
		RedisTemplate<String, Object> rt = new RedisTemplate<String, Object>();
		rt.setConnectionFactory(jedisConnectionFactory());
		rt.setKeySerializer(stringRedisSerializer());
		rt.setValueSerializer(genericJackson2JsonRedisSerializer());
		return rt;
	}

	public void afterPropertiesSet() throws Exception {
		LOG.debug("-------------------------------------------------------------------------------------------------------------");
		LOG.debug("[{}] is configurated now. ", this.getClass().getSimpleName());
		LOG.debug("hostName = {} ", this.hostName);
		LOG.debug("port = {} ", this.port);
		LOG.debug("-------------------------------------------------------------------------------------------------------------\n");

	}
}
