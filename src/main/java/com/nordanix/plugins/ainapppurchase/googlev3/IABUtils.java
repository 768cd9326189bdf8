/*
 * Reads RESPONSE_CODE from a Bundle or from an Intent's extras, turns a code into "code:text", and
 * reads strings or ints from purchase JSON with defaults.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answers of the Play Store's billing service (API version 3).
 */
public class IABUtils {
    private static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item Not Owned"};

    public static long getResponseCodeFromBundle(Bundle b) {
        return getResponseCode(b.get("RESPONSE_CODE"));
    }

    public static int getResponseCodeFromIntent(Intent i) {
        // An intent without extras counts as 0 (OK); the long result is cast to int.
        return (int) getResponseCode(i.getExtras() != null ? i.getExtras().get("RESPONSE_CODE") : null);
    }

    // A missing code means OK; the service answers an Integer, some versions a Long.
    private static long getResponseCode(Object o) {
        if (o == null) {
            return 0L;
        }
        // Any other type, such as a String, falls through to the exception below.
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        throw new IllegalArgumentException("Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
    }

    public static String getResponseDesc(long code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            // For example, 7 gives "7:Item Already Owned", while -1 or 12 give "-1:Unknown" and
            // "12:Unknown".
            return code + ":" + RESPONSE_DESCRIPTIONS[(int) code];
        }
        return code + ":Unknown";
    }

    public static String getValueFromJSON(String key, String json) {
        try {
            // Both malformed JSON and a missing key return null.
            return getString(new JSONObject(json), key, null);
        }
        catch (JSONException ex) {
            return null;
        }
    }

    public static String getString(JSONObject jo, String key, String defaultValue) {
        // The has check makes a missing key return defaultValue.
        return jo.has(key) ? jo.optString(key, defaultValue) : defaultValue;
    }

    public static int getInt(JSONObject jo, String key, int defaultValue) {
        // optInt also returns defaultValue when the value cannot be read as a number; a numeric
        // string such as "5" gives 5.
        return jo.optInt(key, defaultValue);
    }
}
