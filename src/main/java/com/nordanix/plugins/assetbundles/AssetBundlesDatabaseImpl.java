/*
 * Persists asset bundle bookkeeping in an Android SQLite file with three tables: key/value
 * properties for the app version and build tag, fixups mapping a bundle name to a remote URL and a
 * local path, and cached bundle versions keyed by name and URL. The constructor opens one writable
 * connection that every method shares until close() releases it. Reads turn stored URL text back
 * into URI objects and wrap parse failures in BadDatabaseDataException. Writes go through
 * ContentValues, and setVersion is the only one run in a transaction.
 */
package com.nordanix.plugins.assetbundles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A simple database with versions of cached asset bundles and other internal properties. Is
 * implemented on top of Android's sqlite database.
 */
public class AssetBundlesDatabaseImpl implements AssetBundlesDatabase {
    /**
     * Keys stored in the name column of the properties table; that column is UNIQUE, so each key
     * holds at most one value.
     */
    private final static String PROPERTIES_TABLE = "properties";
    private final static String APP_VERSION_NAME = "app_version";
    private final static String APP_BUILD_TAG_NAME = "build_tag";

    private final static String VERSIONS_TABLE = "versions";

    private final static String FIXUPS_TABLE = "fixups";

    /**
     * onCreate runs only when the database file does not exist yet, so a schema change has to
     * raise DATABASE_VERSION to reach existing installs.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        private final static int DATABASE_VERSION = 1;
        private final static String DATABASE_NAME = "aui_assetbundles.db";

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name is not UNIQUE here, so one bundle can have several rows, one per URL, as kept
            // by updateCache.
            final String createABVersions = "CREATE TABLE " + VERSIONS_TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "//
                    + "name TEXT, " // Asset bundle file name.
                    + "version INTEGER NOT NULL, " // Remote version.
                    + "url TEXT" // Remote path.
                    + ");";
            db.execSQL(createABVersions);

            // name is UNIQUE, so each bundle has at most one fixup.
            final String createABFixups = "CREATE TABLE " + FIXUPS_TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "//
                    + "name TEXT UNIQUE, " // Asset bundle file name.
                    + "url TEXT, " // Remote path.
                    + "path TEXT" // Local path to unpacked version.
                    + ");";
            db.execSQL(createABFixups);

            final String createProperties = "CREATE TABLE " + PROPERTIES_TABLE + " ("
                    + "name TEXT UNIQUE, " //
                    + "value TEXT" //
                    + ");";
            db.execSQL(createProperties);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final SQLiteDatabase db;

    private final Logger log;

    public AssetBundlesDatabaseImpl(Context context) {
        // Opening may create the file and run onCreate; this single connection serves every method
        // until close().
        db = new OpenHelper(context).getWritableDatabase();

        log = Logger.getLogger(getClass().getName());
    }

    public void dump() {
        // Output goes to FINEST, so it appears only when this logger is enabled at that level.
        log.finest("======= >> dump =======");
        dumpTable(PROPERTIES_TABLE);
        dumpTable(VERSIONS_TABLE);
        dumpTable(FIXUPS_TABLE);
        log.finest("======= << dump =======");
    }

    public String version() {
        // Yields the value of the first matching row, or null when the property was never set.
        Cursor c = db.query(PROPERTIES_TABLE, new String[] { "value" }, "name = ?",
                new String[] { APP_VERSION_NAME }, null, null, "1");
        String value;

        try {
            if (c.moveToNext()) {
                value = c.getString(0);
            } else {
                value = null;
            }

            log.finest(String.format("propertiesVersion() -> %s", value));
        } finally {
            c.close();
        }

        return value;
    }

    public String buildTag() {
        // Same lookup as version(), but for the build tag key.
        Cursor c = db.query(PROPERTIES_TABLE, new String[] { "value" }, "name = ?",
                new String[] { APP_BUILD_TAG_NAME }, null, null, "1");
        String value;

        try {
            if (c.moveToNext()) {
                value = c.getString(0);
            } else {
                value = null;
            }

            log.finest(String.format("propertiesBuildTag() -> %s", value));
        } finally {
            c.close();
        }

        return value;
    }

    public void setVersion(String version, String buildTag) {
        log.finest(String.format("setVersion(version=%s, tag=%s)", version, buildTag));

        // Both properties are written in one transaction so version and tag change together. If
        // either replaceOrThrow throws, setTransactionSuccessful is skipped and endTransaction
        // rolls both writes back.
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put("name", APP_VERSION_NAME);
            values.put("value", version);
            // REPLACE relies on the UNIQUE name column: an existing row for the key is removed and
            // the new one inserted, so repeated calls keep one row per key.
            db.replaceOrThrow(PROPERTIES_TABLE, null, values);

            values.clear();

            values.put("name", APP_BUILD_TAG_NAME);
            values.put("value", buildTag);
            db.replaceOrThrow(PROPERTIES_TABLE, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearVersions() {
        log.finest(String.format("clearVersions()"));
        // A null where clause deletes every row.
        db.delete(VERSIONS_TABLE, null, null);
    }

    public void clearFixups() {
        log.finest(String.format("clearFixups()"));
        db.delete(FIXUPS_TABLE, null, null);
    }

    public void addFixup(AssetBundleFixup fixup) {
        String name = fixup.name();
        String url = fixup.uri().toString();
        String path = fixup.path().toString();

        log.finest(String.format("addFixup(name=%s, url=%s, path=%s)", name, url, path));

        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("url", url);
        values.put("path", path);

        // Because name is UNIQUE, inserting a name that already exists fails. insert returns -1
        // instead of throwing, and the old row stays, so replacing a fixup needs deleteFixup
        // first.
        db.insert(FIXUPS_TABLE, null, values);
    }

    public AssetBundleFixup getFixup(String name) throws BadDatabaseDataException {
        AssetBundleFixup ret = null;

        log.finest(String.format("getFixup(%s)", name));

        // The limit of "1" caps the result at one row, which the UNIQUE name already guarantees.
        Cursor c = db.query(FIXUPS_TABLE, new String[] { "url", "path", }, "name = ?",
                new String[] { name }, null, null, null, "1");

        try {
            if (c.moveToNext()) {
                try {
                    // A stored url that no longer parses becomes a BadDatabaseDataException
                    // wrapping the URISyntaxException.
                    URI uri = new URI(c.getString(0));
                    File path = new File(c.getString(1));

                    ret = new AssetBundleFixup(name, uri, path);
                } catch (URISyntaxException ex) {
                    throw new BadDatabaseDataException(ex);
                }
            }

            if (ret != null) {
                log.finest(String.format("getFixup(%s) -> %s, %s", name, ret.uri(), ret.path()));
            } else {
                log.finest(String.format("getFixup(%s) -> null", name));
            }

            // finally closes the cursor on this return and also when the exception above is
            // thrown.
            return ret;
        } finally {
            c.close();
        }
    }

    public void deleteFixup(String name) {
        log.finest(String.format("deleteFixup(name=%s)", name));

        db.delete(FIXUPS_TABLE, "name = ?", new String[] { name });
    }

    public List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException {
        log.finest(String.format("getCache(name=%s)", name));

        // An unknown name yields an empty list, not null.
        List<CachedAssetBundle> ret = new ArrayList<CachedAssetBundle>();

        Cursor c = db.query(VERSIONS_TABLE, new String[] { "name", "version", "url", }, "name = ?",
                new String[] { name }, null, null, null);

        try {
            // Each row becomes one CachedAssetBundle. A single unparsable url aborts the whole
            // call, so no partial list is returned.
            while (c.moveToNext()) {
                URI uri;

                try {
                    uri = new URI(c.getString(2));
                    // Column indexes follow the projection order: 0 is name, 1 is version, 2 is
                    // url.
                    ret.add(new CachedAssetBundle(c.getString(0), uri, c.getInt(1)));
                } catch (URISyntaxException ex) {
                    throw new BadDatabaseDataException(ex);
                }
            }
        } finally {
            c.close();
        }

        return ret;
    }

    public void updateCache(CachedAssetBundle cache) {
        String name = cache.name();
        String url = cache.uri().toString();
        int version = cache.version();

        log.finest(String.format("updateCache(name=%s, url=%s, version=%d)", name, url, version));

        // Upsert keyed on name and url: if a row exists, only its version changes; otherwise a new
        // row is inserted. Example: name ui with url A and version 3 inserts a row; a later call
        // with version 4 and url A updates that row to 4; url B adds a second row for ui.
        Cursor c = db.query(VERSIONS_TABLE, new String[] { "id" }, "name = ? AND url = ?",
                new String[] { name, url }, null, null, null, "1");

        try {
            ContentValues values = new ContentValues();

            values.put("version", version);

            if (c.moveToNext()) {
                int id = c.getInt(0);
                db.update(VERSIONS_TABLE, values, "id = ?", new String[] { Integer.toString(id) });
            } else {
                // name and url are set only on insert; the update path leaves them as they are,
                // since they matched the lookup.
                values.put("name", name);
                values.put("url", url);

                db.insert(VERSIONS_TABLE, null, values);
            }
        } finally {
            c.close();
        }
    }

    public void close() {
        log.finest("close");
        // After this the shared connection is closed, and later calls on this object throw from
        // SQLite.
        db.close();
    }

    private void dumpTable(String name) {
        log.finest("-------");
        log.finest(String.format("table: %s", name));

        // A null projection selects all columns, so the dump follows whatever schema the table
        // has.
        Cursor c = db.query(name, null, null, null, null, null, null);

        try {
            String[] columns = c.getColumnNames();
            int columnCount = columns.length;

            while (c.moveToNext()) {
                log.finest("---");

                for (int i = 0; i < columnCount; i++) {
                    // Each column is read as text, and SQL NULL values appear as null.
                    log.finest(String.format("%s=%s", columns[i], c.getString(i)));
                }
            }
        } finally {
            c.close();
        }
    }
}
