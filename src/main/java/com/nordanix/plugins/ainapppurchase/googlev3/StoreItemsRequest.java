/*
 * Fetches item-detail JSON strings for a list of SKUs from the billing service in batches of at
 * most 20 SKUs. Each batch is queried once as in-app items and once as subscriptions, and the
 * returned strings are appended in that order. The first failed call throws
 * RequestFailedException, and nothing is returned for any batch.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase._amiscutils.UnaryFunction;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;

import java.util.ArrayList;
import java.util.List;

public class StoreItemsRequest implements UnaryFunction<List<String>, List<String>> {
    private static final int MAX_SKUS_PER_REQUEST = 20;

    private final IInAppBillingService service;
    private final String packageName;

    public StoreItemsRequest(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    @Override
    public List<String> apply(List<String> skus) throws RequestFailedException {
        ArrayList<String> ret = new ArrayList<String>();
        int len = skus.size();
        // 45 SKUs give the ranges 0–19, 20–39 and 40–44, so six service calls; an empty list makes
        // no calls and returns an empty list.
        for (int i = 0; i < len; i += MAX_SKUS_PER_REQUEST) {
            List<String> skuRange = skus.subList(i, Math.min(i + MAX_SKUS_PER_REQUEST, skus.size()));

            ret.addAll(updateSkuDetails(skuRange, "inapp"));
            ret.addAll(updateSkuDetails(skuRange, "subs"));
        }
        return ret;
    }

    private List<String> updateSkuDetails(List<String> skus, String type) throws RequestFailedException {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));

        Bundle skuDetails;
        try {
            skuDetails = service.getSkuDetails(3, packageName, type, querySkus);
        }
        catch (RemoteException ex) {
            throw new RequestFailedException("getSkuDetails() failed", ex);
        }

        long response = IABUtils.getResponseCodeFromBundle(skuDetails);
        // A nonzero response code or a missing DETAILS_LIST throws; a RemoteException above is
        // wrapped with its cause kept.
        if (response != 0L || !skuDetails.containsKey("DETAILS_LIST")) {
            throw new RequestFailedException("getSkuDetails() failed: " + IABUtils.getResponseDesc(response));
        }

        return skuDetails.getStringArrayList("DETAILS_LIST");
    }
}
