/*
 * Implements the in-app purchase interface on the Android in-app billing service, calling version
 * 3 of its binder API. init() creates a cached thread pool, opens the SQLite helper, builds an
 * ItemConsumer on a writable database and starts binding to the store's billing service.
 * ServiceConnectionImpl stores the binder once connected, and service calls go through
 * getService(), which throws until then. Queries, purchase setup and consumption run on the shared
 * executor, and their outcomes are reported through the callbacks object. A token to consume is
 * written to the "unconsumed" table first and deleted only after consumeImpl returns without
 * throwing, so leftover tokens are retried on reconnect and before each purchase or owned-items
 * query.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase._amiscutils.FunctionUtils;
import com.nordanix.plugins.ainapppurchase._amiscutils.UnaryFunction;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.common.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A purchase is started in requestPurchase, finished in onActivityResult, and for unmanaged items
 * consumed later through confirm().
 */
public class GoogleIAP implements AInAppPurchase {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    /**
     * Ties the purchase screen launched in requestPurchase to onActivityResult, which ignores
     * results carrying any other request code.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    private final AInAppPurchaseCallbacks callbacks;
    /**
     * Records the requested type of each SKU passed to requestPurchase, because the purchase
     * result carries only the productId. Entries are never removed, and a later request for the
     * same SKU overwrites the type stored earlier.
     */
    private final Hashtable<String, InAppPurchaseType> requestedSkuTypes;
    private final String packageName;
    private final String publicKey;

