/*
 * Sends a list of requestables to one JSON-RPC node as batched HTTP POSTs and collects the typed
 * replies in batch order. get builds the batch bodies through generateBulkRequests and
 * generateRequest. It posts each body with executeRequest, which parses the reply as a list of the
 * mapping class via getCollectionType. A batch whose replies carry error messages is re-sent until
 * it comes back clean, while a failed or unparsable call is retried only when retryOnError is set.
 * The delay and debug setters take effect only if called before get.
 */
package com.talronex.cryptolib.request.bulkrequest;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talronex.cryptolib.CryptoLib;
import com.talronex.cryptolib.request.IRequestError;
import com.talronex.cryptolib.request.RequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkRequest<T> {
    Logger logger = LoggerFactory.getLogger(BulkRequest.class);
    /**
     * Every element is treated as having the requestSize of the first one, since only that value
     * sets the batch size.
     */
    private final List<? extends Requestable> requestables;
    /**
     * The element class that each reply entry is parsed into; the parsed list is returned as
     * List<T> without a check against T.
     */
    private final Class<?> mapping;
    private final String nodeString;
    /**
     * Governs only calls that fail or cannot be parsed; error entries inside a parsed reply are
     * retried whatever this flag says.
     */
    private final boolean retryOnError;

    /**
     * Seconds slept before retrying after a RequestException, not between successful batches.
     */
    private int delay = 0;
    /**
     * Seconds slept before re-sending a batch whose reply held error entries; 0 re-sends at once.
     */
    private int errorDelay = 0;

    private boolean debug = false;

    public BulkRequest(CryptoLib lib, List<? extends Requestable> requestables, Class<?> mapping, boolean retryOnError) {
        this.nodeString = lib.getNodeString();
        this.requestables = requestables;
        this.mapping = mapping;
        this.retryOnError = retryOnError;
    }

    public BulkRequest(String nodeString, List<? extends Requestable> requestables, Class<?> mapping, boolean retryOnError) {
        this.nodeString = nodeString;
        this.requestables = requestables;
        this.mapping = mapping;
        this.retryOnError = retryOnError;
    }

    public void withDelay(int seconds) {
        delay = seconds;
    }

    public void withExtraDebug() {
        debug = true;
    }

    public void setDelayOnError(int delay) {
        errorDelay = delay;
    }

    /**
     * No cap on attempts exists, so a batch that keeps failing (with retryOnError set) or keeps
     * returning errors keeps this method looping.
     */
    public List<T> get() throws RequestException {
        List<T> result = new ArrayList<>();
        // A double so the percentage below is a floating division, e.g. 250 of 1000 logs 25.0%.
        double totalCompleted = 0;


        for (String requestString : generateBulkRequests()) {
            boolean shouldTryRequest = true;
            while (shouldTryRequest) {
                try {
                    MediaType mediaType = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(mediaType, requestString);
                    Request request = new Request.Builder()
                            .url(nodeString)
                            .method("POST", body)
                            .addHeader("Content-Type", "application/json")
                            .build();


                    // Re-sends the same built request object until its reply has no error entries.
                    boolean shouldTryAdd = true;
                    while (shouldTryAdd) {
                        List<T> values = executeRequest(request);

                        // executeRequest gives null on any exception (network, I/O or parse), and
                        // turning that into RequestException lets the outer catch decide whether
                        // to retry.
                        if (values == null) {
                            throw new RequestException("Unable to update Bulk Requests!");
                        }
                        boolean hasErrors = false;
                        for (T t : values) {
                            // Only entries implementing IRequestError are checked; one error marks
                            // the whole batch for re-sending, discarding its good entries too.
                            if (t instanceof IRequestError) {
                                IRequestError requestError = (IRequestError) t;
                                if (requestError.getError() != null && requestError.getError().message != null) {
                                    logger.warn("generic request generated an error: " + requestError.getError().message + " retrying...");
                                    hasErrors = true;
                                }
                            }
                        }

                        if (!hasErrors) {
                            if (debug) {
                                totalCompleted += values.size();
                                logger.info("adding " + values.size() + " values " + totalCompleted + "/" + requestables.size() + " " + (totalCompleted / requestables.size()) * 100 + "%");
                            }
                            // Added only once the whole batch is clean, so result never holds part
                            // of a batch.
                            result.addAll(values);
                            shouldTryAdd = false;
                            shouldTryRequest = false;
                        } else {
                            if (errorDelay > 0) {
                                try {
                                    // The 1000L forces long multiplication, so a large second
                                    // count cannot overflow int.
                                    Thread.sleep(errorDelay * 1000L);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                } catch (RequestException requestException) {
                    if (retryOnError) {
                        logger.warn("Bulk Request errored however retryOnError is true: " + requestException.getMessage());
                        if (delay > 0) {
                            try {
                                // After this sleep the outer loop rebuilds the request and sends
                                // the batch again.
                                Thread.sleep(delay * 1000L);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        throw new RequestException(requestException);
                    }
                }
            }
        }
        return result;
    }

    private List<String> generateBulkRequests() {
        // Batch size is 500 divided by the first requestSize, e.g. 3 gives 166 per batch. An empty
        // list fails at get(0), a requestSize of 0 divides by zero, and one above 500 gives 0,
        // which Lists.partition rejects.
        List<? extends List<? extends Requestable>> requestLists = Lists.partition(requestables, 500 / requestables.get(0).requestSize());
        List<String> requestStrings = new ArrayList<>();
        // Shared across all batches, so ids run 0 to n-1 over the whole run instead of restarting
        // per batch.
        AtomicInteger nextId = new AtomicInteger(0);
        for (List<? extends Requestable> list : requestLists) {
            requestStrings.add(generateRequest(list, nextId));
        }
        return requestStrings;
    }

    private String generateRequest(List<? extends Requestable> requests, AtomicInteger nextId) {
        Joiner joiner = Joiner.on(",");
        // Produces a JSON array body, e.g. "[a,b]" for two requests, each given the next id.
        return "[" + joiner.join(requests.stream().map(requestable -> requestable.getAsRequest(nextId.getAndIncrement())).toList()) + "]";
    }

    private List<T> executeRequest(Request request) {
        // A new client is built for every call.
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        try (Response response = client.newCall(request).execute()) {
            // The body is read whatever the HTTP status; a non-JSON body fails parsing and leads
            // to null.
            String bodyString = response.body().string();
            ObjectMapper mapper = new ObjectMapper();
            final JavaType type = getCollectionType(mapper, List.class, mapping);
            return mapper.readValue(bodyString, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For example (mapper, List.class, TransactionInfo.class) yields the type
     * List<TransactionInfo>.
     */
    public static JavaType getCollectionType(ObjectMapper mapper, Class<?> collectionClass, Class<?>... elementClasses) {
        return mapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
    }
}
