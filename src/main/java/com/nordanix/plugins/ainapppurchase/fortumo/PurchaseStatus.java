/*
 * Builds a status either from a PaymentResponse, with origin PURCHASE_REQUEST, or from a
 * broadcast's extras, with origin SERVER_NOTIFICATION. asReceipt then turns it into a Receipt for
 * the purchase callbacks. Only the @Expose fields go into the JSON that becomes the receipt's
 * data. The origin is therefore not serialized and can be changed afterwards with
 * setResponseOrigin.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.os.Bundle;

import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.google.common.base.MoreObjects;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * A Fortumo payment's status: from the payment screen's response or from the payment status broadcast.
 * The exposed fields are what {@link FortumoPersistenceManager} keeps.
 */
class PurchaseStatus {
    @Expose
    private String _token;
    @Expose
    private String _serviceId;
    @Expose
    private int _billingStatus;
    @Expose
    private String _creditAmount;
    @Expose
    private String _productName;
    /**
     * Not exposed, so it is absent from the JSON that Gson writes.
     */
    private ResponseOrigin _responseOrigin;

    private PurchaseStatus(String token, String serviceId, int billingStatus, String creditAmount, String productName,
            ResponseOrigin responseOrigin) {
        _token = token;
        _serviceId = serviceId;
        _billingStatus = billingStatus;
        _creditAmount = creditAmount;
        _productName = productName;
        _responseOrigin = responseOrigin;
    }

    public static PurchaseStatus from(PaymentResponse response) {
        // The response's message id becomes the token.
        return new PurchaseStatus(response.getMessageId(), response.getServiceId(), response.getBillingStatus(),
                response.getCreditAmount(), response.getProductName(), ResponseOrigin.PURCHASE_REQUEST);
    }

    public static PurchaseStatus fromBroadcastReceiver(Bundle extras) {
        // A missing key gives null for the strings and 0 for the billing status.
        return new PurchaseStatus(extras.getString("message_id"), extras.getString("service_id"),
                extras.getInt("billing_status"), extras.getString("credit_amount"), extras.getString("product_name"),
                ResponseOrigin.SERVER_NOTIFICATION);
    }

    public String getToken() {
        return _token;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public int getBillingStatus() {
        return _billingStatus;
    }

    public ResponseOrigin getResponseOrigin() {
        return _responseOrigin;
    }

    public void setResponseOrigin(ResponseOrigin responseOrigin) {
        _responseOrigin = responseOrigin;
    }

    public Receipt asReceipt(String sku, InAppPurchaseType type) {
        Receipt receipt = new Receipt();
        receipt.setToken(_token);
        receipt.setSku(sku);
        receipt.setType(type);
        // Gson skips fields without @Expose and by default omits nulls, so the JSON holds only the
        // non-null fields among _token, _serviceId, _billingStatus, _creditAmount and
        // _productName.
        receipt.setData(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this));
        if (_creditAmount != null) {
            // A null credit amount leaves the amount at 0; text that is not an integer, such as
            // "1.5", makes parseInt throw NumberFormatException.
            receipt.setAmount(Integer.parseInt(_creditAmount));
        }
        return receipt;
    }

    @Override
    public String toString() {
        // Leaves out _productName.
        return MoreObjects.toStringHelper(this).add("token", _token).add("serviceId", _serviceId)
                .add("billingStatus", _billingStatus).add("creditAmount", _creditAmount)
                .add("responseOrigin", _responseOrigin).toString();
    }
}
