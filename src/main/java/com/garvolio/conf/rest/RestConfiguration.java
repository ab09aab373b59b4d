package com.garvolio.conf.rest;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestConfiguration {

	/**
	 * Handed by the audit aspects and LogServiceImpl to RestLogbackAppender, which posts a Gson
	 * JsonObject and reads a JsonElement, so the Gson converter comes before Jackson's.
	 */
	@Bean(name = "logRestTemplate")
	public RestTemplate logRestTemplate() {
		return new RestTemplate(Arrays.asList(new GsonHttpMessageConverter(), new StringHttpMessageConverter(),
				new MappingJackson2HttpMessageConverter()));
	}
}
