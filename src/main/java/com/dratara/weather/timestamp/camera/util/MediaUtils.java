package com.dratara.weather.timestamp.camera.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class MediaUtils {
    // Fills out with the most recently modified image of the media store, if there is one.
    public static void queryExifData(Context context, ExifData out) {
        // Newest first, so the first row is the most recently modified image.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_MODIFIED},
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor leaves out unchanged, including found.
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                // Column indices follow the projection order: _ID, DATA, DATE_MODIFIED.
                out.id = cursor.getLong(0);
                out.path = cursor.getString(1);
                out.dateModified = cursor.getLong(2);
                out.found = true;
            }
        } finally {
            cursor.close();
        }
    }

    // The media store bucket of the image at path, or null when the media store does not know it.
    public static String findBucketId(Context context, String path) {
        // Matches the DATA column exactly; if several rows share the path, the first one wins.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
