/*
 * Where a purchase result came from, passed with purchase callbacks.
 */
package com.nordanix.plugins.ainapppurchase;

public enum ResponseOrigin {
	PURCHASE_REQUEST, OWNED_ITEMS_QUERY, SERVER_NOTIFICATION
}
