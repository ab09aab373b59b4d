/*
 * Wraps one RestTemplate built on a pooled Apache HttpClient and offers helpers that send a map as
 * the body and return the response body as a map. Under Spring the no-arg constructor runs first
 * and initialize() runs after objectMapper is injected, so the JSON converter gets the shared
 * mapper. Every request method uses the rest field built by that step.
 */
package com.garvolio.common.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class HttpClient {

    // 1) LOGGER 초기화
    private static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Built in initialize(String[]) and shared by all request methods; stays null if building
     * fails.
     */
    private RestTemplate rest;

    @Autowired
    private ObjectMapper objectMapper;

    public HttpClient(){}

    /**
     * Builds the client at once from the given protocol names rather than the three TLS versions
     * used by initialize().
     */
    public HttpClient(String[] supportedProtocols){
        initialize(supportedProtocols);
    }

    @PostConstruct
    public void initialize() {
        initialize(new String[]{"TLSv1", "TLSv1.1","TLSv1.2"});
    }
    private void initialize(String[] supportedProtocols) {
        try{
            SSLContext sslContext = SSLContexts.createDefault();
            // Uses the JVM's default SSL context and hostname verifier. Null cipher suites keep
            // the defaults, and only the given protocols are enabled.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                    supportedProtocols, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            // Only https is registered, so the pool has no socket factory for plain http URLs.
            Registry<ConnectionSocketFactory> socketFactoryRegistry =
                    RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslsf)
                            .build();
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // At most 1024 pooled connections overall and 300 per route at any time.
            cm.setMaxTotal(1024);
            cm.setDefaultMaxPerRoute(300);
            CloseableHttpClient httpClient = HttpClients.custom()
                    .setConnectionManager(cm)
                    .build();

            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setHttpClient(httpClient);

            // Request Factory Timeout 설정
            requestFactory.setConnectTimeout(30000);
            requestFactory.setReadTimeout(30000);
            // The wait for a free pooled connection also ends after 30000 ms, which applies once a
            // route already holds 300 connections.
            requestFactory.setConnectionRequestTimeout(30000);

            // message converter setting
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
            MappingJackson2HttpMessageConverter mj2hmConverter = new MappingJackson2HttpMessageConverter(objectMapper);
            // The JSON converter also claims application/octet-stream, so such responses are
            // parsed as JSON into the Map.
            mj2hmConverter.setSupportedMediaTypes(Arrays.asList(new MediaType[]{
                    MediaType.APPLICATION_JSON,
                    MediaType.APPLICATION_JSON_UTF8,
                    MediaType.APPLICATION_OCTET_STREAM
            }));
            // RestTemplate picks the first converter that fits, so JSON takes precedence over the
            // string and byte converters for the media types above.
            messageConverters.add(mj2hmConverter);
            messageConverters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
            messageConverters.add(new ByteArrayHttpMessageConverter());

            rest = new RestTemplate();
            rest.setRequestFactory(requestFactory);
            rest.setMessageConverters(messageConverters);



        }catch (Exception e){
            // On failure the trace is printed and rest keeps its previous value.
            e.printStackTrace();
        }
    }

    public Map<String, Object> request(String urlString, Map<String, Object> query) {
        urlString = makeQueryStringUrl(urlString, query);
        return request(urlString, null, HttpMethod.GET);
    }

    public Map<String, Object> request(String urlString, Map<String, Object> requestBody, HttpMethod httpMethod) {
        // A null body gives a null entity, so neither a body nor extra headers are sent.
        HttpEntity<Map<String, Object>> reqEntity = requestBody == null ? null : new HttpEntity<>(requestBody);
        ResponseEntity<Map> response =
                rest.exchange(urlString, httpMethod, reqEntity, Map.class);
        // Only the body is returned. Error statuses throw from exchange through RestTemplate's
        // default error handler, since none is set here.
        return response.getBody();
    }

    /**
     * Same exchange as the three-argument request, with the URL logged at debug first.
     */
    public Map<String, Object> requestForEntity(String urlString, Map<String, Object> reqParam, HttpMethod httpMethod) {
        LOG.debug("HTTP REQUEST URL = {}", urlString);
        HttpEntity<Map<String, Object>> reqEntity = reqParam == null ? null : new HttpEntity<>(reqParam);
        ResponseEntity<Map> response =
                rest.exchange(urlString, httpMethod, reqEntity, Map.class);
        return response.getBody();
    }

    private String makeQueryStringUrl(String urlString, Map<String, Object> query){
        StringBuilder queryStringBuilder = new StringBuilder(urlString);
        // The "?" is added even for an empty map, giving "url?". Keys and values are appended via
        // toString without URL encoding.
        queryStringBuilder.append("?");

        Iterator<Map.Entry<String, Object>> queryIterator = query.entrySet().iterator();
        while(queryIterator.hasNext()) {
            Map.Entry<String, Object> element = queryIterator.next();
            queryStringBuilder.append(element.getKey());
            queryStringBuilder.append("=");
            queryStringBuilder.append(element.getValue());
            // Separators go only between pairs, so no trailing "&" remains.
            if(queryIterator.hasNext()) {
                queryStringBuilder.append("&");
            }
        }
        return queryStringBuilder.toString();
    }

    public Map<String, Object> requestForEntity(String urlString, Map<String, Object> requestBody, HttpMethod httpMethod, Map<String, Object> param) {
        HttpEntity<Map<String, Object>> reqEntity = requestBody == null ? null : new HttpEntity<>(requestBody);
        ResponseEntity<Map> response =
                rest.exchange(urlString, httpMethod, reqEntity, Map.class, param);
        return response.getBody();
    }


    public Map<String, Object> getMapFromRequest(String urlString, Map<String, Object> requestBody, HttpMethod httpMethod) {
        HttpEntity<Map<String, Object>> reqEntity = requestBody == null ? null : new HttpEntity<>(requestBody);
        ResponseEntity<Map> response =
                rest.exchange(urlString, httpMethod, reqEntity, Map.class);

        return response.getBody();
    }

    public Map<String, Object> requestForEntity(String urlString, Map<String, Object> requestBody, HttpMethod httpMethod, MediaType mediaType) {
        // Headers are attached only together with a body, so a null body sends the request without
        // the mediaType headers.
        HttpEntity<Map<String, Object>> reqEntity = requestBody == null ? null : new HttpEntity<>(requestBody, getHttpHeaders(mediaType));
        ResponseEntity<?> response = rest.exchange(urlString, httpMethod, reqEntity, Map.class);
        return objectMapper.convertValue(response.getBody(), Map.class);
    }

    private HttpHeaders getHttpHeaders(MediaType mediaType) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Matches the exact string form, so only application/json;charset=UTF-8 fills the headers.
        // Any other type returns them empty, and a null mediaType throws NullPointerException.
        switch (mediaType.toString()) {
            case MediaType.APPLICATION_JSON_UTF8_VALUE:
                httpHeaders.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_UTF8_VALUE);
                httpHeaders.add(HttpHeaders.ACCEPT_ENCODING, "UTF-8");
                httpHeaders.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_UTF8_VALUE);
                break;
        }
        return httpHeaders;
    }
}
