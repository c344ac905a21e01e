package com.talronex.cryptolib;

/**
 * Holds the URL of the JSON-RPC node that requests are posted to.
 */
public class CryptoLib {
    /**
     * Stored as given, with no check of its form.
     */
    private final String nodeString;

    public CryptoLib(String nodeString) {
        this.nodeString = nodeString;
    }

    public String getNodeString() {
        return nodeString;
    }
}
