package com.nordanix.plugins.assetbundles;

import java.net.URI;

/** Represents a cached asset bundle. */
public class CachedAssetBundle {
    private final String _name;
    private final URI _uri;
    private final int _version;

    /**
     * Constructs a <code>CachedAssetBundle</code> object.
     * 
     * @param name
     *            an asset name of a cached bundle
     * @param uri
     *            a URI where the asset was downloaded
     * @param version
     *            the version of the cached asset bundle
     */
    public CachedAssetBundle(String name, URI uri, int version) {
        _name = name;
        _uri = uri;
        _version = version;
    }

    /**
     * Gets an asset name of a cached bundle.
     * 
     * @return an asset name
     * @see #CachedAssetBundle(String, URI, int)
     */
    public String name() {
        return _name;
    }

    /**
     * Gets a URI where the asset was downloaded.
     * 
     * @return a URI
     * @see #CachedAssetBundle(String, URI, int)
     */
    public URI uri() {
        return _uri;
    }

    /**
     * Gets the version of the cached asset bundle.
     * 
     * @return the version of the cached asset bundle
     * @see #CachedAssetBundle(String, URI, int)
     */
    public int version() {
        return _version;
    }
}
