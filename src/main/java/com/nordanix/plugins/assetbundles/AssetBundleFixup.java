/*
 * Immutable value holding an asset bundle name, its remote URI and a local file path. The
 * constructor rejects null for each of the three, so the accessors never return null.
 */
package com.nordanix.plugins.assetbundles;

import java.io.File;
import java.net.URI;

public class AssetBundleFixup {
    private final String _name;
    private final URI _uri;
    private final File _path;

    /**
     * The checks run in argument order, so when several arguments are null the exception names the
     * first one.
     */
    public AssetBundleFixup(String name, URI uri, File path) {
        if (name == null) {
            throw new ArgumentNullException("name");
        }
        if (uri == null) {
            throw new ArgumentNullException("uri");
        }
        if (path == null) {
            throw new ArgumentNullException("path");
        }

        _name = name;
        _uri = uri;
        _path = path;
    }

    public String name() {
        return _name;
    }

    public URI uri() {
        return _uri;
    }

    public File path() {
        return _path;
    }
}
