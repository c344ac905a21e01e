package com.talronex.cryptolib.request;

/**
 * Implemented by a caller's mapping class so that BulkRequest sees per-entry JSON-RPC errors.
 */
public interface IRequestError {
    /**
     * Return null for a successful entry; non-null makes the whole batch resend.
     */
    RequestError getError();
}