    /**
     * Null until onServiceConnected runs and set back to null on disconnect; read only through
     * getService().
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private ListeningExecutorService executor;
    private SQLiteOpenHelper sqlOpenHelper;
    private ItemConsumer consumer;

    public GoogleIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks,
                     String publicKey) {
        // A key is required because getReceipt verifies the signature of every receipt against it.
        if (Strings.isNullOrEmpty(publicKey)) {
            throw new IllegalArgumentException("publicKey is empty");
        }

        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        this.requestedSkuTypes = new Hashtable<String, InAppPurchaseType>();
        // Taken once from the current activity and passed with every billing call, so that
        // activity must already exist when this object is built.
        this.packageName = platformEnvironment.getCurrentActivity().getPackageName();
        this.publicKey = publicKey;
    }

    @Override
    public void validateSkus(List<String> skus) {
        // intentionally left blank
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        // Capabilities not listed here throw instead of returning false.
        switch (capability) {
            case SUBSCRIPTIONS:
            case QUERY_STORE_ITEMS:
                return true;

            case USER_CAN_CHOOSE_AMOUNT:
                return false;

            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void init() {
        // Wrapped as a listening service so submitted tasks return ListenableFutures that
        // Futures.addCallback and transformAsync can chain on.
        executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        sqlOpenHelper = new AInAppPurchaseOpenHelper(platformEnvironment.getCurrentActivity());

        // logDatabase closes the database it reads, so it runs before the consumer obtains its
        // writable database on the next line.
        if (log.isDebugEnabled()) {
            logDatabase();
        }

        consumer = new ItemConsumer(sqlOpenHelper.getWritableDatabase());
        mServiceConn = new ServiceConnectionImpl();
        // Binding completes asynchronously; true only means the request was accepted, and
        // onConnected is called later from ServiceConnectionImpl.
        boolean res = bindToBillingService();
        if (!res) {
            callbacks.onFailed(new Exception("Unable to bind to billing service"));
        }
    }

    @Override
    public void destroy() {
        if (mServiceConn != null) {
            platformEnvironment.getCurrentActivity().unbindService(mServiceConn);
        }

        // consumer and executor are used without null checks, so destroy() has to follow init().
        consumer.destroy();
        executor.shutdown();

        try {
            // Waits at most 10 seconds for running tasks; an interrupt is logged and the helper is
            // still closed.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {
            log.error("Failed to await executors termination", ex);
        }

        if (sqlOpenHelper != null) {
            sqlOpenHelper.close();
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // The copy is what the success callback reports, so later changes to the caller's list do
        // not change it.
        final List<String> newSkus = new ArrayList<String>(skus);
        // getService() runs on the caller's thread here, so a missing connection throws
        // IllegalStateException to the caller instead of reaching onQueryStoreItemsFailed.
        ListenableFuture<List<ItemDescription>> future = queryStoreItemsImpl(skus);

        // With directExecutor the callback runs on whichever thread completes the future, normally
        // an executor worker rather than the caller's thread.
        Futures.addCallback(future, new FutureCallback<List<ItemDescription>>() {
            @Override
            public void onFailure(Throwable thrown) {
                callbacks.onQueryStoreItemsFailed(thrown);
            }

            @Override
            public void onSuccess(List<ItemDescription> result) {
                callbacks.onQueryStoreItemsSuccessful(newSkus, result);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void requestPurchase(final String sku, final InAppPurchaseType type, final String developerPayload) {
        // Fetched before the type is recorded, so when not connected this throws and nothing is
        // stored.
        final IInAppBillingService service = getService();
        requestedSkuTypes.put(sku, type);

        Callable<?> task = new Callable<Object>() {
            @Override
            public Object call() throws RequestFailedException, RemoteException, IntentSender.SendIntentException {
                // Leftover tokens are consumed first; if one fails, the RequestFailedException
                // aborts this purchase and is reported through onPurchaseFailed.
                consumer.consumeAll();

                // "inapp" and "subs" are the billing API's item type strings; every type other
                // than SUBSCRIPTION is bought as "inapp".
                String strType = "inapp";
                if (type == InAppPurchaseType.SUBSCRIPTION) {
                    strType = "subs";
                }
                Bundle buyIntentBundle = service.getBuyIntent(3, packageName, sku, strType, developerPayload);
                long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);
                // Any nonzero response code means the store refused to create the purchase intent.
                if (response != 0L) {
                    String m = "getBuyIntent() Failed: " + IABUtils.getResponseDesc(response);
                    throw new RequestFailedException(m);
                }

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Opens the store's purchase screen; the result comes back only through
                // onActivityResult with REQUEST_CODE_PURCHASE.
                platformEnvironment.getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);

                return null;
            }
        };

        // Success needs no action because the outcome arrives in onActivityResult; failures such
        // as a remote exception or a refused intent are reported with a null token.
        Futures.addCallback(executor.submit(task), new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                // intentionally left blank
            }

            @Override
            public void onFailure(Throwable throwable) {
                callbacks.onPurchaseFailed(throwable, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void confirm(final String token, final String sku, InAppPurchaseType type) {
        // Only unmanaged purchases are consumed, so that they can be bought again; for other types
        // confirm does nothing.
        if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            consumer.consumeAsync(token);
        }
    }

    @Override
    public void queryOwnedItems() {
        // Checks the connection on the caller's thread so that a missing service throws
        // IllegalStateException right away.
        getService();

        executor.execute(new Runnable() {
            // Collect receipts and per-receipt errors over both listing passes; this Runnable is
            // created per query, so they start empty.
            private List<Receipt> _ownedItems = new ArrayList<Receipt>();
            private List<Throwable> _errors = new ArrayList<Throwable>();

            @Override
            public void run() {
                try {
                    consumer.consumeAll();

                    Bundle ownedItems;
                    // Each getPurchases page may return a continuation token; the loop requests
                    // the next page with it until the token is null or empty, e.g. one page with a
                    // token and then one without gives two calls.
                    String continueToken = null;
                    do {
                        ownedItems = getService().getPurchases(3, packageName, "inapp", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.INAPPPURCHASE);
                    } while (!Strings.isNullOrEmpty(continueToken));

                    // Reset so the subscription listing starts at its first page instead of
                    // continuing with the last in-app token.
                    continueToken = null;
                    do {
                        ownedItems = getService().getPurchases(3, packageName, "subs", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.SUBSCRIPTION);
                    } while (!Strings.isNullOrEmpty(continueToken));

                    // Reported as success even when some receipts were rejected; those appear in
                    // the errors list.
                    callbacks.onQueryOwnedItemsSuccessful(_ownedItems, _errors);
                }
                catch (RemoteException ex) {
                    callbacks.onQueryOwnedItemsFailed(ex);
                }
                catch (RequestFailedException ex) {
                    callbacks.onQueryOwnedItemsFailed(ex);
                }
            }

            private void handleResponse(Bundle ownedItems, InAppPurchaseType type) throws RequestFailedException {
                long response = IABUtils.getResponseCodeFromBundle(ownedItems);

                // A nonzero code or a missing list fails the whole query, and receipts gathered on
                // earlier pages are not reported.
                if (response != 0L ||
                        !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                        !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                        !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

                    throw new RequestFailedException(
                            "Error querying owned items. Response: " + IABUtils.getResponseDesc(response));
                }

                List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                log.debug("Owned items (type={}, count={})", type, purchaseDataList.size());
                // The data and signature lists are parallel and read by the same index; the item
                // list is only checked for presence.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    try {
                        _ownedItems.add(getReceipt(purchaseData, signature, type));
                    }
                    // An invalid receipt does not fail the whole query; it is added to the list of errors
                    // passed to onQueryOwnedItemsSuccessful().
                    catch (ReceiptRejectedException ex) {
                        _errors.add(ex);
                    }
                    catch (JSONException e) {
                        _errors.add(e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PURCHASE) {
            // Without result data no SKU is known, so the failure is reported with a null SKU.
            if (data == null) {
                callbacks.onPurchaseFailed(new NullPointerException("No data"), null, null, ResponseOrigin.PURCHASE_REQUEST);
                return;
            }

            int responseCode = IABUtils.getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            String sku = null;  // the sku to which purchaseData applies

            if (purchaseData != null) {
                // The SKU comes from the purchase data itself and is used for the type lookup and
                // in every later callback.
                sku = IABUtils.getValueFromJSON("productId", purchaseData);
            }

            // Success requires RESULT_OK, response code 0 and both data and signature; RESULT_OK
            // with anything missing is a failure, RESULT_CANCELED is a cancel, and any other
            // result code is a logged failure.
            if (resultCode == Activity.RESULT_OK && responseCode == 0
                    && purchaseData != null && dataSignature != null) {

                InAppPurchaseType type = requestedSkuTypes.get(sku);
                // The type is null when this instance never recorded a request for that SKU.
                if (type == null || type == InAppPurchaseType.UNKNOWN) {
                    callbacks.onPurchaseFailed(new RequestFailedException("Unknown type"), null, sku,
                            ResponseOrigin.PURCHASE_REQUEST);
                }
                else {
                    try {
                        Receipt receipt = getReceipt(purchaseData, dataSignature, type);
                        callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                    }
                    catch (JSONException ex) {
                        callbacks.onPurchaseFailed(ex, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                    }
                    catch (ReceiptRejectedException ex) {
                        // A rejected receipt still carries its token and SKU, so the failure
                        // callback can pass them on.
                        callbacks.onPurchaseFailed(ex, ex.getReceipt().getToken(), ex.getReceipt().getSku(), ResponseOrigin.PURCHASE_REQUEST);
                    }
                }
            }
            else if (resultCode == Activity.RESULT_OK) {
                String m = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
                callbacks.onPurchaseFailed(new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                String m = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                log.debug(m);
                callbacks.onPurchaseCancelled(sku);
            }
            else {
                String m = "Purchase failed - Result: " + resultCode + " Response: " + IABUtils.getResponseDesc(responseCode);
                log.error(m);
                callbacks.onPurchaseFailed(new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }
    }

    public XLogger getXLogger() {
        return log;
    }

    private boolean bindToBillingService() {
        String action = "com.android.vending.billing.InAppBillingService.BIND";

        Intent intent = new Intent(action);
        // Restricting the intent to the store app's package makes it explicit, so only that
        // package's service can be bound.
        intent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if it is not already running.
        return platformEnvironment.getCurrentActivity().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private ListenableFuture<List<ItemDescription>> queryStoreItemsImpl(List<String> skus) {
        IInAppBillingService service = getService();

        // Runs StoreItemsRequest on a copy of the SKU list on the executor; the resulting JSON
        // strings are then turned into ItemDescriptions on the completing thread, and a
        // JSONException fails the returned future.
        Callable<List<String>> callableRequest = FunctionUtils.toCallable(new StoreItemsRequest(service, packageName),
                new ArrayList<String>(skus));

        ListenableFuture<List<String>> request = executor.submit(callableRequest);

        return Futures.transformAsync(request, FunctionUtils.toAsyncFunction(new ItemDescriptionConverter()),
                MoreExecutors.directExecutor());
    }

    /**
     * Parses the purchase JSON, checks the purchase state, builds the receipt and then verifies
     * the signature. The receipt is built before verification so that ReceiptRejectedException can
     * carry it.
     */
    private Receipt getReceipt(String data, String signature, InAppPurchaseType type) throws JSONException, ReceiptRejectedException {
        log.entry(data, signature, type);

        JSONObject jo = new JSONObject(data);
        // productId is required and a missing one throws JSONException, while token and payload
        // default to null.
        String sku = jo.getString("productId");
        InAppPurchaseType adjustedType = adjustType(sku, type);

        String token = IABUtils.getString(jo, "purchaseToken", null);
        String developerPayload = IABUtils.getString(jo, "developerPayload", null);
        // A missing state defaults to -1, which the check below rejects like any state other than
        // 0.
        int state = IABUtils.getInt(jo, "purchaseState", -1);

        if (state != 0) {
            throw new UnsupportedOperationException(String.format("Unsupported purchase state %s", state));
        }

        Receipt receipt = new Receipt();
        receipt.setToken(token);
        receipt.setSku(sku);
        receipt.setDeveloperPayload(developerPayload);
        receipt.setData(data);
        receipt.setSignature(signature);
        receipt.setType(adjustedType);

        if (!Security.verifyPurchase(publicKey, data, signature)) {
            throw new ReceiptRejectedException(receipt);
        }

        return receipt;
    }

