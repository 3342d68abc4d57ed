package network.http.client.core.callback;

import network.http.client.core.ApiResponse;

/**
 * Receives the outcome of an ApiTask on the main thread.
 */
public interface ApiCallback {

    void onResponse(ApiResponse response);
}
