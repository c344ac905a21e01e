package com.talronex.cryptolib.request.bulkrequest;

/**
 * One JSON-RPC request that BulkRequest puts into a batch.
 */
public interface Requestable {
    /**
     * What one request weighs; a batch holds 500 / requestSize of them.
     */
    int requestSize();

    /**
     * The JSON text of one JSON-RPC request object carrying the given id.
     */
    String getAsRequest(int id);
}
