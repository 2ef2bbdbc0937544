/*
 * Checks UriBitmapDecoder on a 2000 x 1500 JPEG written to the cache folder. Its sample-size rule
 * gives 4 for two bytes a pixel against a 1 MB budget, and decoding reads the file at that size in
 * RGB_565, through both a file Uri and a FileProvider content Uri. Native graphics mode makes the
 * JPEG really compress and decode, so the sizes checked are those of real pixels.
 */
package com.davemorrissey.labs.subscaleview.decoder;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UriBitmapDecoderTest {
    @Test
    public void largeFileJpegIsDecodedAtTheRuleSampleSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
        Bitmap big = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        UriBitmapDecoder decoder = new UriBitmapDecoder();
        // 2000 x 1500 x 2 = 6,000,000 lies between 4 and 16 times 1024 * 1024 (the test JVM has
        // well over 127 MB of heap), so the rule gives 4.
        assertEquals(4, decoder.calculateSampleSize(2, 1024 * 1024, 2000, 1500));
        // Sample size 4 divides each side: 2000 / 4 = 500 and 1500 / 4 = 375.
        Bitmap bitmap = decoder.decode(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        assertEquals(500, bitmap.getWidth());
        assertEquals(375, bitmap.getHeight());
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());

        // a content Uri of the same file is measured and sampled the same way
        Uri content = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.dratara.weather.timestamp.camera.provider", file);
        // The content Uri comes from FileProvider under the app's provider authority, and decoding
        // it also yields width 500.
        assertEquals(500, decoder.decode(RuntimeEnvironment.getApplication(), content).getWidth());
    }
}
