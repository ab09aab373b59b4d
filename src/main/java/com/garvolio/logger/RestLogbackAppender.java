/*
 * Logback appender that sends each logging event as a JSON POST. The event's second argument is
 * turned into a JSON tree with Gson and posted to endpoint/logPath, using the RestTemplate passed
 * as the event's first argument.
 */
package com.garvolio.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.garvolio.common.RestClient;
import com.garvolio.common.RestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class RestLogbackAppender  extends UnsynchronizedAppenderBase<ILoggingEvent> {
	private static final Logger LOG = LoggerFactory.getLogger(RestLogbackAppender.class);
	private Gson gson = new Gson();
	/**
	 * endpoint and logPath are set through their setters. Both must be set before the first event,
	 * because append concatenates them.
	 */
	private String endpoint;
	private String logPath;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	@Override
	protected void append(ILoggingEvent eventObject) {
		HttpMethod method = HttpMethod.POST;
		// For example, endpoint "E" and logPath "audit" give the URI "E/audit".
		String uri = endpoint.concat("/").concat(logPath);
		// The event's first argument carries the RestTemplate, the second the log payload
		RestTemplate logRestTemplate = (RestTemplate) eventObject.getArgumentArray()[0];
		// getAsJsonObject below needs the payload to serialize to a JSON object. A payload that
		// becomes a string or an array makes Gson throw IllegalStateException.
		JsonElement body = fromMessageAsJson(eventObject);
	    RestClient rest = RestClient.Builder.newBuilder()
	    		.method(method)
	    		.uri(uri)
	    		.body(body.getAsJsonObject())
	    		.mediaType(MediaType.APPLICATION_JSON_UTF8)
	    		.restTemplate(logRestTemplate)
	    		.build();
		// Send failures reported as RestException are logged together with the body and not
		// rethrown. Other exceptions are not caught here.
		try {
			rest.call(JsonElement.class);
		} catch (RestException e) {
			LOG.error("fail to send log\n{}\n", body.toString(), e);
		}
	}
	
	private JsonElement fromMessageAsJson(ILoggingEvent eventObject) {
		Object[] args = eventObject.getArgumentArray();

		// An event with fewer than two arguments fails here with ArrayIndexOutOfBoundsException.
		// With default settings, Gson leaves null fields out of the tree, so unset fields are not
		// sent.
		JsonElement jsonLogMessage = gson.toJsonTree(args[1]);

		return jsonLogMessage;
	}

}
