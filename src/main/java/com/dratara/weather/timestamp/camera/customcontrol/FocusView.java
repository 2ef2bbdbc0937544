package com.dratara.weather.timestamp.camera.customcontrol;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.util.DensityUtils;

// The focus rectangle and the zoom indicator, on a layer that lies over the preview with its size,
// so both take the preview's touch coordinates.
public class FocusView {
    MainActivity activity;
    public ImageView focusImage;
    public ZoomIndicator zoomIndicator;
    public Paint ringPaint;
    public Paint textPaint;
    FrameLayout layer;
    int markerSize;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    // Centres the focus rectangle (the preview view is surfaceHeight wide and surfaceWidth tall).
    public void moveTo(int x, int y) {
        focusImage.setTranslationX(x - markerSize / 2);
        focusImage.setTranslationY(y - markerSize / 2);
    }

    // The marker back at the preview's centre, white; the layer is made over the preview once.
    public void resetFocus() {
        if (layer == null) {
            markerSize = DensityUtils.dpToPx(activity, 64);
            layer = new FrameLayout(activity);
            focusImage = new ImageView(activity);
            layer.addView(focusImage, new FrameLayout.LayoutParams(markerSize, markerSize, Gravity.LEFT | Gravity.TOP));
            zoomIndicator = new ZoomIndicator(activity, this);
            layer.addView(zoomIndicator);
            // just above the preview, under the bars and panels
            activity.layoutMain.addView(layer, 1, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        }
        focusImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.focus_rect_white));
        focusImage.setVisibility(View.VISIBLE);
        zoomIndicator.setVisibility(View.INVISIBLE);
        moveTo(activity.cameraController.surfaceHeight / 2, activity.cameraController.surfaceWidth / 2);
    }

    // The layer takes the preview's new size.
    public void refreshFocus() {
        ViewGroup.LayoutParams lp = layer.getLayoutParams();
        lp.width = activity.cameraController.surfaceHeight;
        lp.height = activity.cameraController.surfaceWidth;
        layer.setLayoutParams(lp);
    }
}
