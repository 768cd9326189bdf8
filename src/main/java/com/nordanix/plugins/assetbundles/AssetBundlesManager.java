/*
 * Keeps a disk cache of asset bundles, with a database holding the app version, the build tag,
 * fixup records and the cached bundle versions. unpack extracts a bundle into
 * cachePath/_fixups/<name> and records it as a fixup. fixup later records the cached version and
 * moves that directory to cachePath/Shared/<SHA-1 hex of name or name@version>. validateCache and
 * validateFixup delete directories and records that no longer match the app or the bundle URI.
 * Progress events from the internal unpacker are relayed to this manager's own listeners, with the
 * manager as the sender.
 */
package com.nordanix.plugins.assetbundles;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Logger;

public class AssetBundlesManager implements Closeable {
    private final AssetBundlesDatabase db;

    private final File cachePath;
    private final AssetBundleUnpacker unpacker;

    private final List<UnpackerProgressListener> listeners;

    private final Logger log;

    public AssetBundlesManager(Context context, File cachePath) {
        if (context == null) {
            throw new ArgumentNullException("context");
        }
        if (cachePath == null) {
            throw new ArgumentNullException("cachePath");
        }

        log = Logger.getLogger(getClass().getName());

        log.finest(String.format("AssetBundlesManager(context, %s)", cachePath.getAbsolutePath()));

        db = new AssetBundlesDatabaseImpl(context);

        this.cachePath = cachePath;
        unpacker = new AssetBundleUnpacker();
        listeners = new ArrayList<UnpackerProgressListener>();

        // Relays the unpacker's events to this manager's listeners; listeners is assigned above,
        // so the relay never sees a null list.
        unpacker.addProgressListener(new UnpackerProgressListener() {
            public void onAssetBundleProgressUpdate(Object sender, float progress) {
                notifyListenersProgressUpdate(progress);
            }

            public void onAssetBundleUnpacked(Object sender) {
                notifyListenersUnpacked();
            }
        });
    }

    public void close() throws IOException {
        db.close();
    }

    public void dumpDB() {
        db.dump();
    }

    // / If cached asset bundles are for a different app version - they are removed.
    public void validateCache(String version, String buildTag) {
        log.fine(String.format("validateCache(version=%s, buildTag=%s)", version, buildTag));

        if (version == null) {
            throw new ArgumentNullException("version");
        }
        if (buildTag == null) {
            throw new ArgumentNullException("buildTag");
        }

        String prevVersion = db.version();
        String prevBuildTag = db.buildTag();

        // A stored value of null (no earlier run) never equals the argument, so both flags are set
        // on first use.
        boolean invalidateCache = !version.equals(prevVersion);
        boolean invalidateFixups = !buildTag.equals(prevBuildTag);

        // Fixup records are cleared in both cases. A version change deletes the whole cachePath,
        // including _fixups, and clears the version records; a build-tag-only change deletes just
        // the _fixups directory.
        if (invalidateCache || invalidateFixups) {
            db.clearFixups();

            if (invalidateCache) {
                log.finest("Invalidate cache");

                log.finest(String.format("Delete %s", cachePath));
                deleteRecursively(cachePath);

                db.clearVersions();
            } else {
                log.finest("Invalidate fixups");

                File fixupDir = fixupDirectory();

                log.finest(String.format("Delete %s", fixupDir));
                deleteRecursively(fixupDir);
            }

            db.setVersion(version, buildTag);
        }
    }

