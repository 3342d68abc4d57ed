/*
 * Sends ApiTask requests to the server() from AppTestCase and waits on each callback for the
 * reply. One test checks the Authorization a request carries: with no saved token it gets 401,
 * with the server-issued token it succeeds, and a header set on the request overrides the saved
 * token. The other points api.base.url at a port nobody listens on and expects error code -4.
 */
package network.http.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import lk.dialog.ewallet.AppTestCase;
import lk.dialog.ewallet.util.AppPreferences;
import network.http.client.core.callback.ApiCallback;

public class ApiTaskTest extends AppTestCase {

    /**
     * Turns the callback into a return value: the AtomicReference hands the response across
     * threads, and waitFor polls until it is set.
     */
    private ApiResponse send(ApiRequest request) throws Exception {
        final AtomicReference<ApiResponse> reply = new AtomicReference<>();
        new ApiTask(RuntimeEnvironment.getApplication(), request, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                reply.set(response);
            }
        }).execute();
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void speaksForTheSignedInUserUnlessTheRequestSaysOtherwise() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = "https://api.payments.example/api/v3/tokenCheck";
        server();
        assertEquals(401, send(new ApiRequest(url, ApiRequest.HttpMethod.GET)).getStatusCode());

        new AppPreferences(context).setAuthToken(server().issueToken("771234567"));
        ApiResponse signedIn = send(new ApiRequest(url, ApiRequest.HttpMethod.GET));
        assertTrue(signedIn.isSuccessful());

        ApiRequest other = new ApiRequest(url, ApiRequest.HttpMethod.GET);
        other.addHeader(new ApiHeader("Authorization", "Bearer someone-else"));
        assertEquals(401, send(other).getStatusCode());
    }

    @Test
    public void reportsANoConnectionErrorWhenNoServerAnswers() throws Exception {
        String base = server().baseUrl();
        int port;
        // Port 0 binds a free port, and the try block closes it, so nothing listens there when the
        // request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("api.base.url", "http://127.0.0.1:" + port);
        try {
            ApiResponse response = send(new ApiRequest("https://api.payments.example/api/v3/getAppSettings", ApiRequest.HttpMethod.GET));
            assertFalse(response.isSuccessful());
            assertTrue(response.hasError());
            assertEquals(-4, response.getError().getCode());
        } finally {
            // Restores the server's base URL so later tests reach it again.
            System.setProperty("api.base.url", base);
        }
    }
}
