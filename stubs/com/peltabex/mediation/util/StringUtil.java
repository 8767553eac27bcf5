// Stand-in of the mediation SDK's string helpers (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.util;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(Iterable<?> items, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) sb.append(sb.length() == 0 ? "" : delimiter).append(item);
        return sb.toString();
    }

    public static String join(Object[] items, String delimiter) {
        return join(java.util.Arrays.asList(items), delimiter);
    }
}
