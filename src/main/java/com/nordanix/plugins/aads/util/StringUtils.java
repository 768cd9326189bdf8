/*
 * Turns optional configuration strings into a long, a list or a map; null input gives the default,
 * an empty list or an empty map, while malformed numbers or map entries throw.
 */
package com.nordanix.plugins.aads.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * String utility methods.
 */
public class StringUtils {

    public static long parseLong(String s, long def) {
        long ret = def;
        if (s != null) {
            String trimmed = s.trim();
            if (trimmed.length() > 0) {
                // Surrounding whitespace is trimmed first, so " 42 " yields 42; null or blank
                // input returns def, and non-numeric text throws NumberFormatException.
                ret = Long.parseLong(trimmed);
            }
        }

        return ret;
    }

    public static List<String> parseList(String s) {
        return parseList(s, "\\|");
    }

    public static List<String> parseList(String s, String separator) {
        List<String> ret = new ArrayList<>();
        if (s != null) {
            // The separator is a regular expression, hence the escaped pipe in the default; blank
            // input still yields one empty entry, because splitting an empty string returns a
            // single empty element.
            String[] entries = s.trim().split(separator);
            for (String e : entries) {
                ret.add(e);
            }
        }
        return ret;
    }

    public static Map<String, String> parseMap(String s) {
        Map<String, String> ret = new HashMap<>();

        if (s != null && s.trim().length() > 0) {
            String[] pairs = s.trim().split("~~");
            for (String pair : pairs) {
                // "a;1~~b;2" gives {a=1, b=2}; an entry such as "a;1;2" or "a" throws, and a
                // repeated key keeps its last value.
                String[] kv = pair.split(";");
                if (kv.length != 2) {
                    throw new RuntimeException(String.format("Failed to parse entry %s", pair));
                }
                ret.put(kv[0], kv[1]);
            }
        }

        return ret;
    }
}