    // / Deletes fixup dirs that aren't used.
    public boolean validateFixup(URI uri) throws BadDatabaseDataException {
        if (uri == null) {
            throw new ArgumentNullException("uri");
        }

        boolean valid;
        String name = fileNameFromURL(uri);
        AssetBundleFixup fixup = db.getFixup(name);

        // Returns true when the bundle is already cached, deleting any leftover fixup, or when the
        // fixup's URI matches and its directory still exists. Otherwise any stale fixup is removed
        // and false is returned.
        if (isCached(name)) {
            log.finest("Cached");

            if (fixup != null) {
                // Asset bundle is already downloaded.
                db.deleteFixup(name);
                deleteRecursively(fixup.path());
            }

            valid = true;
        } else if (fixup != null) {
            if (compareURIs(uri, fixup.uri()) != 0 || !fixup.path().isDirectory()) {
                log.finest("Fixup is invalid - deleting");
                valid = false;
                db.deleteFixup(name);
                deleteRecursively(fixup.path());
            } else {
                valid = true;

                log.finest("Fixup is valid");
            }
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * The file's own URI identifies the bundle. A failure while closing the stream is logged and
     * not thrown, so it cannot hide an exception from unpack.
     */
    public void unpack(File path) throws IOException, BadDataException, BadDatabaseDataException {
        if (path == null) {
            throw new ArgumentNullException("path");
        }

        InputStream stream = new FileInputStream(path);

        try {
            unpack(path.toURI(), stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                log.throwing(getClass().getName(), "unpack", ex);
            }
        }
    }

    public void unpack(URI uri, InputStream stream) throws IOException, BadDataException,
            BadDatabaseDataException {
        if (uri == null) {
            throw new ArgumentNullException("uri");
        }
        if (stream == null) {
            throw new ArgumentNullException("stream");
        }

        log.fine(String.format("unpack(%s, stream)", uri));

        String name = fileNameFromURL(uri);

        // Any earlier fixup record for this name is dropped before extraction, so a failed unpack
        // leaves no record pointing at a partial directory.
        db.deleteFixup(name);

        File fixupDstDir = fixupDirectory(name);

        fixupDstDir.mkdirs();

        try {
            unpacker.unpack(stream, fixupDstDir);
            db.addFixup(new AssetBundleFixup(name, uri, fixupDstDir.getAbsoluteFile()));
        } catch (NotSupportedException ex) {
            String m = String.format("Can't unpack asset bundle %s: %s", uri, ex.getMessage());

            log.warning(m);
        }

        notifyListenersUnpacked();
    }

    public void fixup(URI uri, int version) throws BadDatabaseDataException {
        if (uri == null) {
            throw new ArgumentNullException("uri");
        }

        String name = fileNameFromURL(uri);

        // The cache record is updated even when there is no fixup to move.
        db.updateCache(new CachedAssetBundle(name, uri, version));

        AssetBundleFixup fixup = db.getFixup(name);

        if (fixup != null) {
            File destDir;

            try {
                destDir = new File(cacheDirectory(), urlToPath(uri, version));
            } catch (UnsupportedEncodingException ex) {
                log.throwing(getClass().getName(), "fixup", ex);
                return; // Fixup is skipped.
            } catch (NoSuchAlgorithmException ex) {
                log.throwing(getClass().getName(), "fixup", ex);
                return; // Fixup is skipped.
            }

            db.deleteFixup(name);

            // If the destination already exists, the new fixup directory is deleted instead of
            // replacing it.
            if (!destDir.exists()) {
                log.fine(String.format("fixup: %s -> %s", fixup.path(), destDir));

                destDir.getParentFile().mkdirs();
                fixup.path().renameTo(destDir);
            } else {
                deleteRecursively(fixup.path());
            }
        }
    }

    public void addProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(UnpackerProgressListener listener) {
        if (listener == null) {
            throw new ArgumentNullException("listener");
        }

        listeners.remove(listener);
    }

    /**
     * Children are deleted before their parent, so each directory is empty by the time delete is
     * called on it. A path that does not exist is simply skipped.
     */
    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            for (File c : files) {
                deleteRecursively(c);
            }
        }

        f.delete();
    }

    private static String fileNameFromURL(URI uri) {
        String suri = uri.toString();
        int end = suri.indexOf('?');

        if (end < 0) {
            end = suri.length();
        }

        int start = suri.lastIndexOf('/', end - 1);

        if (start < 0) {
            start = 0;
        } else {
            ++start;
        }

        return suri.substring(start, end);
    }

    private static String urlToPath(URI uri, int version)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String name = fileNameFromURL(uri);
        // Version 0 hashes the bare name. Example: "b.bin" with version 3 hashes "b.bin@3".
        if (version != 0) {
            name += String.format("@%d", version);
        }

        byte[] buf = name.getBytes("UTF-8");
        byte[] digest = sha1Sum(buf);
        Formatter f = new Formatter();

        try {
            for (byte b : digest) {
                // Each digest byte is formatted as two lowercase hex digits, giving a 40-character
                // directory name.
                f.format("%02x", b);
            }

            return f.toString();
        } finally {
            f.close();
        }
    }

    private static byte[] sha1Sum(byte[] buf) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

        return sha1.digest(buf);
    }

    private File fixupDirectory() {
        return new File(cachePath, "_fixups");
    }

    private File fixupDirectory(String name) {
        return new File(fixupDirectory(), name);
    }

    private File cacheDirectory() {
        return new File(cachePath, "Shared");
    }

    /**
     * Returns true if any recorded version's directory exists under Shared. A hashing or encoding
     * failure stops the scan and returns false.
     */
    private boolean isCached(String name) throws BadDatabaseDataException {
        log.finest(String.format("isCached(%s)", name));

        boolean cached = false;

        List<CachedAssetBundle> versions = db.getCache(name);

        for (CachedAssetBundle c : versions) {
            String dirName;

            try {
                dirName = urlToPath(c.uri(), c.version());
            } catch (UnsupportedEncodingException ex) {
                log.throwing(getClass().getName(), "isCached", ex);
                break;
            } catch (NoSuchAlgorithmException ex) {
                log.throwing(getClass().getName(), "isCached", ex);
                break;
            }

            File dir = new File(cacheDirectory(), dirName);
            boolean exists = dir.isDirectory();

            log.finest(String.format("Check %s at %s -> exists=%s", c.uri(), dir, exists));

            if (exists) {
                // Asset bundle already cached.
                cached = true;
                break;
            }
        }

        return cached;
    }

    private void notifyListenersProgressUpdate(float progress) {
        for (@SuppressWarnings("hiding")
		UnpackerProgressListener l : listeners) {
            l.onAssetBundleProgressUpdate(this, progress);
        }
    }

    private void notifyListenersUnpacked() {
        for (@SuppressWarnings("hiding")
		UnpackerProgressListener l : listeners) {
            l.onAssetBundleUnpacked(this);
        }
    }

    private int compareURIs(URI first, URI second) {
        URI normalizedFirst = normalize(first);
        URI normalizedSecond = normalize(second);
        return normalizedFirst.compareTo(normalizedSecond);
    }

    private URI normalize(URI uri) {
        String s = uri.toString();
        try {
            uri = new URI(s.replace("///", "/"));
        }
        catch (URISyntaxException ex) {
            log.throwing(getClass().getName(), "normalize", ex);
        }
        return uri;

    }
}
