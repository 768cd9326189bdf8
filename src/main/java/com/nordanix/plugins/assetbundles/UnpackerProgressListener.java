/*
 * Callback contract for two events: a bundle finished unpacking, and a progress value reported
 * with its sender.
 */
package com.nordanix.plugins.assetbundles;

public interface UnpackerProgressListener {
	void onAssetBundleUnpacked(Object sender);
	void onAssetBundleProgressUpdate(Object sender, float progress);
}
