/*
 * Connects the app's in-app purchase interface to a store through an IapPlugin, translating the
 * app's SKUs to store product ids and back with two maps built once at construction. Every store
 * operation pairs a Requester, which builds the request string and sends it through impl, with a
 * ResultHandler that turns JSON responses into callbacks, and runs the pair as a RequestTask.
 * Requests dereference impl, so init must have succeeded before any of them, and destroy ends
 * that. The ownedItems map records a token per owned SKU and is shared by the handlers through
 * synchronized helpers: a purchase stores the store's token, consuming removes the entry, and the
 * owned-items query fills in tokens for SKUs that have none.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase._amiscutils.AndroidUtils;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TStoreIAP implements AInAppPurchase {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    private final AInAppPurchaseCallbacks callbacks;
    private final String appKey;
    private final boolean development;
    /**
     * SKU to store product id, copied from the constructor argument so later changes to the
     * caller's map have no effect.
     */
    private final Map<String, String> skuToIdMapping;
    /**
     * Reverse lookup used when responses carry product ids that must be reported as SKUs.
     */
    private final Map<String, String> idToSkuMapping;
    /**
     * SKU to purchase token for items known to be owned; read and written only through the
     * synchronized helpers below.
     */
    private final Map<String, String> ownedItems;

    /**
     * Created by init and cleared by destroy; null means no plugin is connected.
     */
    private IapPlugin impl;
    /**
     * Counter for locally generated tokens, so each generated token is distinct within this
     * instance.
     */
    private int currentToken;

    public TStoreIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks,
            String appKey, Map<String, String> skuMapping, boolean development) {
        Preconditions.checkNotNull(appKey, "appKey == null");

        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        // The HashMap copy constructor throws NullPointerException when skuMapping is null, so a
        // null mapping fails here after the appKey check.
        this.skuToIdMapping = new HashMap<String, String>(skuMapping);
        this.idToSkuMapping = invertMap(this.skuToIdMapping);
        this.ownedItems = new HashMap<String, String>();
        this.appKey = appKey;
        this.development = development;
    }

    /**
     * If two SKUs map to the same product id, only one survives in the result, and which one
     * depends on HashMap iteration order.
     */
    private static Map<String, String> invertMap(Map<String, String> map) {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> p : map.entrySet()) {
            ret.put(p.getValue(), p.getKey());
        }

        return ret;
    }

    /**
     * Every unknown SKU is collected before throwing, so the message names them all at once; for
     * ["a", "b", "c"] with "b" and "c" unmapped it reads "Unknown SKUs: b, c".
     */
    public void validateSkus(List<String> skus) {
        Preconditions.checkNotNull(skus, "skus == null");

        final List<String> missing = new ArrayList<String>();
        int i = 0;
        for (String sku : skus) {
            // The index is taken before the increment, so it names the position of the null entry
            // itself.
            Preconditions.checkNotNull(sku, String.format("skus[%d] == null", i));
            i++;
            if (!skuToIdMapping.containsKey(sku)) {
                missing.add(sku);
            }
        }

        if (!missing.isEmpty()) {
            String missingString = Joiner.on(", ").join(missing);
            throw new IllegalStateException("Unknown SKUs: " + missingString);
        }
    }

    /**
     * Only the three capabilities listed are answered; any other value throws instead of returning
     * false.
     */
    public boolean isSupported(StoreCapability capability) {
        boolean ret;

        switch (capability) {
        case USER_CAN_CHOOSE_AMOUNT:
        case SUBSCRIPTIONS: {
            ret = false;
            break;
        }
        case QUERY_STORE_ITEMS: {
            ret = true;
            break;
        }
        default: {
            String m = String.format("Unsupported capability: %s", capability);
            throw new UnsupportedOperationException(m);
        }
        }

        return ret;
    }

    public String getUserId() {
        return null;
    }

    /**
     * The plugin is created on the UI thread, and this call blocks until that completes, so
     * onConnected has already fired when init returns.
     */
    public void init() {
        try {
            AndroidUtils.runOnUIThreadBlocking(new Runnable() {
                public void run() {
                    String mode = (development) ? "development" : "release";
                    impl = IapPlugin.getPlugin(platformEnvironment.getCurrentActivity(), mode);
                    callbacks.onConnected();
                }
            });

        } catch (Exception e) {
            callbacks.onFailed(e);
            // Releases a plugin that may have been created before the failure, leaving impl null.
            destroy();
        }
    }

    /**
     * Unknown SKUs are dropped with a warning, but the handler still receives the full requested
     * list, which is what onQueryStoreItemsSuccessful reports.
     */
    public void queryStoreItems(final List<String> skus) {
        List<String> products = convertSKUsToIds(skus);

        final RequestTask.Requester requester = new RequestTask.Requester() {
            public String buildRequest(List<String> products) {
                return RequestUtils.buildRequest(appKey, "request_product_info", products);
            }

            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
                return impl.sendCommandRequest(request, callback);
            }
        };

        final ResultHandler<JSONResponse> handler = new QueryStoreItemsHandler(skus);
        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryStoreItems");

        // Products are requested in batches of at most 40
        for (int i = 0; i < products.size(); i += 40) {
            int to = Math.min(i + 40, products.size());
            // subList returns a view of products, not a copy.
            task.addProducts(products.subList(i, to));
        }

        task.run();
    }

    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        // The checks run in order: subscription type, already owned, then unknown SKU; the first
        // failure throws before any request is built.
        if (type == InAppPurchaseType.SUBSCRIPTION) {
            throw new UnsupportedOperationException("Subscriptions are not supported");
        }

        // An SKU stays in ownedItems after a purchase or an owned-items query until confirm
        // consumes it, so repurchasing it is refused until then.
        if (hasItem(sku)) {
            String m = String.format("Item '%s' already owned, If it's unmanaged, it must be confirmed first", sku);
            throw new IllegalStateException(m);
        }

        final String productId = skuToIdMapping.get(sku);
        if (productId == null) {
            String m = String.format("Unknown SKU '%s", sku);
            throw new IllegalStateException(m);
        }

        final RequestTask.Requester requester = new RequestTask.Requester() {
            public String buildRequest(List<String> products) {
                // The payment request is built inline rather than through RequestUtils, using the
                // single product added below and API version 1.
                return String.format(Locale.ENGLISH, "appid=%s&product_id=%s&api_version=%d",
                        appKey, products.get(0), 1);
            }

            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
                return impl.sendPaymentRequest(request, callback);
            }
        };

        final ResultHandler<JSONResponse> handler = new RequestPurchaseHandler(sku, type);
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.requestPurchase");

        List<String> products = new ArrayList<String>();
        products.add(productId);
        task.addProducts(products);
        task.run();
    }

    /**
     * The null check makes repeated calls, or a call after a failed init, do nothing.
     */
    public void destroy() {
        if (impl != null) {
            impl.exit();
            impl = null;
        }
    }

    /**
     * Left empty; purchase results reach this class through the plugin's request callbacks
     * instead.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void confirm(String token, final String sku, InAppPurchaseType type) {
        // Only unmanaged, consumable items are consumed at the store; every other type is just
        // logged.
        if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            log.debug("Item {} is not consumable - ignore", sku);
        } else {
            final String productId = skuToIdMapping.get(sku);
            if (productId == null) {
                log.warn("Failed to map SKU \"{}\" to Id - ignore", sku);
            } else {
                final List<String> products = new ArrayList<String>();
                products.add(productId);

                final RequestTask.Requester requester = new RequestTask.Requester() {
                    public String buildRequest(List<String> products) {
                        // Uses the same command helper as the queries, with the extra
                        // "subtract_points" argument for this command.
                        return RequestUtils.buildRequest(appKey, "change_product_properties",
                                "subtract_points", products);
                    }

                    public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
                        return impl.sendCommandRequest(request, callback);
                    }
                };

                final ResultHandler<JSONResponse> handler = new ConsumeHandler(sku);
                final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.confirm");
                task.addProducts(products);
                task.run();
            }
        }
    }

    public void queryOwnedItems() {
        final RequestTask.Requester requester = new RequestTask.Requester() {
            public String buildRequest(List<String> products) {
                return RequestUtils.buildRequest(appKey, "request_purchase_history", products);
            }

            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
                return impl.sendCommandRequest(request, callback);
            }
        };

        final ResultHandler<JSONResponse> handler = new QueryOwnedItemsHandler();
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryOwnedItems");
        // No product ids are supplied for this command.
        task.addProducts(null);
        task.run();
    }

    public XLogger getXLogger() {
        return log;
    }

    /**
     * Preserves the order of the input and silently shrinks the list by one for each unmapped SKU.
     */
    private List<String> convertSKUsToIds(List<String> skus) {
        List<String> ret = new ArrayList<String>();
        for (String sku : skus) {
            String productId = skuToIdMapping.get(sku);
            if (productId == null) {
                log.warn("Unknown SKU \"{}\" - ignore", sku);
                continue;
            }

            ret.add(productId);
        }

        return ret;
    }

    private synchronized boolean hasItem(String sku) {
        return ownedItems.containsKey(sku);
    }

    private synchronized void consumeItem(String sku) {
        ownedItems.remove(sku);
    }

    /**
     * An existing token is reused, so a store token saved by a purchase is kept; otherwise the
     * first two SKUs without one get "FAKE_0" and "FAKE_1", and each stays stored until consumed.
     */
    private synchronized String generateToken(String sku) {
        String ret = ownedItems.get(sku);
        if (ret == null) {
            ret = String.format(Locale.ENGLISH, "FAKE_%d", currentToken);
            currentToken++;
            ownedItems.put(sku, ret);
        }

        return ret;
    }

    /**
     * Returns its argument so the caller can store and use the token in one expression.
     */
    private synchronized String setToken(String sku, String token) {
        ownedItems.put(sku, token);
        return token;
    }

    /**
     * Accumulates item descriptions across all batch responses and reports them only in onDone.
     */
    private class QueryStoreItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final List<String> skus;
        private final List<ItemDescription> items;

        public QueryStoreItemsHandler(List<String> skus) {
            this.skus = skus;
            this.items = new ArrayList<ItemDescription>();
        }

        public void onResult(JSONResponse result) {
            for (JSONResponse.Product product : result.getResult().getProducts()) {
                String sku = idToSkuMapping.get(product.getId());
                if (sku == null) {
                    log.warn("Unknown product ID {} - ignore", product.getId());
                    continue;
                }

                final String title = product.getName();
                final String description = null;
                final String kind = product.getKind();
                // Prefixes the store's price text with the won sign (U+20A9).
                String price = String.format(Locale.ENGLISH, "\u20a9%s", product.getPrice());

                // "consumable" maps to unmanaged, "non-consumable" to managed, and any other kind
                // stays UNKNOWN.
                InAppPurchaseType iapType = InAppPurchaseType.UNKNOWN;
                if (kind.equals("consumable")) {
                    iapType = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                } else if (kind.equals("non-consumable")) {
                    iapType = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                }

                final ItemDescription desc = new ItemDescription(sku, title, description, iapType, price);
                items.add(desc);
            }
        }

        public void onError(Throwable throwable) {
            log.error("queryStoreItems() failed", throwable);
            callbacks.onQueryStoreItemsFailed(throwable);
        }

        public void onDone() {
            callbacks.onQueryStoreItemsSuccessful(skus, items);
        }
    }

    /**
     * Reports purchase outcomes directly from onResult, since a purchase request carries a single
     * product.
     */
    private class RequestPurchaseHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;
        private final InAppPurchaseType type;

        public RequestPurchaseHandler(String sku, InAppPurchaseType type) {
            List<String> skus = new ArrayList<String>();
            skus.add(sku);

            List<InAppPurchaseType> oneTypeList = new ArrayList<InAppPurchaseType>();
            oneTypeList.add(type);

            // The requested type passes through MiscUtils.adjustTypes with the build properties,
            // so the type reported on the receipt can differ from the one the caller passed.
            List<InAppPurchaseType> types =
                    MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, oneTypeList);

            this.sku = sku;
            this.type = types.get(0);
        }

        public void onResult(JSONResponse result) {
            // Code 0 produces a receipt, code 9100 is reported as a cancellation, and every other
            // code becomes a RequestFailedException carrying the store's message.
            switch (result.getResult().getCode()) {
            case 0: {
                String data = result.getResult().getReceipt();
                // Recording the store's token marks the SKU as owned, which blocks another
                // requestPurchase for it until confirm.
                String token = setToken(sku, result.getResult().getToken());

                Receipt receipt = new Receipt();
                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setData(data);
                receipt.setType(type);

                callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                break;
            }
            case 9100: {
                callbacks.onPurchaseCancelled(sku);
                break;
            }
            default: {
                String m = String.format("Failed request: \"%s\"", result.getResult().getMessage());
                // No receipt exists for a failed purchase, so null is passed in its place.
                callbacks.onPurchaseFailed(new RequestFailedException(m), null, sku,
                        ResponseOrigin.PURCHASE_REQUEST);
            }
            }
        }

        public void onError(Throwable throwable) {
            log.error("requestPurchase() failed", throwable);
            callbacks.onPurchaseFailed(throwable, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }

        /**
         * Nothing to do here because every outcome is already reported in onResult or onError.
         */
        public void onDone() {
        }
    }

    /**
     * Ignores the response content; once the task finishes it drops the SKU from ownedItems so it
     * can be purchased again.
     */
    private class ConsumeHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;


        public ConsumeHandler(String sku) {
            Preconditions.checkNotNull(sku, "sku == null");
            this.sku = sku;
        }

        public void onResult(JSONResponse result) {
        }

        public void onError(Throwable throwable) {
            // Failures are only logged; no callback reports a failed confirm.
            log.error("confirm() failed", throwable);
        }

        public void onDone() {
            consumeItem(sku);
        }
    }

    /**
     * Gathers products from every response and builds receipts only once the task is done.
     */
    private class QueryOwnedItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final List<JSONResponse.Product> products;

        public QueryOwnedItemsHandler() {
            this.products = new ArrayList<JSONResponse.Product>();
        }

        public void onResult(JSONResponse result) {
            Collections.addAll(products, result.getResult().getProducts());
        }

        public void onError(Throwable throwable) {
            log.error("queryOwnedItems() failed", throwable);
            callbacks.onQueryOwnedItemsFailed(throwable);
        }

        public void onDone() {
            final List<String> skus = new ArrayList<String>();
            List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();

            for (JSONResponse.Product product : products) {
                int validity = product.getValidity();
                // Products with validity 0 are skipped and produce no receipt.
                if (validity == 0) {
                    continue;
                }

                String sku = idToSkuMapping.get(product.getId());
                if (sku == null) {
                    log.warn("Unknown product ID: \"{}\" - ignore", product.getId());
                    continue;
                }

                // The SKU and its type are appended together, so skus and types stay parallel and
                // index i refers to the same item in both.
                skus.add(sku);

                String kind = product.getKind();
                InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
                // Both store kinds map to the generic INAPPPURCHASE type here, unlike the finer
                // mapping in the store-items query; adjustTypes below may refine it.
                if (kind.equals("consumable")
                        || kind.equals("non-consumable")) {
                    type = InAppPurchaseType.INAPPPURCHASE;
                }

                types.add(type);
            }

            types = MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, types);

            int count = skus.size();
            List<Receipt> receipts = new ArrayList<Receipt>();
            for (int i = 0; i < count; i++) {
                String sku = skus.get(i);
                // An SKU bought earlier in this instance keeps the store token saved on purchase;
                // any other SKU gets a generated token that stays owned until consumed.
                String token = generateToken(sku);

                Receipt receipt = new Receipt();
                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setType(types.get(i));

                receipts.add(receipt);
            }

            // An empty error list is passed because failures go through onError.
            callbacks.onQueryOwnedItemsSuccessful(receipts, new ArrayList<Throwable>());
        }
    }
}
