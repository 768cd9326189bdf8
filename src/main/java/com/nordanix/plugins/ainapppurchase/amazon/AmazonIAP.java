/*
 * Implements the AInAppPurchase interface on the Amazon in-app purchasing SDK, whose requests
 * answer asynchronously through a registered observer. init must run first. It registers the inner
 * observer, and when the SDK becomes available that observer records sandbox mode and requests the
 * user id, then reports connection or failure to the callbacks. Store item queries go through a
 * request manager that returns a future, which the observer completes by request id when item data
 * arrives. Purchase and owned-item requests are sent to the SDK, and their responses are converted
 * into plugin Receipts and delivered to the callbacks.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AmazonIAP implements AInAppPurchase {
    /**
     * Passed to the request manager as its second constructor argument.
     */
    private static final int MAX_SKUS_PER_STORE_ITEMS_REQUEST = 100;

    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    private final AInAppPurchaseCallbacks callbacks;

    private final StoreItemsRequestManager storeItemsRequestManager;

    private AmazonPurchaseObserver mAmazonPurchaseObserver;
    /**
     * Set from the user id response; it stays null until the SDK answers, when the store returns
     * no id, and after destroy.
     */
    private String userId;

    public AmazonIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks) {
        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;

        // With a direct executor service, any work the manager submits runs on the submitting
        // thread, not on a pool.
        storeItemsRequestManager = new StoreItemsRequestManager(MoreExecutors.newDirectExecutorService(), MAX_SKUS_PER_STORE_ITEMS_REQUEST);
    }


    /**
     * Nothing is checked here; SKUs the store does not know are only logged later, as unavailable
     * SKUs in item data responses.
     */
    @Override
    public void validateSkus(List<String> skus) {
        // no-op
    }


    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean result;

        // Any capability without a case throws, so a new StoreCapability constant needs an entry
        // here.
        switch (capability) {
            case SUBSCRIPTIONS:
                result = true;
                break;
            case QUERY_STORE_ITEMS:
                result = true;
                break;
            case USER_CAN_CHOOSE_AMOUNT:
                result = false;
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }

        return result;
    }


    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void init() {
        // The observer is built with the activity current at init time; the SDK calls back
        // onSdkAvailable, which starts the user id request.
        mAmazonPurchaseObserver = new AmazonPurchaseObserver(platformEnvironment.getCurrentActivity());
        PurchasingManager.registerObserver(mAmazonPurchaseObserver);
    }

    @Override
    public void destroy() {
        // Clears the observer reference and the user id, so getUserId returns null until a later
        // init connects again.
        mAmazonPurchaseObserver = null;
        userId = null;
    }


    @Override
    public void queryStoreItems(final List<String> skus) {
        // The future is completed later from onItemDataResponse, and the direct executor makes the
        // callbacks run on whichever thread completes it.
        ListenableFuture<List<ItemDescription>> future = queryStoreItemsImpl(skus);

        Futures.addCallback(future, new FutureCallback<List<ItemDescription>>() {
            @Override
            public void onSuccess(List<ItemDescription> itemDescriptions) {
                callbacks.onQueryStoreItemsSuccessful(skus, itemDescriptions);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callbacks.onQueryStoreItemsFailed(throwable);
            }
        }, MoreExecutors.directExecutor());
    }


    /**
     * The type and developer payload are not passed to the SDK; the outcome arrives in
     * onPurchaseResponse.
     */
    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        PurchasingManager.initiatePurchaseRequest(sku);
    }


    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // no-op
    }


    /**
     * Starting at Offset.BEGINNING requests purchase updates from the start;
     * onPurchaseUpdatesResponse fetches further pages itself.
     */
    @Override
    public void queryOwnedItems() {
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // no-op
    }


    public XLogger getXLogger() {
        return log;
    }


    /**
     * Consumables map to unmanaged and entitlements to managed; an unknown type is logged and
     * mapped to UNKNOWN instead of throwing.
     */
    private InAppPurchaseType convertIAPType(Item.ItemType type) {
        InAppPurchaseType result;

        switch (type) {
            case CONSUMABLE:
                result = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                break;
            case ENTITLED:
                result = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                break;
            case SUBSCRIPTION:
                result = InAppPurchaseType.SUBSCRIPTION;
                break;
            default:
                log.error("Unknown item type {}", type);
                result = InAppPurchaseType.UNKNOWN;
                break;
        }

        return result;
    }


    private ListenableFuture<List<ItemDescription>> queryStoreItemsImpl(final List<String> skus) {
        return storeItemsRequestManager.queryStoreItems(skus);
    }


    private class AmazonPurchaseObserver extends BasePurchasingObserver {
        private XLogger log = XLoggerFactory.getXLogger(getClass());
        /**
         * Recorded when the SDK reports its mode; convertReceipt reads it to mark sandbox tokens.
         */
        private boolean sandbox;


        public AmazonPurchaseObserver(Context context) {
            super(context);
        }


        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            log.entry(isSandboxMode);
            sandbox = isSandboxMode; // store whether or not we're using the sandbox
            // The user id response is what triggers onConnected, so connection is reported only
            // after the SDK becomes available.
            PurchasingManager.initiateGetUserIdRequest(); // collect user information
        }


        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            log.entry(getUserIdResponse);
            log.debug("RequestId: {}", getUserIdResponse.getRequestId());
            log.debug("IdRequestStatus: {}", getUserIdResponse.getUserIdRequestStatus());

            // A successful status with a null id still counts as connected; only the warning
            // records it.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                final String userId = getUserIdResponse.getUserId();
                if (userId == null) {
                    log.warn("userID == null - subscriptions are not supported");
                }

                AmazonIAP.this.userId = userId;
                callbacks.onConnected();
            } else {
                callbacks.onFailed(new RequestFailedException(String.format("Status '%s'", getUserIdResponse.getUserIdRequestStatus())));
            }
        }


        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            log.entry(itemDataResponse);

            log.debug("ItemDataRequestStatus: {}", itemDataResponse.getItemDataRequestStatus());
            log.debug("ItemDataRequestId: {}", itemDataResponse.getRequestId());

            switch (itemDataResponse.getItemDataRequestStatus()) {
                // Falls through, so the available items are still delivered after the missing SKUs
                // are logged.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        log.warn("Unavailable SKU: {}", s);
                    }
                    // fall through
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    List<ItemDescription> iapItems = new ArrayList<ItemDescription>();
                    // Iterates the map values, so the descriptions follow the SDK map's order and
                    // not the order of the requested SKUs.
                    for (Item item : items.values()) {
                        ItemDescription desc = new ItemDescription(
                                item.getSku(),
                                item.getTitle(),
                                item.getDescription(),
                                convertIAPType(item.getItemType()),
                                item.getPrice());
                        iapItems.add(desc);
                    }

                    // The request id ties this response to the future created by queryStoreItems;
                    // a false return is only logged.
                    if (!storeItemsRequestManager.onSuccess(itemDataResponse.getRequestId(), iapItems)) {
                        log.error("onItemDataResponse() not handled ID={}", itemDataResponse.getRequestId());
                    }
                    break;
                case FAILED:
                    if (!storeItemsRequestManager.onFailure(itemDataResponse.getRequestId(), new RequestFailedException("queryStoreItems() Failed"))) {
                        log.error("onItemDataResponse() not handled ID={}", itemDataResponse.getRequestId());
                    }
                    break;
                // Any other status leaves the pending future untouched.
                default:
                    break;
            }
        }


        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            log.entry(purchaseResponse);

            log.debug("PurchaseRequestStatus: {}", purchaseResponse.getPurchaseRequestStatus());
            if (purchaseResponse.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                String message = String.format("Status '%s'", purchaseResponse.getPurchaseRequestStatus());
                // A failed status is reported with no receipt data attached.
                callbacks.onPurchaseFailed(new RequestFailedException(message), null, null, ResponseOrigin.PURCHASE_REQUEST);
            } else {
                Receipt receipt = convertReceipt(purchaseResponse.getReceipt());
                if (receipt != null) {
                    callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                } else {
                    callbacks.onPurchaseFailed(new NullPointerException("No receipt"), null, null, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        }


        @Override
        public void onPurchaseUpdatesResponse(
                PurchaseUpdatesResponse purchaseUpdatesResponse) {
            log.entry(purchaseUpdatesResponse);

            log.debug("PurchaseUpdatesRequestStatus: {}", purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
            log.debug("RequestID: {}", purchaseUpdatesResponse.getRequestId());

            if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                String message = String.format("Status '%s'", purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
                callbacks.onQueryOwnedItemsFailed(new RequestFailedException(message));
            } else {
                List<Throwable> errors = new ArrayList<Throwable>();
                List<Receipt> ownedItems = new ArrayList<Receipt>();

                for (com.amazon.inapp.purchasing.Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt != null) {
                        ownedItems.add(convertReceipt(receipt));
                    } else {
                        errors.add(new NullPointerException("No receipt"));
                    }
                }

                // Each page is reported on its own, so one queryOwnedItems call can produce
                // several onQueryOwnedItemsSuccessful callbacks.
                callbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);

                Offset offset = purchaseUpdatesResponse.getOffset();
                // When more data remains, the next page is requested from the returned offset, and
                // this method runs again for that page.
                if (purchaseUpdatesResponse.isMore()) {
                    log.debug("Initiating Another Purchase Updates with offset: {}", offset.toString());
                    PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                }
            }
        }


        private String genJson(com.amazon.inapp.purchasing.Receipt receipt) {
            Gson gson = new Gson();
            // The whole SDK receipt is serialized with Gson and stored as the receipt's data.
            String jsonData = gson.toJson(receipt);
            return jsonData;
        }


        private Receipt convertReceipt(com.amazon.inapp.purchasing.Receipt receipt) {
            // a missing store receipt is reported to callers as a null result
            if (receipt == null) {
                return null;
            }

            String purchaseToken = receipt.getPurchaseToken();

            // In sandbox mode the token gets a marker plus the current time in milliseconds, so
            // token abc converted at 1000 ms becomes abcSNDBX1000, and conversions made at
            // different milliseconds yield different tokens.
            if (sandbox) {
                purchaseToken = purchaseToken + "SNDBX" + String.valueOf(System.currentTimeMillis());
            }

            Receipt ret = new Receipt();
            ret.setToken(purchaseToken);
            ret.setSku(receipt.getSku());
            ret.setData(genJson(receipt));
            ret.setType(convertIAPType(receipt.getItemType()));

            return ret;
        }
    }
}
