/*
 * Kinds of purchase, exchanged as ints by ordinal, so reordering the constants changes their
 * numbers.
 */
package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseType {
	UNKNOWN, INAPPPURCHASE, INAPPPURCHASE_MANAGED, INAPPPURCHASE_UNMANAGED, SUBSCRIPTION;

	public int toInt() {
		return ordinal();
	}

	public static InAppPurchaseType fromInt(int value) {
		InAppPurchaseType[] values = values();
		// Out-of-range values, such as -1 or 5, map to UNKNOWN instead of throwing.
		return value >= 0 && value < values.length ? values[value] : UNKNOWN;
	}
}
