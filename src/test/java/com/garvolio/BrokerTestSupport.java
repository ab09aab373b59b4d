/*
 * Base class of the HTTP integration tests. Before each test method, the class-level @Sql reloads
 * fixture.sql and clearRedis deletes the two health hashes, so every test starts from the same
 * data. Requests go through call or exchange, which add the JSON content type and the token header
 * and return the answer's body as a map whatever the status. node, map, data and list build the
 * requestNodeData envelope and unpack resultData. token() logs a user in for authenticated calls,
 * and collectedSize with collectedSince read what the collector appended during a test.
 */
package com.garvolio;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Starts the broker on a random port against the real MariaDB (database hcvk_test) and Redis,
 * with the stand-ins of stubs/ running, and calls it over HTTP as its users do.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Sql("/fixture.sql")
public abstract class BrokerTestSupport {

	protected static final String TOKEN_HEADER = "HCVK-Auth-Token";

	@LocalServerPort
	protected int port;

	@Autowired
	protected JdbcTemplate jdbc;

	@Autowired
	protected RedisTemplate<String, Map<String, Object>> redisMapTemplate;

	/** sends a body with GET too, as the portal does for one call; keeps no cookies */
	private final RestTemplate rest = new RestTemplate(new HttpComponentsClientHttpRequestFactory(
			HttpClients.custom().disableCookieManagement().build()) {
		@Override
		protected HttpUriRequest createHttpUriRequest(HttpMethod method, URI uri) {
			if (method != HttpMethod.GET) {
				return super.createHttpUriRequest(method, uri);
			}
			// HttpClient's plain GET request cannot carry an entity, so the body would be lost;
			// this anonymous request can carry one and reports GET as its method.
			HttpEntityEnclosingRequestBase get = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return "GET";
				}
			};
			get.setURI(uri);
			return get;
		}
	});

	{
		rest.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) {
				// Every status counts as success, so 4xx and 5xx answers are decoded like any
				// other and tests can assert their resultCode instead of catching an exception.
				return false;
			}
		});
	}

	@Before
	public void clearRedis() {
		// @Sql resets only the database. Without these deletes, one test's reported health would
		// carry into the next and break exact counts such as the two-node list.
		redisMapTemplate.delete("AGENT_HEALTH");
		redisMapTemplate.delete("NODE_HEALTH");
	}

	/** the headers of the last answer */
	protected HttpHeaders lastResponseHeaders;

	protected Map<String, Object> call(HttpMethod method, String path, Object body, String token) {
		return exchange(method, path, body, token, null);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> exchange(HttpMethod method, String path, Object body, String token, HttpHeaders headers) {
		// A caller's headers object is changed in place: the content type and the token are
		// written into it.
		HttpHeaders requestHeaders = headers == null ? new HttpHeaders() : headers;
		requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
		if (token != null) {
			requestHeaders.set(TOKEN_HEADER, token);
		}
		ResponseEntity<Map> response = rest.exchange("http://localhost:" + port + path, method, new HttpEntity<>(body, requestHeaders), Map.class);
		lastResponseHeaders = response.getHeaders();
		return response.getBody();
	}

	/** for the one call that answers a bare JSON array */
	protected List<?> getArray(String path) {
		return rest.getForObject("http://localhost:" + port + path, List.class);
	}

	protected Map<String, Object> post(String path, Object body, String token) {
		return call(HttpMethod.POST, path, body, token);
	}

	protected Map<String, Object> get(String path, String token) {
		return call(HttpMethod.GET, path, null, token);
	}

	protected Map<String, Object> put(String path, Object body, String token) {
		return call(HttpMethod.PUT, path, body, token);
	}

	protected Map<String, Object> delete(String path, Object body, String token) {
		return call(HttpMethod.DELETE, path, body, token);
	}

	/** a token as the portal gets it, by logging user01 in */
	@SuppressWarnings("unchecked")
	protected String token() {
		Map<String, Object> login = post("/user/login", node("inputedUserId", "user01", "inputedUserPassword", "Passw0rd!"), null);
		// If login fails, resultData or tokenInfo is missing and the casts throw, failing the test
		// with an exception rather than an assertion.
		return (String) ((Map<String, Object>) data(login).get("tokenInfo")).get("token");
	}

	protected static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Reads key-value pairs in order, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd
			// count throws ArrayIndexOutOfBoundsException, and a later duplicate key replaces the
			// earlier value.
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** the body every caller sends: {"requestNodeData":{...}} */
	protected static Map<String, Object> node(Object... keysAndValues) {
		// Example: node("userId", "x") gives {requestNodeData={userId=x}}.
		return map("requestNodeData", map(keysAndValues));
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> data(Map<String, Object> result) {
		return (Map<String, Object>) result.get("resultData");
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> list(Map<String, Object> result) {
		return (List<Map<String, Object>>) result.get("resultData");
	}

	protected static String b64(String text) {
		// Example: b64("ab") gives "YWI=".
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** the log collector stand-in's file */
	protected static final Path COLLECTED = Paths.get("stubs/collector.log");

	protected static long collectedSize() throws Exception {
		// Zero when the file is absent, so collectedSince from that mark returns the whole file.
		return Files.exists(COLLECTED) ? Files.size(COLLECTED) : 0;
	}

	/** what the collector kept since it was collectedSize() long */
	protected static String collectedSince(long size) throws Exception {
		byte[] all = Files.readAllBytes(COLLECTED);
		// The mark is a byte offset; if the file is shorter than the mark, the length is negative
		// and the String constructor throws.
		return new String(all, (int) size, all.length - (int) size, StandardCharsets.UTF_8);
	}
}
