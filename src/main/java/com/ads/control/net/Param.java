package com.ads.control.net;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What an update request tells the ad-control server: the app, its version, the Android version
 * and the language.
 */
public class Param {
    /**
     * LinkedHashMap keeps the order pkg, ver, sdk, lang in the request body.
     */
    final Map<String, String> fields = new LinkedHashMap<>();

    public Param(Context context) {
        // Sent blank if the package lookup fails; a null versionName becomes the text "null"
        // through String.valueOf.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        fields.put("pkg", context.getPackageName());
        fields.put("ver", String.valueOf(version));
        fields.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        // For example "en_US".
        fields.put("lang", Locale.getDefault().toString());
    }
}
