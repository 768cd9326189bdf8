/*
 * Checked exception with an optional message; it adds nothing beyond Exception.
 */
package com.nordanix.plugins.assetbundles;

public class NotSupportedException extends Exception {
	private static final long	serialVersionUID	= 1344578845710842485L;

	public NotSupportedException() {
		super();
	}

	public NotSupportedException(String message) {
		super(message);
	}
}
