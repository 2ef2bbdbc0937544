package com.dratara.weather.timestamp.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.LruCache;

public class ViewerUtils {
    // thumbnails of the photo viewer's gallery, by file path; at most an eighth of the heap
    public static final LruCache<String, Bitmap> thumbnailCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String path, Bitmap bitmap) {
                    // Counted in bytes, to match the byte budget given to the cache.
                    return bitmap.getByteCount();
                }
            };

    public static void clearCache() {
        thumbnailCache.evictAll();
    }

    // The bitmap turned clockwise by degrees (the media store's orientation); a bitmap that had to
    // be copied for it is recycled.
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same bitmap when the matrix changes nothing (e.g. 0
        // degrees), and that one must not be recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    // The photo at path, upright, its short side at least size pixels (as far as halving allows);
    // cached. Null when the file cannot be decoded.
    public static Bitmap getThumbnail(String path, int orientation, int size) {
        // Cached by path only, so later calls with another orientation or size get the first
        // result.
        Bitmap thumbnail = thumbnailCache.get(path);
        if (thumbnail == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass reads only the dimensions, into outWidth and outHeight.
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles while half the sample still keeps the short side at or above size: 4000x3000
            // with size 500 gives 4, so the short side is 750.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null) {
                // A failed decode is not cached, so it is tried again next time.
                return null;
            }
            thumbnail = rotate(decoded, orientation);
            thumbnailCache.put(path, thumbnail);
        }
        return thumbnail;
    }
}
