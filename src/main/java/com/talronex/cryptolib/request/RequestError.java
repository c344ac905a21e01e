package com.talronex.cryptolib.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Maps the "error" object of one JSON-RPC response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestError {
    /**
     * Only the message is kept; other fields such as code are dropped.
     */
    public String message;
}
