package com.dratara.weather.timestamp.camera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    // Safe from any thread: the toast is shown on the main thread.
    public static void showToast(final Context context, final String text) {
        // On the main thread the toast shows at once; from other threads it is posted and shows
        // after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }
    }
}
