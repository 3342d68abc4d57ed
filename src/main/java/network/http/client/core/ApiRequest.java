package network.http.client.core;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the wallet API: URL, method, headers, an optional JSON body and how long
 * a successful GET reply may be served from the cache.
 */
public class ApiRequest {

    public enum HttpMethod { GET, POST, PUT, DELETE }

    final String url;
    final HttpMethod method;
    final List<ApiHeader> headers = new ArrayList<>();
    JSONObject body;
    long cacheDuration;

    public ApiRequest(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(ApiHeader header) {
        headers.add(header);
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /** Milliseconds for which a successful GET reply is reused. */
    public void setCacheDuration(long cacheDuration) {
        this.cacheDuration = cacheDuration;
    }

    public void disableCache() {
        this.cacheDuration = 0;
    }
}
