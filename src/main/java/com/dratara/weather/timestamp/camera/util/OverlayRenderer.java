package com.dratara.weather.timestamp.camera.util;

import android.graphics.Bitmap;
import android.graphics.Paint;

// The paints the stamp starts from, and the signature image it can carry as its logo.
public class OverlayRenderer {
    /**
     * StampRenderer copies textPaint and backgroundPaint before changing them, so these stay as
     * set.
     */
    public Paint textPaint;
    public Paint backgroundPaint;
    public OverlayStyle style;
    // the saved signature, loaded with the stamp settings; null when there is none
    public Bitmap logo;
}
