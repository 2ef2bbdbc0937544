package com.dratara.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Locale;

// Shows the zoom ratio while the user pinches: the ratio in a ring at the preview's centre, drawn
// with the focus view's paints.
public class ZoomIndicator extends View {
    public float zoomValue = 1.0f;
    final FocusView focusView;

    public ZoomIndicator(Context context, FocusView focusView) {
        super(context);
        this.focusView = focusView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = String.format(Locale.US, "x%.1f", zoomValue);
        float width = focusView.textPaint.measureText(text);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawCircle(x, y, width, focusView.ringPaint);
        canvas.drawText(text, x - width / 2, y + focusView.textPaint.getTextSize() / 3, focusView.textPaint);
    }
}
