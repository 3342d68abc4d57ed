package network.http.client.core;

/**
 * The outcome of an ApiTask: an HTTP status with its body, or an error when no reply came.
 */
public class ApiResponse {

    private final int statusCode;
    private final String body;
    private final ApiError error;

    ApiResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = null;
    }

    ApiResponse(ApiError error) {
        this.statusCode = 0;
        this.body = "";
        this.error = error;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean hasError() {
        return error != null;
    }

    public ApiError getError() {
        return error;
    }
}
