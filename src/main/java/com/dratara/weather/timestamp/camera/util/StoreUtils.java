package com.dratara.weather.timestamp.camera.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class StoreUtils {
    // Whether the Play Store app is on the device (store links then open it, not the web page).
    public static boolean isPlayStoreBuild(Context context) {
        return isInstalled(context, "com.android.vending");
    }

    // Whether the viewer app the camera screen recommends is installed already (no need to ask).
    public static boolean isRecommendedAppInstalled(Context context) {
        return isInstalled(context, "com.samplestudio.photopoi");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
