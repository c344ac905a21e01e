/*
 * Holds one JSON-RPC reply that Jackson fills in: the envelope's version, id and result, where the
 * nested Result keeps every field as the raw string from the JSON, and unknown properties are
 * ignored at both levels.
 */
package com.talronex.cryptolib.containers.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionInfo {
    public String jsonrpc;
    public int id;
    public Result result;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        public String blockHash;
        public String blockNumber;
        public String from;
        public String gas;
        public String gasPrice;
        public String hash;
        public String input;
        public String nonce;
        /**
         * The JSON key "to" is bound to the field myto, so code reading the destination must use
         * myto.
         */
        @JsonProperty("to")
        public String myto;
        public String transactionIndex;
        public String value;
        public String type;
        public String v;
        public String r;
        public String s;
    }

}
