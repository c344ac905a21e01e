/*
 * Checked failure for requests, built from either a message or a cause.
 */
package com.talronex.cryptolib.request;

public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }
}
