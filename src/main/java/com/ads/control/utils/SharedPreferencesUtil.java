package com.ads.control.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The downloaded config (still encrypted, as the server sent it) and the time of the last
 * successful update.
 */
public class SharedPreferencesUtil {
    private static final String NAME = "ad_control";
    private static final String CFG = "cfg";
    private static final String LAST_UPDATE_TIME = "last_update_time";

    private static SharedPreferences prefs(Context context) {
        // Both keys live in this one private file.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Null while no config was downloaded. */
    public static String getCfg(Context context) {
        return prefs(context).getString(CFG, null);
    }

    public static void putCfg(Context context, String cfg) {
        // commit writes to disk before returning and blocks the calling thread until then.
        prefs(context).edit().putString(CFG, cfg).commit();
    }

    /** 0 while no update succeeded. */
    public static long getLastUpdateTime(Context context) {
        return prefs(context).getLong(LAST_UPDATE_TIME, 0);
    }

    public static void putLastUpdateTime(Context context, long time) {
        // commit again, so the time is on disk before the caller goes on.
        prefs(context).edit().putLong(LAST_UPDATE_TIME, time).commit();
    }
}
