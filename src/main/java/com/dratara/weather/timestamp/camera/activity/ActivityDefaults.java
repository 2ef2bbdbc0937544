package com.dratara.weather.timestamp.camera.activity;

// Image format sets for the latest photo and the viewer; any other value means JPEG only.
public class ActivityDefaults {
    /**
     * The value AppConstants.imageFormats uses.
     */
    public static final int FORMATS_ALL = 0;
    /**
     * PNG alongside JPEG.
     */
    public static final int FORMATS_JPEG_PNG = 1;
}
