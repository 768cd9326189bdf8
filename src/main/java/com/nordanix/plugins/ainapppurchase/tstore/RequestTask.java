/*
 * Sends a list of product batches one at a time through a Requester, starting the next batch only
 * when the previous one reports done. The run method sends the first batch. Each batch is built
 * into JSON, sent with the shared IAPCallback, and the returned Bundle is checked at once. The
 * task passes itself to that callback as its ResultHandler. Results and errors go straight to the
 * outer handler, while onDone advances to the next batch. The outer handler's onDone is called
 * once index passes the last batch.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class RequestTask implements Runnable, ResultHandler<JSONResponse> {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    
    public interface Requester {
        String buildRequest(List<String> products);
        Bundle sendRequest(String json, IapPlugin.RequestCallback callback);
    }
    
    /**
     * Each element is one request's product list, sent in the order it was added.
     */
    private final List<List<String>> products;
    private final Requester requester;
    private final ResultHandler<JSONResponse> handler;
    private final IAPCallback callback;
    private final String requestName;
    /**
     * Position of the next batch to send. It starts at 0 and is never reset, so running again
     * after the last batch only calls handler.onDone.
     */
    private int index;
    
    public RequestTask(Requester requester, ResultHandler<JSONResponse> handler, String requestName) {
        Preconditions.checkNotNull(requester, "requester == null");
        Preconditions.checkNotNull(handler, "handler == null");
        Preconditions.checkNotNull(requestName, "requestName == null");
        
        products = new ArrayList<List<String>>();
        
        this.requester = requester;
        this.handler = handler;
        this.requestName = requestName;
        this.callback = new IAPCallback(this);
    }
    
    public void addProducts(List<String> products) {
        this.products.add(products);
    }
    
    @Override
    public void run() {
        makeRequest();
    }
    
    private void makeRequest() {
        // With no batches added, run calls handler.onDone immediately without sending anything.
        if(index >= products.size()) {
            handler.onDone();
        } else {
            List<String> productList = products.get(index);
            // The index is advanced before sending, so an onDone that arrives while sendRequest is
            // still running picks the following batch instead of resending this one.
            ++index;
            String json = requester.buildRequest(productList);
            log.debug("{}, request:\n{}", requestName, json);
            RequestContext context = new RequestContext()
                .setRequestType(requestName)
                .setRequest(json);
            // The context is set before sending so the callback already has it for whatever it
            // reports for this request.
            callback.setContext(context);
            final Bundle res = requester.sendRequest(json, callback);
            try {
                RequestUtils.checkRequest(res);
            } catch (RequestFailedException ex) {
                // The failed request's JSON and name are attached so the handler can tell which
                // batch was rejected. This method then returns without moving on to another batch.
                ex.getContext().setRequest(json).setRequestType(requestName);
                handler.onError(ex);
            }
        }
    }

    @Override
    public void onResult(JSONResponse result) {
        handler.onResult(result);
    }

    @Override
    public void onError(Throwable throwable) {
        handler.onError(throwable);
    }

    @Override
    public void onDone() {
        // Completion of one batch drives the next call, chaining the requests.
        makeRequest();
    }
}
