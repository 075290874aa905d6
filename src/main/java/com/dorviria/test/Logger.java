/*
 * Gates debug logging and elapsed-time marks behind one static switch that starts off, so every
 * call is a no-op until setEnable(true). The log calls join their arguments into one
 * space-separated message under a fixed tag. Each mark stores a start time per tag in a shared
 * map, and the matching check reports the milliseconds since that mark.
 */
package com.dorviria.test;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger for debug.
 */
public class Logger {
    private static String TAG_DEFAULT = "[XENGINE]";
    private static boolean enable = false;

    public static void setEnable(boolean en) {
        enable = en;
    }

    /**
     * Logs at error level, the same as e.
     */
    public static void p(Object... params) {
        if (enable) {
            Log.e(TAG_DEFAULT, appendStr(params));
        }
    }

    public static void d(Object... params) {
        if (enable) {
            Log.d(TAG_DEFAULT, appendStr(params));
        }
    }

    public static void e(Object... params) {
        if (enable) {
            Log.e(TAG_DEFAULT, appendStr(params));
        }
    }

    public static void printStakeTrace(Throwable e) {
        if (enable && e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument is followed by a space, so ("a", null, 3) gives "a null 3 ", and a null array
     * itself gives "null ".
     */
    private static String appendStr(Object... params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "null ";
        for (Object param : params) {
            sb.append(param == null ? "null" : param.toString()).append(" ");
        }
        return sb.toString();
    }

    /**
     * Created lazily by the first enabled mark; marking a tag again overwrites its earlier time.
     */
    private static volatile Map<String, Long> sPointMap;

    public static void mark(String tag) {
        if (enable) {
            if (sPointMap == null) {
                sPointMap = new HashMap<String, Long>();
            }
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("mark should not be null");
            }
            sPointMap.put(tag, System.currentTimeMillis());
        }
    }

    public static long check(final String tag) {
        if (enable) {
            if (sPointMap == null) {
                throw new IllegalArgumentException("please mark point first");
            }
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("mark should not be null");
            }
            Long item = sPointMap.get(tag);
            // A tag that was never marked subtracts 0, so the result is the raw current time in
            // milliseconds.
            long mm = System.currentTimeMillis() - (item == null ? 0 : item);
            e("time consume with mark_" + tag + "===> " + mm + " mm");
            return mm;
        }else {
            return 0;
        }
    }
}
