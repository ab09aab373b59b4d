/*
 * Describes one HTTP call and runs it through a Spring RestTemplate. Builder collects the parts,
 * and build passes them to the constructor. The constructor requires uri, method, media type and
 * template to be non-null and copies the params. call then assembles the headers, an optional JSON
 * body and a query string, performs the exchange, and turns URI syntax errors and 4xx client
 * errors into RestException. The setters change fields afterwards without the constructor's
 * checks.
 */
package com.garvolio.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class RestClient {

    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    private String uri;

    private HttpMethod method;

    private Map<String, Object> param;

    /**
     *  ? 이후 "a=b&c=d" 형태로 URI에 삽입되는  String
     */
    private String query;

    private JsonElement body;

    private MediaType mediaType;

    /**
     * Applied in list order on every call; see call for how their results are merged.
     */
    private List<Function<HttpHeaders, HttpHeaders>> headerFilters;

    private RestTemplate restTemplate;


    public static class Builder {

        private String uri;

        private HttpMethod method;

        private Map<String, Object> param;

        private String query;

        private JsonElement body;

        private MediaType mediaType;

        private List<Function<HttpHeaders, HttpHeaders>> headerFilters;

        private RestTemplate restTemplate;

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Defaults are a JSON UTF-8 content type and an empty filter list, so build works without
         * setting either.
         */
        private Builder() {
            this.headerFilters = new ArrayList<>();
            this.mediaType = MediaType.APPLICATION_JSON_UTF8;
        }

        public RestClient build() {
            return new RestClient(this.uri, this.method, this.param, this.body, this.query
                    , this.mediaType, this.headerFilters, this.restTemplate);
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder param(Map<String, Object> param) {
            this.param = param;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder body(JsonElement body) {
            // Null and JSON null are ignored, so a later body(null) keeps any earlier body instead
            // of clearing it.
            if (body != null && !body.isJsonNull()) {
                this.body = body;
            }
            return this;
        }

        public Builder mediaType(MediaType type) {
            this.mediaType = type;
            return this;
        }

        public Builder headerFilter(Function<HttpHeaders, HttpHeaders>  filter) {
            this.headerFilters.add(filter);
            return this;
        }

        public Builder restTemplate(RestTemplate restTemplate) {
            this.restTemplate = restTemplate;
            return this;
        }
    }

    public RestClient(String uri
            , HttpMethod method
            , Map<String, Object> param
            , JsonElement body
            , String query
            , MediaType type
            , List<Function<HttpHeaders, HttpHeaders>>  headerFilters
            , RestTemplate restTemplate) {

        // Each checkNotNull throws NullPointerException with the message "NULL : :" when its
        // argument is missing.
        this.uri = Preconditions.checkNotNull(uri);

        this.method = Preconditions.checkNotNull(method);

        // Shallow copy: later changes to the caller's map do not reach this client, but the value
        // objects are shared.
        this.param = new HashMap<>();
        if ( param != null && !param.isEmpty() ) {
            this.param.putAll(param);
        }

        this.query = query;

        this.body = body;

        this.mediaType = Preconditions.checkNotNull(type);

        // The list is kept as given, not copied, so filters added to the builder after build still
        // apply to this client.
        this.headerFilters = headerFilters;
        if ( headerFilters == null ) {
            this.headerFilters = new ArrayList<>();
        }

        this.restTemplate = Preconditions.checkNotNull(restTemplate);

    }

    /**
     * Returns the RestTemplate response mapped to clazz. Server errors and connection failures
     * raised by the template are not caught here and propagate unchecked.
     */
    public <T> ResponseEntity<T> call(Class<T> clazz) throws RestException {

        ResponseEntity<T> responseEntity =  null;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(this.mediaType);
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        // Each filter receives the live headers object, and its returned headers are merged back
        // with putAll. Later filters therefore see earlier results, and same-named entries are
        // replaced.
        headerFilters.forEach(f -> headers.putAll(f.apply(headers)));
        // The body is read back as a JsonObject before being wrapped; without a body, only headers
        // are sent.
        HttpEntity<JsonObject> entity = this.body == null ?
                new HttpEntity<JsonObject>(headers) :
                new HttpEntity<JsonObject>(  new Gson().fromJson(this.body, JsonObject.class), headers);

        StringBuffer buf = new StringBuffer();
        try {
            if(!this.param.isEmpty()) {
                // Values must be non-null because toString is called on them; keys and values are
                // appended unencoded, in HashMap iteration order.
                this.param.forEach((k, v) -> buf.append(k).append("=").append(v.toString()).append("&"));
            }
            // Example: param {a=1} and query "b=2" give uri?a=1&b=2; param alone leaves a trailing
            // '&', as in uri?a=1&.
            if(this.query != null && !this.query.isEmpty()) {
                buf.append(this.query);
            }
            String uristring = this.uri;
            if(buf.toString().length() > 0) {
                uristring = uristring.concat("?").concat(buf.toString());
            }

            LOG.debug("{}URI [{}] {}BODY [{}] {}HEADER [{}] {}METHOD [{}]", System.lineSeparator(), uristring, System.lineSeparator(), entity.getBody()
                    , System.lineSeparator(), headers.toString(), System.lineSeparator(), this.method.toString());

            // new URI rejects characters that need encoding, such as spaces, and raises
            // URISyntaxException.
            responseEntity = this.restTemplate.exchange(new URI(uristring), this.method, entity, clazz);

            return responseEntity;

        }
        catch (URISyntaxException e) {
            // The message quotes only the base uri, not the assembled query string.
            throw new RestException(String.format("invalid URI [%s]", this.uri), e);
        }
        catch (HttpClientErrorException e) {
            // HttpClientErrorException covers 4xx responses; the status value becomes the
            // exception's code.
            throw new RestException(e.getStatusCode().value(), String.format("HTTP ERROR [%s]", e.getStatusCode().name()), e);
        }
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * Setters skip the constructor's null checks and copying; a null param, for example, makes
     * call throw NullPointerException at isEmpty.
     */
    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public JsonElement getBody() {
        return body;
    }

    public void setBody(JsonElement body) {
        this.body = body;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public List<Function<HttpHeaders, HttpHeaders>> getHeaderFilters() {
        return headerFilters;
    }

    public void setHeaderFilters(List<Function<HttpHeaders, HttpHeaders>> headerFilters) {
        this.headerFilters = headerFilters;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
}
