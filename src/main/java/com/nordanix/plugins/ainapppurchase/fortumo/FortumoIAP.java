/*
 * Connects an in-app purchase interface to a payment SDK and runs as a Guava idle service: init()
 * starts it and destroy() stops it. Purchase results come in two ways: onActivityResult handles
 * the payment activity, and the static onBroadcastedPurchaseResult handles payment broadcasts,
 * reaching the running instance through a weak static reference. Both paths feed a shared queue of
 * statuses, and the stored copies stay until confirm() deletes them, so they are reloaded at the
 * next start. processPurchaseStatusQueue drains the queue, merges statuses per token and reports
 * them through callbacks. It does so only once requestPurchase or queryOwnedItems has enabled it
 * and while no purchase is in flight. Owned managed items are found by querying purchase history
 * per item on a bounded thread pool.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FortumoIAP extends AbstractIdleService implements AInAppPurchase {
    /**
     * Sets the size of the fixed pool built in the constructor, so at most five purchase history
     * queries run at once.
     */
    private static final int MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT = 5;
    /**
     * Lets onActivityResult tell the payment activity's result apart from other activity results.
     */
    private static final int REQUEST_CODE = 0x1803;
    /**
     * Timeout passed to every purchase history query in queryOwnedItems.
     */
    private static final int GET_PURCHASE_HISTORY_TIMEOUT_MS = 5000;
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    private final AInAppPurchasePlatformEnvironment _platformEnvironment;
    /**
     * Keyed by SKU; if the constructor's list holds two items with the same SKU, the later one
     * replaces the earlier.
     */
    private final Map<String, FortumoItemInfo> _itemInfoMap;
    private final AInAppPurchaseCallbacks _callbacks;
    private final boolean _debug;
    /**
     * Not final because shutDown clears it after shutting the pool down.
     */
    private ListeningExecutorService _queryOwnedItemsExecutor;
    /**
     * Filled from storage in startUp and by addToPurchaseStatusQueue; emptied only by
     * processPurchaseStatusQueue.
     */
    private final Queue<PurchaseStatus> _purchaseStatusQueue;
    private final FortumoPersistenceManager _persistenceManager;
    /**
     * Single permit taken in requestPurchase and given back in onActivityResult, so only one
     * purchase runs at a time and queue processing waits while it is taken.
     */
    private final Semaphore _purchasingSemaphore;
    /**
     * Stays false until the first requestPurchase or queryOwnedItems call, so statuses loaded at
     * startUp or queued earlier are held until the client asks for results.
     */
    private boolean _canProcessPurchaseStatusQueue;
    /**
     * Set in startUp and cleared in shutDown, always under the class lock; being weak, it does not
     * keep an instance alive on its own.
     */
    private static WeakReference<FortumoIAP> _instance;

    public FortumoIAP(
            final AInAppPurchasePlatformEnvironment platformEnvironment,
            final AInAppPurchaseCallbacks callbacks,
            final List<FortumoItemInfo> itemInfoList,
            final boolean debug) {
        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = checkNotNull(callbacks, "callbacks == null");
        checkNotNull(itemInfoList, "itemInfoList == null");
        _itemInfoMap = new HashMap<String, FortumoItemInfo>();
        for (FortumoItemInfo itemInfo: itemInfoList) {
            _itemInfoMap.put(itemInfo.getSku(), itemInfo);
        }
        _debug = debug;
        // The pool is made once per instance and shut down in shutDown; since init only accepts
        // the NEW state, an instance is never restarted with a dead pool.
        _queryOwnedItemsExecutor = MoreExecutors.listeningDecorator(
                Executors.newFixedThreadPool(
                        MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT));
        _purchasingSemaphore = new Semaphore(1);
        _persistenceManager = FortumoPersistenceManager
                .getInstance(_platformEnvironment.getCurrentActivity());
        _purchaseStatusQueue = new ConcurrentLinkedQueue<PurchaseStatus>();
    }

    /**
     * Stores the status through its own persistence manager first, so it survives even when no
     * instance is running, then closes that manager. If a running instance is registered, the
     * status is also queued there. Otherwise it waits in storage and is loaded by the next
     * startUp.
     */
    static void onBroadcastedPurchaseResult(final Context context,
            final PurchaseStatus purchaseStatus) {
        // Persist the status before handing it to the running instance
        FortumoPersistenceManager persistenceManager =
                FortumoPersistenceManager.getInstance(context);
        try {
            persistenceManager.insert(purchaseStatus);
        } finally {
            persistenceManager.destroy();
        }
        FortumoIAP fortumo = null;
        // The class lock matches the one startUp and shutDown take to set and clear _instance.
        synchronized (FortumoIAP.class) {
            if (_instance != null) {
                fortumo = _instance.get();
            }
        }
        if (fortumo != null) {
            fortumo.addToPurchaseStatusQueue(purchaseStatus);
        }
    }

    // AInAppPurchase implementation

    @Override
    public void validateSkus(List<String> skus) {
        // Collects every unknown SKU before throwing. For example, with only "a" configured, skus
        // [a, x, y] raise "Unknown SKUs: x, y". A null element raises NullPointerException naming
        // its index.
        assertRunning();
        checkNotNull(skus, "skus == null");
        List<String> unknownSkus = new ArrayList<String>();
        int i = 0;
        for (String sku: skus) {
            checkNotNull(sku, String.format("skus[%d] == null", i));
            // The index is raised right after the null check, so the next element's message
            // carries its own position.
            ++i;
            if (!_itemInfoMap.containsKey(sku)) {
                unknownSkus.add(sku);
            }
        }
        if (!unknownSkus.isEmpty()) {
            String unknownSkusString = Joiner.on(", ").join(unknownSkus);
            String message = "Unknown SKUs: " + unknownSkusString;
            throw new IllegalStateException(message);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean supported = true;
        switch (capability) {
        case QUERY_STORE_ITEMS:
        case SUBSCRIPTIONS:
            supported = false;
            break;
        case USER_CAN_CHOOSE_AMOUNT:
            break;
        default:
            String message = String.format("Unsupported capability: %s", capability);
            throw new UnsupportedOperationException(message);
        }
        return supported;
    }

    @Override
    public String getUserId() {
        // No user identity is available here, so callers get null.
        return null;
    }

    @Override
    public void init() {
        // The listener is added before startAsync so the running or failed transition cannot be
        // missed. directExecutor runs the callbacks on the thread that changes the service state.
        checkState(state() == State.NEW, "Can initialize only once");
        // When started() is fired, simply fire _callbacks.onConnected()
        addListener(new Listener() {
            @Override
            public void running() {
                _callbacks.onConnected();
            }

            @Override
            public void failed(State from, Throwable t) {
                _callbacks.onFailed(t);
            }
        }, MoreExecutors.directExecutor());
        startAsync();
    }

    @Override
    public void destroy() {
        // Returns at once; shutDown runs as part of the service stopping.
        stopAsync();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        assertRunning();
        UnsupportedOperationException exception =
                new UnsupportedOperationException("queryStoreItems() is not supported");
        // The failure goes through the callback rather than being thrown, but only after the
        // running check has passed.
        _callbacks.onQueryStoreItemsFailed(exception);
    }

    @Override
    public void requestPurchase(
            final String sku, final InAppPurchaseType type, final String developerPayload) {
        // Checks run in this order: running, non-null SKU, not a subscription, known SKU. Only
        // then is the purchase permit tried.
        assertRunning();
        checkNotNull(sku, "sku == null");
        if (type == InAppPurchaseType.SUBSCRIPTION) {
            throw new UnsupportedOperationException("Subscriptions are not supported");
        }
        FortumoItemInfo serviceInfo = _itemInfoMap.get(sku);
        checkState(serviceInfo != null, String.format("Unknown SKU '%s'", sku));
        // A second purchase while one is in flight is reported through onPurchaseFailed with a
        // null token, not thrown.
        if (!_purchasingSemaphore.tryAcquire()) {
            _callbacks.onPurchaseFailed(
                    new IllegalStateException(
                            "There can be only one ongoing requestPurchase() at a time"),
                    null,
                    sku,
                    ResponseOrigin.PURCHASE_REQUEST);
        } else {
            try {
                // Processing is enabled here, but the permit just taken blocks it until
                // onActivityResult releases it.
                _canProcessPurchaseStatusQueue = true;
                final Context context = _platformEnvironment.getCurrentActivity();
                PaymentRequestBuilder builder = new PaymentRequestBuilder();
                builder.setService(serviceInfo.getServiceId(),
                        serviceInfo.getInApplicationSecret());
                if (serviceInfo.getDisplayString() != null) {
                    builder.setDisplayString(serviceInfo.getDisplayString());
                }
                // Every item type other than INAPPPURCHASE_MANAGED is sent as consumable.
                builder.setConsumable(serviceInfo.getType() !=
                        InAppPurchaseType.INAPPPURCHASE_MANAGED);
                if (serviceInfo.getProductName() != null) {
                    builder.setProductName(serviceInfo.getProductName());
                }
                // An icon id of 0 means no icon is set.
                if (serviceInfo.getIconId() != 0) {
                    builder.setIcon(serviceInfo.getIconId());
                }
                PaymentRequest paymentRequest = builder.build();
                // The result comes back to onActivityResult with REQUEST_CODE, which is what gives
                // the permit back on the normal path.
                _platformEnvironment.getCurrentActivity()
                        .startActivityForResult(paymentRequest.toIntent(context), REQUEST_CODE);
            } catch (RuntimeException e) {
                // The purchase flow could not be started, so give the permit back
                _purchasingSemaphore.release();
                throw e;
            } catch (Error e) {
                // Same reason as the catch above: without this release, every later
                // requestPurchase would fail as already in progress.
                _purchasingSemaphore.release();
                throw e;
            }
        }
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        assertRunning();
        // We don't need the SKU or type, but we need the token only
        _persistenceManager.delete(token);
    }

    @Override
    public void queryOwnedItems() {
        assertRunning();
        // Enabling and draining the queue first means stored or broadcast statuses are reported
        // before owned item results. If a purchase is in flight, the drain does nothing.
        _canProcessPurchaseStatusQueue = true;
        processPurchaseStatusQueue();
        final List<FortumoItemInfo> managedItems = new ArrayList<FortumoItemInfo>();
        for (final FortumoItemInfo itemInfo: _itemInfoMap.values()) {
            if (itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED) {
                managedItems.add(itemInfo);
            }
        }
        // With no managed items, success is reported at once on the caller's thread with two empty
        // lists.
        if (managedItems.isEmpty()) {
            List<Receipt> ownedItems = new ArrayList<Receipt>();
            List<Throwable> errors = new ArrayList<Throwable>();
            _callbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);
        } else {
            // Synchronized because the failure callbacks that add to it run on pool threads.
            final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
            List<ListenableFuture<Receipt>> responses = new ArrayList<ListenableFuture<Receipt>>();
            // Used only for the debug progress count, for example "[2/3]" for the second of three
            // items started.
            final AtomicInteger requestCount = new AtomicInteger();
            final int managedItemsCount = managedItems.size();
            for (final FortumoItemInfo itemInfo: managedItems) {
                ListenableFuture<Receipt> response =
                        _queryOwnedItemsExecutor.submit(new Callable<Receipt>() {
                            @Override
                            public Receipt call() {
                                Receipt receipt = null;
                                final Context context = _platformEnvironment.getCurrentActivity();
                                synchronized (requestCount) {
                                    _log.debug("getPurchaseHistory({}) [{}/{}]",
                                            itemInfo.getSku(),
                                            requestCount.incrementAndGet(),
                                            managedItemsCount);
                                }
                                // Blocking call on a pool thread, limited by
                                // GET_PURCHASE_HISTORY_TIMEOUT_MS.
                                List<PaymentResponse> paymentResponses =
                                        Fortumo.getPurchaseHistory(context,
                                                itemInfo.getServiceId(),
                                                itemInfo.getInApplicationSecret(),
                                                GET_PURCHASE_HISTORY_TIMEOUT_MS);
                                for (final PaymentResponse paymentResponse: paymentResponses) {
                                    final PurchaseStatus purchaseStatus =
                                            PurchaseStatus.from(paymentResponse);
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("{}", purchaseStatus.toString());
                                    }
                                    // Responses for a service ID other than the one asked for are
                                    // logged and skipped.
                                    if (!itemInfo.getServiceId()
                                            .equals(paymentResponse.getServiceId())) {
                                        _log.error("getPurchaseHistory({}) "
                                                + "Requested service ID '{}', "
                                                + "got service ID '{}'",
                                                itemInfo.getSku(),
                                                itemInfo.getServiceId(),
                                                paymentResponse.getServiceId());
                                        continue;
                                    }
                                    // 2 = billed
                                    if (paymentResponse.getBillingStatus() == 2) {
                                        // This is one that the user actually owns
                                        receipt = purchaseStatus.asReceipt(itemInfo.getSku(),
                                                itemInfo.getType());
                                        // The first billed response is enough to count the item as
                                        // owned; any later responses are not checked.
                                        break;
                                    }
                                }
                                // A null receipt means the item is not owned; the aggregate
                                // callback filters these out.
                                if (receipt == null) {
                                    _log.debug("getPurchaseHistory({}) - don't own",
                                            itemInfo.getSku());
                                }
                                return receipt;
                            }
                        });
                responses.add(response);
                // Collects per-item failures into errors. successfulAsList turns a failed future
                // into a null entry, so that item is left out of ownedItems while its exception is
                // reported in errors.
                Futures.addCallback(response, new FutureCallback<Receipt>() {
                    @Override
                    public void onSuccess(Receipt result) {
                        // We have handled the result of the response already
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        errors.add(t);
                    }
                }, MoreExecutors.directExecutor());
            }
            // Fires once every per-item query has finished, whether it succeeded or failed. The
            // owned item callback then runs on whichever thread completed last.
            Futures.addCallback(Futures.successfulAsList(responses),
                    new FutureCallback<List<Receipt>>() {
                        @Override
                        public void onSuccess(List<Receipt> result) {
                            List<Receipt> ownedItems = new ArrayList<Receipt>();
                            for (Receipt receipt: result) {
                                if (receipt != null) {
                                    ownedItems.add(receipt);
                                }
                            }
                            _callbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            _callbacks.onQueryStoreItemsFailed(t);
                        }
                    }, MoreExecutors.directExecutor());
        }
    }

    @Override
    public void onActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == REQUEST_CODE) {
            // Released before anything else, whatever the outcome, so a new purchase can start and
            // queue processing is no longer blocked.
            _purchasingSemaphore.release();
            // Missing data is reported as a failure with neither token nor SKU.
            if (data == null) {
                _callbacks.onPurchaseFailed(
                        new RequestFailedException("No data"),
                        null,
                        null,
                        ResponseOrigin.PURCHASE_REQUEST);
            } else {
                PaymentResponse paymentResponse = new PaymentResponse(data);
                PurchaseStatus purchaseStatus = PurchaseStatus.from(paymentResponse);
                _log.debug("PurchaseStatus: {}", purchaseStatus);
                switch (resultCode) {
                case Activity.RESULT_OK:
                    // 2 = billed
                    if (purchaseStatus.getBillingStatus() == 2) {
                        // Only billed statuses are stored, so they survive a restart until confirm
                        // deletes them. The status is queued whatever its billing state.
                        _persistenceManager.insert(purchaseStatus);
                    }
                    // The permit is already free, so if processing was enabled by requestPurchase
                    // this status is reported right away.
                    addToPurchaseStatusQueue(purchaseStatus);
                    break;
                case Activity.RESULT_CANCELED:
                    // A cancelled purchase is not queued; its SKU comes from the service ID and is
                    // null when no configured item matches.
                    FortumoItemInfo itemInfo =
                            findItemByServiceId(purchaseStatus.getServiceId()).orNull();
                    String sku = null;
                    if (itemInfo != null) {
                        sku = itemInfo.getSku();
                    }
                    _callbacks.onPurchaseCancelled(sku);
                    break;
                }
            }
        }
    }

    public XLogger getXLogger() {
        return _log;
    }

    @Override
    protected synchronized void startUp() {
        Context c = _platformEnvironment.getCurrentActivity();
        boolean billingSupported = true;
        if (billingSupported) {
            Fortumo.setLoggingEnabled(_debug);
            synchronized (FortumoIAP.class) {
                _instance = new WeakReference<FortumoIAP>(this);
            }
            // Loads every status still held by the persistence manager, such as purchases not yet
            // confirmed.
            for (PurchaseStatus purchaseStatus: _persistenceManager.select()) {
                _purchaseStatusQueue.add(purchaseStatus);
            }
            Fortumo.enablePaymentBroadcast(c, "com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION");
        }
    }

    @Override
    protected synchronized void shutDown() {
        // Undoes startUp in reverse: broadcasts are turned off and the instance unregistered
        // before storage closes, so late broadcasts no longer reach this instance.
        Fortumo.disablePaymentBroadcast(_platformEnvironment.getCurrentActivity());
        synchronized (FortumoIAP.class) {
            _instance = null;
        }
        _persistenceManager.destroy();
        ListeningExecutorService exec = _queryOwnedItemsExecutor;
        _queryOwnedItemsExecutor = null;
        if (exec != null) {
            // shutdownNow interrupts history queries still running and discards those not yet
            // started.
            exec.shutdownNow();
        }
    }

    // Implementation helpers

    synchronized private void addToPurchaseStatusQueue(PurchaseStatus purchaseStatus) {
        // When the service is not running the status is dropped here; the broadcast path has
        // already stored its copy.
        if (isRunning()) {
            _purchaseStatusQueue.add(purchaseStatus);
            processPurchaseStatusQueue();
        }
    }

    /**
     * Linear scan over configured items; a null service ID gives absent. If two items share a
     * service ID, the one found first in HashMap order wins.
     */
    private Optional<FortumoItemInfo> findItemByServiceId(final String serviceId) {
        if (serviceId != null) {
            for (final FortumoItemInfo itemInfo: _itemInfoMap.values()) {
                if (serviceId.equals(itemInfo.getServiceId())) {
                    return Optional.of(itemInfo);
                }
            }
        }
        return Optional.absent();
    }

    private static boolean isSupported(PurchaseStatus purchaseStatus) {
        // Accepts billing states 1, 2 and 3; statuses with any other state are dropped during
        // sorting.
        return isBilledOrFailed(purchaseStatus) || isPending(purchaseStatus);
    }

    private static boolean isPending(PurchaseStatus purchaseStatus) {
        // 1 = pending
        return purchaseStatus.getBillingStatus() == 1;
    }

    private static boolean isBilledOrFailed(PurchaseStatus purchaseStatus) {
        final int status = purchaseStatus.getBillingStatus();
        // 2 = billed, 3 = failed
        return status == 2
                || status == 3;
    }

    /**
     * Replaces the current status only if there is none yet, or if the current one is not final
     * and the new one is billed or failed. For example, pending then billed gives billed, billed
     * then failed keeps billed, and pending then pending keeps the first.
     */
    private static PurchaseStatus updateStatus(
            PurchaseStatus currentStatus, PurchaseStatus newStatus) {
        if ((currentStatus == null)
                || (newStatus != null && !isBilledOrFailed(currentStatus)
                        && isBilledOrFailed(newStatus))) {
            return newStatus;
        } else {
            return currentStatus;
        }
    }

    /**
     * Merges statuses per token in two passes. Purchase request results come first, then server
     * notifications, which may only finalize a token. The LinkedHashMap keeps each token's first
     * appearance. For example, [server billed T1, request pending T1, request pending T2] gives T1
     * pending and T2 pending in the first pass; the second pass turns T1 into billed, giving [T1
     * billed, T2 pending]. Statuses of any other origin are dropped.
     */
    private static List<PurchaseStatus> sortPurchaseStatuses(List<PurchaseStatus> statuses) {
        Map<String, PurchaseStatus> statusMap = new LinkedHashMap<String, PurchaseStatus>();
        for (PurchaseStatus purchaseStatus: statuses) {
            if (purchaseStatus.getResponseOrigin() == ResponseOrigin.PURCHASE_REQUEST
                    && isSupported(purchaseStatus)) {
                final String token = purchaseStatus.getToken();
                PurchaseStatus currentStatus = statusMap.get(token);
                statusMap.put(token, updateStatus(currentStatus, purchaseStatus));
            }
        }
        for (PurchaseStatus purchaseStatus: statuses) {
            if (purchaseStatus.getResponseOrigin() == ResponseOrigin.SERVER_NOTIFICATION
                    && isBilledOrFailed(purchaseStatus)) {
                final String token = purchaseStatus.getToken();
                PurchaseStatus currentStatus = statusMap.get(token);
                statusMap.put(token, updateStatus(currentStatus, purchaseStatus));
            }
        }
        List<PurchaseStatus> sortedStatuses = new ArrayList<PurchaseStatus>();
        sortedStatuses.addAll(statusMap.values());
        return sortedStatuses;
    }

    private void assertRunning() {
        // Throws IllegalStateException unless the service is running, so public calls fail before
        // or after the service's running life.
        checkState(isRunning(), "Not running");
    }

    synchronized private void processPurchaseStatusQueue() {
        // When not enabled or while a purchase holds the permit, nothing is taken out, so queued
        // statuses wait for the next call.
        if (_canProcessPurchaseStatusQueue
                && _purchasingSemaphore.availablePermits() != 0) {
            List<PurchaseStatus> purchaseStatusList = new ArrayList<PurchaseStatus>();
            // Takes everything in the queue at once, so each status is sorted and reported in only
            // one drain.
            while (!_purchaseStatusQueue.isEmpty()) {
                purchaseStatusList.add(_purchaseStatusQueue.poll());
            }
            if (!purchaseStatusList.isEmpty()) {
                _log.debug("processPurchaseStatusQueue: {}", purchaseStatusList);
                List<PurchaseStatus> sortedPurchaseStatusList =
                        sortPurchaseStatuses(purchaseStatusList);
                _log.debug("processPurchaseStatusQueue: sorted - {}", sortedPurchaseStatusList);
                for (PurchaseStatus purchaseStatus: sortedPurchaseStatusList) {
                    Optional<FortumoItemInfo> itemInfo = findItemByServiceId(
                            purchaseStatus.getServiceId());
                    String sku = null;
                    // A status whose service ID matches no configured item is reported with a null
                    // SKU and UNKNOWN type.
                    InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
                    if (itemInfo.isPresent()) {
                        sku = itemInfo.get().getSku();
                        type = itemInfo.get().getType();
                    }
                    switch (purchaseStatus.getBillingStatus()) {
                    case 3: // failed
                        _callbacks.onPurchaseFailed(
                                new RequestFailedException("Failed"),
                                purchaseStatus.getToken(),
                                sku,
                                purchaseStatus.getResponseOrigin());
                        break;
                    case 2: // billed
                        Receipt receipt = purchaseStatus.asReceipt(sku, type);
                        _callbacks.onPurchaseSuccessful(receipt, purchaseStatus.getResponseOrigin());
                        break;
                    case 1: // pending
                        _callbacks.onPurchasePending(
                                purchaseStatus.getToken(),
                                sku,
                                purchaseStatus.getResponseOrigin());
                        break;
                    // Sorting keeps only states 1, 2 and 3, so this branch is reached only if that
                    // filtering changes.
                    default:
                        throw new AssertionError(String.format("Unexpected status %d",
                                purchaseStatus.getBillingStatus()));
                    }
                }
            }
        }
    }
}
