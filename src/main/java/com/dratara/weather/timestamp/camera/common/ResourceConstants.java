package com.dratara.weather.timestamp.camera.common;

// Editions a build can be made as.
public class ResourceConstants {
    /**
     * The edition AppConstants.edition selects; no other is defined.
     */
    public static final int STANDARD = 0;
}
