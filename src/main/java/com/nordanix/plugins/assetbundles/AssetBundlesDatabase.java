/*
 * Storage contract for asset bundle bookkeeping: an app version with build tag, per-bundle fixups
 * looked up by name, and cached bundle versions. Callers release it with close().
 */
package com.nordanix.plugins.assetbundles;

import java.io.Closeable;
import java.util.List;

public interface AssetBundlesDatabase extends Closeable {
    void dump();

    String version();

    String buildTag();

    void setVersion(String version, String buildTag);

    void clearVersions();

    void clearFixups();

    void addFixup(AssetBundleFixup fixup);

    AssetBundleFixup getFixup(String name) throws BadDatabaseDataException;

    void deleteFixup(String name);

    List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException;

    void updateCache(CachedAssetBundle cache);

    /**
     * Redeclared without IOException, so callers can close it without handling a checked
     * exception.
     */
    void close();
}
