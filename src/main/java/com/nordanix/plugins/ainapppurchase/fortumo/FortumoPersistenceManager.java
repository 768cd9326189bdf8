/*
 * Keeps a list of pending purchase statuses in private shared preferences, as a JSON string stored
 * beside a salted SHA hex digest of that string. insert and delete rebuild the whole list from
 * select, change it and pass it to save, which writes the JSON, digest and format version in one
 * commit. select parses the JSON only when the stored digest matches a fresh one. Otherwise it
 * wipes both entries and returns an empty list.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Handles persistence of pending purchase transactions.
 */
class FortumoPersistenceManager {
    private static final int FORMAT_VERSION = 1;
    private static final String FORMAT_VERSION_KEY = "FORMAT_VERSION";
    private static final String PENDING_TRANSACTIONS_KEY = "PENDING_TRANSACTIONS";
    private static final String PENDING_TRANSACTIONS_DIGEST_KEY = "PENDING_TRANSACTIONS_DIGEST";

    private final SharedPreferences _preferences;
    /**
     * Static because getInstance builds a new manager on every call, so all instances must share
     * one lock to keep their read-modify-write sequences apart.
     */
    private static final Object _guard = new Object();
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());

    private FortumoPersistenceManager(final Context context) {
        _preferences = context.getSharedPreferences("AInAppPurchase.Fortumo", Context.MODE_PRIVATE);
    }

    public static FortumoPersistenceManager getInstance(final Context context) {
        return new FortumoPersistenceManager(context);
    }

    /**
     * Call to perform cleanup.
     */
    public void destroy() {
    }

    /**
     * Inserts a pending purchase transaction. 
     */
    public void insert(final PurchaseStatus purchaseStatus) {
        // select locks _guard again while it is already held; Java monitors are reentrant, so this
        // does not block, and the read, append and write stay atomic.
        synchronized (_guard) {
            List<PurchaseStatus> purchaseStatuses  = new ArrayList<PurchaseStatus>();
            for (PurchaseStatus status: select()) {
                purchaseStatuses.add(status);
            }
            purchaseStatuses.add(purchaseStatus);
            save(purchaseStatuses);
        }
    }

    /**
     * Returns all pending purchase transactions. 
     */
    public Iterable<PurchaseStatus> select() {
        synchronized (_guard) {
            // A missing list reads as an empty string and a missing digest as an empty string, but
            // the computed digest is never empty, so first use takes the clearing path and yields
            // an empty list.
            String json = _preferences.getString(PENDING_TRANSACTIONS_KEY, "");
            String digest = _preferences.getString(PENDING_TRANSACTIONS_DIGEST_KEY, "");
            String computedDigest = digest(json);
            try {
                if (computedDigest.equalsIgnoreCase(digest)) {
                    Gson gson = createGson();
                    Type collectionType = new TypeToken<Collection<PurchaseStatus>>(){}.getType();
                    Collection<PurchaseStatus> purchaseStatuses = gson.<Collection<PurchaseStatus>>
                    fromJson(json, collectionType);
                    for (PurchaseStatus purchaseStatus: purchaseStatuses) {
                        // Sets the origin on every loaded status, whatever it was when saved.
                        purchaseStatus.setResponseOrigin(ResponseOrigin.SERVER_NOTIFICATION);
                    }
                    return purchaseStatuses;
                }
            } catch (JsonSyntaxException e) {
                _log.error(String.format("Failed to parse JSON: '%s'", json), e);
            }
            // Reached on a digest mismatch or unparsable JSON; removing both entries makes later
            // calls start from an empty list, and commit throws if the write fails.
            SharedPreferences.Editor editor = _preferences.edit();
            editor.remove(PENDING_TRANSACTIONS_KEY);
            editor.remove(PENDING_TRANSACTIONS_DIGEST_KEY);
            commit(editor);
            return new ArrayList<PurchaseStatus>();
        }
    }

    /**
     * Removes the pending purchase transaction with the given token.
     */
    public void delete(final String token) {
        synchronized (_guard) {
            List<PurchaseStatus> purchaseStatuses  = new ArrayList<PurchaseStatus>();
            for (PurchaseStatus purchaseStatus: select()) {
                // Objects.equal treats two nulls as equal; every status with a matching token is
                // dropped, not just the first.
                if (!Objects.equal(purchaseStatus.getToken(), token)) {
                    purchaseStatuses.add(purchaseStatus);
                }
            }
            save(purchaseStatuses);
        }
    }

    // Implementation helpers

    private Gson createGson() {
        // Only @Expose fields are read or written, and setVersion(1) skips fields whose @Since is
        // above 1.
        return new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .setVersion(1)
        .create();
    }

    private void save(final Iterable<PurchaseStatus> purchaseStatuses) {
        Gson gson = createGson();
        Type collectionType = new TypeToken<Collection<PurchaseStatus>>(){}.getType();
        String json = gson.toJson(purchaseStatuses, collectionType);
        String digest = digest(json);
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(PENDING_TRANSACTIONS_KEY, json);
        editor.putString(PENDING_TRANSACTIONS_DIGEST_KEY, digest);
        editor.putInt(FORMAT_VERSION_KEY, FORMAT_VERSION);
        commit(editor);
    }

    private static String digest(final String message) {
        // The salt is prepended before hashing, so the digest changes when either the salt or the
        // JSON changes.
        String salt = Strings.nullToEmpty(Secure.ANDROID_ID);
        String saltedMessage = salt + message;
        byte[] messageBytes;
        try {
            messageBytes = saltedMessage.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException("No UTF-8", e);
        }
        MessageDigest sha;
        try {
            // "SHA" gives SHA-1: 20 bytes, which become a 40-character lowercase hex string.
            sha = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException("No SHA digest", e);
        }
        byte[] digestBytes = sha.digest(messageBytes);
        String digest = "";
        for (byte b: digestBytes) {
            // Each byte becomes two hex digits, even when negative: -1 gives "ff" and 10 gives
            // "0a".
            digest += String.format("%02x", b);
        }
        return digest;
    }

    private static void commit(SharedPreferences.Editor editor) {
        // A false result means nothing was written, so throwing stops callers from assuming the
        // list was saved.
        if (!editor.commit()) {
            throw new RuntimeException("Failed to commit");
        }
    }
}
