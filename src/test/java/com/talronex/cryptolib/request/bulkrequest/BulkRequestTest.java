/*
 * Runs BulkRequest against a local MockWebServer that is started before and shut down after each
 * test, with canned bodies queued in the order they should be served. The tests check splitting by
 * request size, ids that continue across batches, results mapped in order, resending a whole batch
 * when one entry holds an error, and throwing or resending on a non-JSON body depending on the
 * last constructor flag.
 */
package com.talronex.cryptolib.request.bulkrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.containers.transaction.TransactionInfo;
import com.talronex.cryptolib.request.IRequestError;
import com.talronex.cryptolib.request.RequestError;
import com.talronex.cryptolib.request.RequestException;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BulkRequestTest {
    private MockWebServer node;

    /**
     * requestSize comes from the record component so each test picks how many calls fit in a
     * batch.
     */
    record Call(int requestSize) implements Requestable {
        public String getAsRequest(int id) {
            return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"eth_blockNumber\",\"params\":[]}";
        }
    }

    /**
     * ignoreUnknown lets fields such as "jsonrpc" pass, and getError hands the entry's error
     * object to BulkRequest.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Answer implements IRequestError {
        public int id;
        public String result;
        public RequestError error;

        public RequestError getError() {
            return error;
        }
    }

    @BeforeEach
    void start() throws Exception {
        node = new MockWebServer();
        node.start();
    }

    @AfterEach
    void stop() throws Exception {
        node.shutdown();
    }

    /**
     * Queued bodies are served one per incoming request, in queue order.
     */
    private void answer(String body) {
        node.enqueue(new MockResponse().setBody(body));
    }

    private String url() {
        return node.url("/").toString();
    }

    @Test
    void splitsIntoBatchesAndMapsTransactionsInOrder() throws Exception {
        // Two calls of size 250 fill the 500 limit, so this first answer covers ids 0 and 1.
        answer("[{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":{\"hash\":\"0xa\",\"to\":\"0xb\",\"chainId\":\"0x1\"}},"
                + "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"hash\":\"0xc\"}}]");
        // The third call goes alone in a second batch with id 2; its null result stands for a
        // missing transaction.
        answer("[{\"jsonrpc\":\"2.0\",\"id\":2,\"result\":null}]");
        List<Call> calls = List.of(new Call(250), new Call(250), new Call(250));

        BulkRequest<TransactionInfo> request = new BulkRequest<>(new CryptoLib(url()), calls, TransactionInfo.class, false);
        request.withExtraDebug();
        List<TransactionInfo> infos = request.get();

        assertEquals(List.of(0, 1, 2), infos.stream().map(info -> info.id).toList());
        // The body's "to" field is expected to land in myto.
        assertEquals("0xb", infos.get(0).result.myto);
        assertEquals("0xc", infos.get(1).result.hash);
        // takeRequest yields recorded bodies in arrival order, so the first batch is checked
        // before the second.
        assertEquals("[" + calls.get(0).getAsRequest(0) + "," + calls.get(1).getAsRequest(1) + "]",
                node.takeRequest().getBody().readUtf8());
        assertEquals("[" + calls.get(2).getAsRequest(2) + "]", node.takeRequest().getBody().readUtf8());
    }

    @Test
    void resendsTheWholeBatchWhileAnEntryCarriesAnError() throws Exception {
        // Because id 1 carries an error, both entries are expected to be sent again; the second
        // answer fills both, giving two requests in total.
        answer("[{\"id\":0,\"result\":\"0x1\"},{\"id\":1,\"error\":{\"code\":-32000,\"message\":\"busy\"}}]");
        answer("[{\"id\":0,\"result\":\"0x1\"},{\"id\":1,\"result\":\"0x2\"}]");

        List<Answer> answers = new BulkRequest<Answer>(url(), List.of(new Call(1), new Call(1)), Answer.class, false).get();

        assertEquals(List.of("0x1", "0x2"), answers.stream().map(a -> a.result).toList());
        assertEquals(2, node.getRequestCount());
    }

    @Test
    void aBodyThatIsNotJsonThrowsOrIsResentWithRetryOnError() throws Exception {
        answer("<html>bad gateway</html>");
        // With the flag false, an unparsable body surfaces as RequestException.
        assertThrows(RequestException.class,
                () -> new BulkRequest<Answer>(url(), List.of(new Call(1)), Answer.class, false).get());

        answer("<html>bad gateway</html>");
        answer("[{\"id\":0,\"result\":\"0x1\"}]");
        // With the flag true the bad body is resent; the count of 3 includes the request from the
        // first half, since the server lives for the whole method.
        List<Answer> answers = new BulkRequest<Answer>(url(), List.of(new Call(1)), Answer.class, true).get();

        assertEquals("0x1", answers.get(0).result);
        assertEquals(3, node.getRequestCount());
    }
}
