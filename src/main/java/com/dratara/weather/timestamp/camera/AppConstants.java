package com.dratara.weather.timestamp.camera;

import com.dratara.weather.timestamp.camera.activity.ActivityDefaults;
import com.dratara.weather.timestamp.camera.common.ResourceConstants;
import com.dratara.weather.timestamp.camera.config.DefaultValues;

// Build-time configuration of this build.
public class AppConstants {
    // the store / ad-network flavour
    public static final int defaultTextColor = DefaultValues.GOOGLE_ADMOB;
    /**
     * Must be one of the ResourceConstants editions; STANDARD is the only one defined.
     */
    public static final int edition = ResourceConstants.STANDARD;
    // the image formats shown as the latest photo and in the viewer
    public static final int imageFormats = ActivityDefaults.FORMATS_ALL;
}
