package com.dratara.weather.timestamp.camera.preview;

// One category of the camera settings panel: its option type code (see CameraPreview) and colour.
public class OptionItem {
    /**
     * Indexes settings_categories and selects the case in RightPanelToggle's switches.
     */
    public int type;
    public int color;
}
