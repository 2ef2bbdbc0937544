package com.dratara.weather.timestamp.camera.customcontrol;

import android.graphics.Paint;
import android.widget.ImageView;

import com.dratara.weather.timestamp.camera.activity.MainActivity;

// The focus rectangle and the zoom indicator over the preview. Only the members the camera screen
// calls exist yet; the views come with the focus issue.
public class FocusView {
    MainActivity activity;
    public ImageView focusImage;
    public ZoomIndicator zoomIndicator;
    public Paint ringPaint;
    public Paint textPaint;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void moveTo(int x, int y) {
    }

    public void resetFocus() {
    }

    public void refreshFocus() {
    }
}
