package com.ads.control.utils;

import android.util.Log;

/**
 * The ad-control library's logging; silent unless DEBUG is set.
 */
public class LogUtil {
    /**
     * Public and mutable so logging can be switched at run time; every call reads it.
     */
    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }
}
