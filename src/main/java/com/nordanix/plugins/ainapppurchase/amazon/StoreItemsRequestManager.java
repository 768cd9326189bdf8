/*
 * Splits a list of SKUs into batches, runs each batch as a store item-data request on an executor,
 * and merges the answers into one future. Each batch's worker thread starts its request through
 * PurchasingManager, records the returned request ID, then blocks until onSuccess or onFailure
 * delivers the answer for that ID. The set of pending requests is shared between workers and
 * callbacks under its own monitor. A callback finds the request with the matching ID, completes it
 * and removes it. If any batch fails, the combined future fails.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class StoreItemsRequestManager {
    /**
     * Pending requests awaiting a store answer; every access synchronizes on the set itself.
     */
    private final Set<Request> requests;
    private final ListConcatenator<ItemDescription> cachedResponseConcatenator = new ListConcatenator<ItemDescription>();

    private ListeningExecutorService executorService;
    /**
     * Batch size for partition; it must be positive, because the partition loop advances by this
     * amount.
     */
    private int maxSKUs;

    public StoreItemsRequestManager(ExecutorService executorService, int maxSKUs) {
        this.executorService = MoreExecutors.listeningDecorator(executorService);
        this.requests = new HashSet<Request>();
        this.maxSKUs = maxSKUs;
    }


    public ListenableFuture<List<ItemDescription>> queryStoreItems(final List<String> skus) {
        final List<ListenableFuture<List<ItemDescription>>> futures = new ArrayList<ListenableFuture<List<ItemDescription>>>();

        // Example: 250 SKUs with maxSKUs 100 give batches of 100, 100 and 50. An empty list gives
        // no batches, so the returned future completes with an empty list.
        for (final List<String> sub : partition(skus, maxSKUs)) {
            Request request = new Request(sub);

            // The request is registered before it is submitted, so it is already in the set when
            // call() obtains its ID.
            synchronized (requests) {
                requests.add(request);
            }

            ListenableFuture<List<ItemDescription>> requestFuture = executorService.submit(request);
            futures.add(requestFuture);
        }

        final ListenableFuture<List<List<ItemDescription>>> itemLists = Futures.allAsList(futures);
        // Concatenation keeps batch order, and it runs on whichever thread completes the last
        // batch.
        return Futures.transform(itemLists, cachedResponseConcatenator, MoreExecutors.directExecutor());
    }


    /**
     * Returns true only if a pending request had this ID; that request is then completed and
     * removed.
     */
    public boolean onSuccess(final String requestId, final List<ItemDescription> items) {
        return propagateCallToRequests(new Predicate<Request>(){
            @Override
            public boolean apply(Request request) {
                return request.onSuccess(requestId, items);
            }
        });
    }


    public boolean onFailure(final String requestId, final Throwable throwable) {
        return propagateCallToRequests(new Predicate<Request>(){
            @Override
            public boolean apply(Request request) {
                return request.onFailure(requestId, throwable);
            }
        });
    }


    private static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> ret = new ArrayList<List<T>>();

        for (int i = 0; i < list.size(); i += size) {
            int to = Math.min(i + size, list.size());
            // Each batch is a subList view of the caller's list, and Request copies it into a
            // HashSet, so duplicate SKUs within a batch collapse.
            ret.add(list.subList(i, to));
        }

        return ret;
    }


    private boolean propagateCallToRequests(Predicate<Request> predicate) {
        synchronized (requests) {
            boolean processed = false;

            for (Request request : requests) {
                if (predicate.apply(request)) {
                    // Removing inside the for-each is allowed only because the loop breaks
                    // immediately afterwards; continuing would throw
                    // ConcurrentModificationException.
                    requests.remove(request);
                    processed = true;
                    break;
                }
            }

            return processed;
        }
    }

    private static class ListConcatenator<V> implements Function<List<List<V>>, List<V>> {
        @Override
        public List<V> apply(List<List<V>> input) {
            List<V> ret = new ArrayList<V>();

            for (List<V> sub : input) {
                ret.addAll(sub);
            }

            return ret;
        }
    }

    private static class Request implements Callable<List<ItemDescription>> {
        private String requestId;
        private Set<String> skus;
        private SettableFuture<List<ItemDescription>> future = SettableFuture.create();


        public Request(List<String> skus) {
            this.skus = new HashSet<String>(skus);
        }


        /**
         * Returns false for any other ID, which leaves this request pending.
         */
        public synchronized boolean onSuccess(String requestId, List<ItemDescription> items) {
            boolean result;
            if (!Objects.equal(this.requestId, requestId)) {
                result = false;
            } else {
                future.set(items);
                result = true;
            }
            return result;
        }


        public synchronized boolean onFailure(String requestId, Throwable throwable) {
            boolean result;
            if (!Objects.equal(this.requestId, requestId)) {
                result = false;
            } else {
                future.setException(throwable);
                result = true;
            }
            return result;
        }


        @Override
        public List<ItemDescription> call() throws InterruptedException, ExecutionException {
            synchronized (this) { // the store's answer waits until its request ID is known
                requestId = PurchasingManager.initiateItemDataRequest(skus);
            }

            // Blocks the executor thread until a callback sets the future, so each pending batch
            // occupies one executor thread.
            return future.get();
        }
    }
}
