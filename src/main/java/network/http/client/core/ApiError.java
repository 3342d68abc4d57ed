package network.http.client.core;

/**
 * Why a request got no HTTP reply at all.
 */
public class ApiError {

    /** The connection failed: no network or no server. */
    public static final int NO_CONNECTION = -4;
    /** Anything else that stopped the request. */
    public static final int UNKNOWN = -1;

    private final int code;
    private final String message;

    ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
