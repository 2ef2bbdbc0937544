/*
 * Decodes the photo at the "photo_path" extra at a reduced size, turns it upright from its EXIF
 * orientation and shows it. Save and Discard both end with RESULT_OK and differ only in the
 * "bPhotoSaved" extra.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.util.ViewerUtils;

import java.io.IOException;

/**
 * Shows the photo taken for another app ("photo_path") with Save and Discard, and returns
 * RESULT_OK with "bPhotoSaved" true or false.
 */
public class ImageSaveActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_save);
        String path = getIntent().getStringExtra("photo_path");
        ((ImageView) findViewById(R.id.iv_save_photo)).setImageBitmap(loadPhoto(path));
        findViewById(R.id.btn_save_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(true);
            }
        });
        findViewById(R.id.btn_discard_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(false);
            }
        });
    }

    void finishWith(boolean saved) {
        // Back skips this and leaves the default RESULT_CANCELED with no data.
        setResult(RESULT_OK, new Intent().putExtra("bPhotoSaved", saved));
        finish();
    }

    // The photo at about screen size, turned as its EXIF orientation says.
    Bitmap loadPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight, and no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The longer screen side, which is compared with the photo's longer side.
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving would still cover the screen; a 4000 px
        // photo on a 1920 px screen gets 2 and decodes at 2000 px.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        // An unreadable file gives null, which leaves the image view empty.
        if (photo == null) {
            return null;
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // A missing or unreadable EXIF block counts as upright.
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // Only the three plain rotations map to an angle; mirrored and other orientations give 0.
        return ViewerUtils.rotate(photo, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
    }
}
