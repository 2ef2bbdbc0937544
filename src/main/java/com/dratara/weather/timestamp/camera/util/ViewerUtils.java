package com.dratara.weather.timestamp.camera.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ViewerUtils {
    // thumbnails of the photo viewer's gallery, by file path
    public static final Map<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();

    public static void clearCache() {
        thumbnailCache.clear();
    }
}