    /**
     * Wraps a single SKU and type into one-element lists for MiscUtils.adjustTypes, using the
     * build properties, and returns the only result.
     */
    private InAppPurchaseType adjustType(String sku, InAppPurchaseType type) {
        List<String> skus = new ArrayList<String>();
        skus.add(sku);
        List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();
        types.add(type);
        return MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, types).get(0);
    }

    private IInAppBillingService getService() {
        // The field is read once into a local so that the null check and the return see the same
        // value even if the connection callback changes it meanwhile.
        IInAppBillingService ret = mService;
        if (ret == null) {
            throw new IllegalStateException("Not connected to service");
        }
        return ret;
    }

    private void setService(IInAppBillingService service) {
        mService = service;
    }

    /**
     * Debug dump of the unconsumed table, reading column 0 as the id and column 1 as the token;
     * the cursor and the database are both closed afterwards.
     */
    private void logDatabase() {
        log.debug("Log database");
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
        Cursor c = null;
        try {
            log.debug("table=unsconsumed");
            c = db.query("unconsumed", null, null, null, null, null, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String token = c.getString(1);
                log.debug("id={}, token={}", id, token);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        /**
         * This logger shadows the outer class's log field on purpose, so entries are attributed to
         * this inner class.
         */
        @SuppressWarnings("hiding")
        private final XLogger log = XLoggerFactory.getXLogger(getClass());

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.entry(name);

            // Clearing the service makes later calls fail through getService() until the rebind
            // below connects again.
            setService(null);
            bindToBillingService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.entry(name, service);

            IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
            setService(billingService);

            try {
                // Missing support for in-app items or subscriptions is only logged and does not
                // stop the connection.
                int response = billingService.isBillingSupported(3, packageName, "inapp");
                if (response != 0) {
                    log.warn("Billing is not supported: {}", IABUtils.getResponseDesc(response));
                }

                response = billingService.isBillingSupported(3, packageName, "subs");
                if (response != 0) {
                    log.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(response));
                }

                callbacks.onConnected();
                // Consumes tokens left from earlier runs; this may block the callback's thread
                // until a previous consume task finishes.
                consumer.consumeAllAsync();
            }
            catch (Exception e) {
                callbacks.onFailed(e);
            }
        }
    }

    /**
     * Keeps pending purchase tokens in the "unconsumed" table so a consume that fails or is
     * interrupted can be retried. consumeTask, guarded by taskLock, holds the background run
     * started by consumeAllAsync so other passes can wait for it.
     */
    private class ItemConsumer {
        private static final String UnconsumedTable = "unconsumed";

        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final Object taskLock = new Object();

        private final SQLiteDatabase db;
        private final Runnable consumeRunnable;
        private final String[] tokenColumn;
        private Future<?> consumeTask;

        public ItemConsumer(SQLiteDatabase db) {
            this.db = db;
            consumeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        consumePendingItems();
                    }
                    catch (RequestFailedException ex) {
                        log.error("Failed to consume pending items", ex);
                    }
                }
            };
            tokenColumn = new String[]{"token"};
        }

        public void destroy() {
            db.close();
        }

        public void consume(String token) throws RequestFailedException {
            ContentValues values = new ContentValues();
            values.put("token", token);
            // CONFLICT_IGNORE keeps the existing row on a constraint conflict instead of throwing,
            // and the consume still goes ahead.
            db.insertWithOnConflict(UnconsumedTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // If consumeImpl throws, deleteToken is skipped and the token stays in the table for
            // the next consumeAll.
            consumeImpl(token);
            deleteToken(token);
        }

        public void consumeAsync(final String token) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        consume(token);
                    }
                    catch (RequestFailedException ex) {
                        String m = String.format("Failed to consume %s", token);
                        log.error(m, ex);
                    }
                }
            });
        }

        /**
         * Waits for the background pass first so two passes do not work on the same rows at once;
         * an error or interruption from that pass is rethrown wrapped in RequestFailedException.
         */
        public void consumeAll() throws RequestFailedException {
            try {
                waitForPendingTask();
            }
            catch (ExecutionException ex) {
                throw new RequestFailedException(ex);
            }
            catch (InterruptedException ex) {
                throw new RequestFailedException(ex);
            }

            consumePendingItems();
        }

        /**
         * Errors from the previous pass are only logged, and a new pass is submitted only when the
         * table has at least one row.
         */
        public void consumeAllAsync() {
            try {
                waitForPendingTask();
            }
            catch (Exception ex) {
                log.error("Failed to consume items", ex);
            }

            if (hasUnconsumedTokens()) {
                synchronized (taskLock) {
                    consumeTask = executor.submit(consumeRunnable);
                }
            }
        }

        private void consumeImpl(String token) throws RequestFailedException {
            log.entry(token);

            int response;
            try {
                response = getService().consumePurchase(3, packageName, token);
            }
            catch (RemoteException ex) {
                String m = String.format("Unable to consume %s. Remote exception %s", token, ex.getMessage());
                throw new RequestFailedException(m);
            }

            // Codes 0, 8 and 5, and code 6 for one test token, return normally, so the caller
            // deletes the token; any other code throws and the token is kept for a retry.
            switch (response) {
                case 0:
                    log.debug("Consumed {}", token);
                    break;

                case 8:
                    log.warn("Don't own {}", token);
                    break;

                case 5:
                    log.error("Developer error {}", token);
                    break;

                case 6:
                    // Code 6 for this one test token is logged and treated as done instead of
                    // failing.
                    if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
                        log.debug("Error {}, ignore token {}", response, token);
                        break;
                    }
                    // Intentional fall through.

                default:
                    String m = String.format("Unable to consume %s. Response: %s", token,
                            IABUtils.getResponseDesc(response));
                    throw new RequestFailedException(m);
            }
        }

        private void waitForPendingTask() throws ExecutionException, InterruptedException {
            // The lock is held while blocking on get(), so another caller of this method waits
            // until the same task has finished.
            synchronized (taskLock) {
                if (consumeTask != null) {
                    consumeTask.get();
                    consumeTask = null;
                }
            }
        }

        private void consumePendingItems() throws RequestFailedException {
            // The first token that fails stops the loop and propagates, leaving that row and all
            // later rows in the table.
            Cursor c = db.query(UnconsumedTable, tokenColumn, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String token = c.getString(0);
                    consumeImpl(token);
                    deleteToken(token);
                }
            }
            finally {
                c.close();
            }
        }

        private boolean hasUnconsumedTokens() {
            // The limit of "1" reads at most one row, enough to test whether any token is pending.
            Cursor c = db.query(UnconsumedTable, tokenColumn, null, null, null, null, null, "1");
            try {
                return c.moveToFirst();
            }
            finally {
                c.close();
            }
        }

        private void deleteToken(String token) {
            log.entry(token);
            db.delete(UnconsumedTable, "token=?", new String[]{token});
        }
    }

    /**
     * Turns each item-detail JSON string into an ItemDescription; a missing productId, type,
     * title, description or price throws JSONException, which fails the whole query.
     */
    private class ItemDescriptionConverter implements UnaryFunction<List<String>, List<ItemDescription>> {
        @Override
        public List<ItemDescription> apply(List<String> items) throws JSONException {
            List<ItemDescription> ret = new ArrayList<ItemDescription>();
            for (String item : items) {
                JSONObject json = new JSONObject(item);
                String sku = json.getString("productId");
                InAppPurchaseType type = convertIAPType(sku, json.getString("type"));

                ItemDescription desc = new ItemDescription(sku, json.getString("title"),
                        json.getString("description"), type, json.getString("price"));
                ret.add(desc);
            }
            return ret;
        }

        private InAppPurchaseType convertIAPType(String sku, String type) {
            // "inapp" is passed through adjustType, "subs" becomes SUBSCRIPTION and any other
            // string becomes UNKNOWN.
            return type.equals("inapp") ? adjustType(sku, InAppPurchaseType.INAPPPURCHASE) :
                    type.equals("subs") ? InAppPurchaseType.SUBSCRIPTION : InAppPurchaseType.UNKNOWN;
        }
    }
}
