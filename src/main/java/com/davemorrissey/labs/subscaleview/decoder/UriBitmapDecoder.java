/*
 * Decodes the image behind a Uri into a Bitmap in two passes. The first pass reads only the image
 * bounds. A power-of-two inSampleSize is then picked from the pixel count and the heap limit. The
 * second pass decodes the pixels from an app or other-package resource, an asset, a file path or
 * the content resolver.
 */
package com.davemorrissey.labs.subscaleview.decoder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An {@link ImageDecoder} implementation that uses Android's {@link android.graphics.BitmapFactory} to decode
 * standard bitmaps from Uris.
 */
public class UriBitmapDecoder implements ImageDecoder {


    // Picks a power-of-two sample size from how far width * height * sampleSize exceeds MAX
    public int calculateSampleSize(int sampleSize, int MAX, int width, int height) {
        // Example with sampleSize 2 and MAX 1,048,576 on a 4000×3000 image: 24,000,000 exceeds 16
        // × MAX (16,777,216) but not 64 × MAX (67,108,864), so 8 is returned. Each threshold is
        // four times the previous one because doubling the sample size quarters the decoded pixel
        // count.
        long realSize = (width*height *sampleSize);
        if(realSize <= MAX*1){
            return 1;
        }else if(realSize <=MAX*4){
            return 2;
        }else if(realSize <=MAX*16){
            return 4;
        }else if(realSize <=MAX*64){
            return 8;
        }else if(realSize <=MAX*256){
            return 16;
        }
        // Images larger than 256 × MAX are always sampled at 32.
        return 32;
    }



    @Override
    public Bitmap decode(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException {
        String s = uri.toString();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        if (s.startsWith("file://") && !s.startsWith("file:///android_asset/")) {
            BitmapFactory.decodeFile(s.substring(("file://").length()), options);
        } else {
            // Resource, asset and content Uris are measured from a stream of the same image.
            InputStream probe = s.startsWith("file:///android_asset/")
                    ? context.getAssets().open(s.substring(("file:///android_asset/").length()))
                    : context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(probe, null, options);
            probe.close();
        }

       long mMemSize =  Runtime.getRuntime().maxMemory();
        // Heaps of at least 63 MB get a 1 MB budget; every smaller heap gets 512 KB.
        if (mMemSize>= 127*1024*1024) {
            options.inSampleSize = calculateSampleSize(2, 1024 * 1024, options.outWidth, options.outHeight);
        } else if (mMemSize >= 63*1024*1024) {
            options.inSampleSize = calculateSampleSize(2, 1024 * 1024, options.outWidth, options.outHeight);
        } else if (mMemSize >= 31*1024*1024) {
            options.inSampleSize = calculateSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        } else if (mMemSize >= 15*1024*1024) {
            options.inSampleSize = calculateSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        } else if (mMemSize >= 7*1024*1024) {
            options.inSampleSize = calculateSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        } else {
            options.inSampleSize = calculateSampleSize(2, 512 * 1024, options.outWidth, options.outHeight);
        }
        // Cleared so that the second pass actually allocates and returns the bitmap.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;

        String uriString = uri.toString();
        if (uriString.startsWith("android.resource://")) {
            Resources res;
            String packageName = uri.getAuthority();
            if (context.getPackageName().equals(packageName)) {
                res = context.getResources();
            } else {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException when the Uri's authority names a package that is
                // not installed.
                res = pm.getResourcesForApplication(packageName);
            }

            int id = 0;
            List<String> segments = uri.getPathSegments();
            int size = segments.size();
            if (size == 2 && segments.get(0).equals("drawable")) {
                String resName = segments.get(1);
                id = res.getIdentifier(resName, "drawable", packageName);
            } else if (size == 1 && TextUtils.isDigitsOnly(segments.get(0))) {
                try {
                    id = Integer.parseInt(segments.get(0));
                } catch (NumberFormatException ignored) {
                }
            }

            // When neither form matched, id is still 0 and the decode is attempted with it.
            bitmap = BitmapFactory.decodeResource(res, id, options);
        } else if (uriString.startsWith("file:///android_asset/")) {
            String assetName = uriString.substring(("file:///android_asset/").length());
            InputStream assetStream = context.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(assetStream, null, options);
            assetStream.close();
        } else if (uriString.startsWith("file://")) {
            bitmap = BitmapFactory.decodeFile(uriString.substring(("file://").length()), options);
        } else {
            InputStream inputStream = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                inputStream = contentResolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }


        // BitmapFactory returns null for data it cannot decode; this turns that into an exception
        // so callers never receive a null bitmap.
        if (bitmap == null) {
            throw new RuntimeException("Skia image region decoder returned null bitmap - image format may not be supported");
        }
        return bitmap;
    }
}
