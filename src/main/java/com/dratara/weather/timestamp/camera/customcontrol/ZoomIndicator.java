package com.dratara.weather.timestamp.camera.customcontrol;

import android.content.Context;
import android.view.View;

// Shows the zoom ratio while the user pinches; drawn with the focus view's paints (next issue).
public class ZoomIndicator extends View {
    public float zoomValue = 1.0f;

    public ZoomIndicator(Context context) {
        super(context);
    }
}
