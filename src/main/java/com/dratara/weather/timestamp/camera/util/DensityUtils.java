/*
 * Converts density-independent pixels to whole pixels; e.g. 10 dp at density 1.5 rounds to 15.
 */
package com.dratara.weather.timestamp.camera.util;

import android.content.Context;

public class DensityUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
