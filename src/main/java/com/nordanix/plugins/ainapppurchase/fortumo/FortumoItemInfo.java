/*
 * Links one game SKU to a Fortumo service id and its in-application secret. It also holds the
 * purchase type, and the product name, display string and icon id used for that item. Every field
 * is final and set once by the constructor. Getters return the values unchanged, so one instance
 * describes exactly one service and SKU pair.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

/**
 * A Fortumo service that sells one SKU.
 */
public class FortumoItemInfo {
    private final String _sku;
    private final String _serviceId;
    private final String _inApplicationSecret;
    private final InAppPurchaseType _type;
    private final String _productName;
    private final String _displayString;
    private final int _iconId;

    public FortumoItemInfo(String sku, String serviceId, String inApplicationSecret, InAppPurchaseType type,
            String productName, String displayString, int iconId) {
        _sku = sku;
        _serviceId = serviceId;
        _inApplicationSecret = inApplicationSecret;
        _type = type;
        _productName = productName;
        _displayString = displayString;
        _iconId = iconId;
    }

    public String getSku() {
        return _sku;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public String getInApplicationSecret() {
        return _inApplicationSecret;
    }

    public InAppPurchaseType getType() {
        return _type;
    }

    public String getProductName() {
        return _productName;
    }

    public String getDisplayString() {
        return _displayString;
    }

    public int getIconId() {
        return _iconId;
    }
}
