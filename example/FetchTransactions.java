/*
 * Reads a node URL and transaction hashes from the command line and builds one
 * eth_getTransactionByHash request per hash. It sends them through BulkRequest with the last
 * constructor flag set to false, then prints one line per returned entry, or "not found" when its
 * result is null.
 */
import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.containers.transaction.TransactionInfo;
import com.talronex.cryptolib.request.bulkrequest.BulkRequest;
import com.talronex.cryptolib.request.bulkrequest.Requestable;

import java.util.Arrays;
import java.util.List;

/**
 * Fetches transactions by hash from a JSON-RPC node: FetchTransactions NODE_URL HASH...
 */
public class FetchTransactions {
    /**
     * Each lookup weighs 1, so under the 500 / requestSize rule up to 500 hashes share one batch.
     */
    record GetTransaction(String hash) implements Requestable {
        public int requestSize() {
            return 1;
        }

        public String getAsRequest(int id) {
            return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"eth_getTransactionByHash\",\"params\":[\"" + hash + "\"]}";
        }
    }

    public static void main(String[] args) throws Exception {
        // skip(1) drops the node URL at args[0]; with only a URL the request list is empty, and
        // with no arguments at all args[0] on the next line throws.
        List<GetTransaction> requests = Arrays.stream(args).skip(1).map(GetTransaction::new).toList();
        BulkRequest<TransactionInfo> bulkRequest = new BulkRequest<>(new CryptoLib(args[0]), requests, TransactionInfo.class, false);
        bulkRequest.withExtraDebug();
        for (TransactionInfo info : bulkRequest.get()) {
            TransactionInfo.Result r = info.result;
            System.out.println(info.id + " " + (r == null ? "not found"
                    : r.hash + " from " + r.from + " to " + r.myto + " value " + r.value + " block " + r.blockNumber));
        }
    }
}
