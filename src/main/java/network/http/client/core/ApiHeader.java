/*
 * An immutable name and value that ApiTask copies onto the connection as a request property; a
 * header named Authorization stops it adding the stored Bearer token.
 */
package network.http.client.core;

/**
 * One request header.
 */
public class ApiHeader {

    private final String name;
    private final String value;

    public ApiHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
