/*
 * An IOException that carries an HTTP status code; every constructor chains to the four-argument
 * one, which stores the code, and the message-only form records -1 as the code.
 */
package app.config;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    private final int statusCode;

    public HttpStatusException(int statusCode) {
        this("Http request failed with status code: " + statusCode, statusCode);
    }

    public HttpStatusException(String message) {
        this(message, -1);
    }

    public HttpStatusException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpStatusException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
