/*
 * Sends one ApiRequest on a new thread and hands the result back through the callback on the main
 * thread. execute reads the stored token first and then starts the thread. On that thread send
 * resolves the URL, checks the static cache, sends the headers and body, and reads the reply.
 * Every outcome, including failures, becomes an ApiResponse, so the callback always gets a
 * response and never an exception.
 */
package network.http.client.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lk.dialog.ewallet.util.AppPreferences;
import network.http.client.core.callback.ApiCallback;

/**
 * Runs an ApiRequest off the main thread with HttpURLConnection and hands the ApiResponse to the
 * callback on the main thread. A request without an Authorization header speaks for the signed-in
 * user: the stored session token is sent as a Bearer token. When the system property
 * {@code api.base.url} is set, it replaces the scheme and host of every request URL.
 */
public class ApiTask {

    /**
     * Shared by every task and guarded by synchronizing on itself. Keys are resolved URLs. An
     * expired entry stays until a later successful reply for the same URL overwrites it.
     */
    private static final Map<String, CachedReply> CACHE = new HashMap<>();

    private final Context context;
    private final ApiRequest request;
    private final ApiCallback callback;

    public ApiTask(Context context, ApiRequest request, ApiCallback callback) {
        // Keeps the application context, which outlives any activity, so a running request does
        // not hold on to the screen that started it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.request = request;
        this.callback = callback;
    }

    public void execute() {
        // The token is read once, before the thread starts. A session cleared while the request is
        // in flight does not change the header it sends.
        final String token = new AppPreferences(context).getAuthToken();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread; each execute call starts its own thread.
                final ApiResponse response = send(token);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no callback the response is dropped.
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
            }
        }, "ApiTask").start();
    }

    static String resolveUrl(String url) {
        // The base URL comes from a JVM system property, not from preferences, and an unset or
        // empty value leaves the URL unchanged.
        String base = System.getProperty("api.base.url");
        if (base == null || base.isEmpty()) {
            return url;
        }
        // Trailing slashes are cut from the base, and the scheme and host are cut from the URL.
        // What remains of the URL, its path and query, is added to the base. A URL without a
        // scheme keeps everything and just gets the base in front of it.
        return base.replaceAll("/+$", "") + url.replaceFirst("^[A-Za-z]+://[^/]*", "");
    }

    private ApiResponse send(String token) {
        String url = resolveUrl(request.url);
        // Only a GET with a positive cache duration is cached; any other method, or a duration of
        // 0 from disableCache, always goes to the network.
        boolean cacheable = request.method == ApiRequest.HttpMethod.GET && request.cacheDuration > 0;
        if (cacheable) {
            synchronized (CACHE) {
                CachedReply cached = CACHE.get(url);
                // A hit is returned as status 200 whatever 2xx status was stored, and it sends no
                // request at all.
                if (cached != null && cached.expires > System.currentTimeMillis()) {
                    return new ApiResponse(200, cached.body);
                }
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.method.name());
            // Connecting may take up to 30 seconds and each read up to 60 seconds; passing either
            // limit throws an IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            boolean authorized = false;
            for (ApiHeader header : request.headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
                // The name is compared without regard to case, so "authorization" also counts as
                // the caller's own header.
                authorized |= "Authorization".equalsIgnoreCase(header.getName());
            }
            // The stored token is used only when the request brought no Authorization header and
            // the token is not empty.
            if (!authorized && token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // HttpURLConnection turns a GET with a body into a POST: a GET sends no body.
            if (request.body != null && request.method != ApiRequest.HttpMethod.GET) {
                byte[] bytes = request.body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // This sends the request if it has not gone yet and blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            // For statuses of 400 and above the body is on the error stream, which can be null;
            // the body is then "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            // Only 2xx replies are stored, so an error reply is never served from the cache.
            if (cacheable && status >= 200 && status < 300) {
                synchronized (CACHE) {
                    CACHE.put(url, new CachedReply(body, System.currentTimeMillis() + request.cacheDuration));
                }
            }
            return new ApiResponse(status, body);
        } catch (IOException e) {
            // Timeouts and refused connections land here, as does a malformed URL, since
            // MalformedURLException is also an IOException.
            return new ApiResponse(new ApiError(ApiError.NO_CONNECTION, e.toString()));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a bad method name, is reported as UNKNOWN instead
            // of ending the thread.
            return new ApiResponse(new ApiError(ApiError.UNKNOWN, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released on every path.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are always decoded as UTF-8, whatever charset the reply declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A reply body together with the wall-clock time, in milliseconds, after which it is no longer
     * served.
     */
    private static class CachedReply {
        final String body;
        final long expires;

        CachedReply(String body, long expires) {
            this.body = body;
            this.expires = expires;
        }
    }
}
