package com.dratara.weather.timestamp.camera.settings;

/**
 * The camera and photo settings (Preferences.settings, also known as Preferences.photoOptions).
 * Every value is a String holding a number or a camera mode name.
 */
public class CameraSettings {
    // 0 back, 1 front
    public String cameraFace;
    // of the camera in use
    public String flashMode;
    public String sceneMode;
    // index between the camera's min and max
    public String exposureCompensation;
    public String whiteBalance;
    public String iso;
    public String colorEffect;
    public String focusMode;
    public String antibanding;
    /**
     * Stored apart from pictureHeight. The settings panel shows and sets both as "WxH".
     */
    public String pictureWidth;
    public String pictureHeight;
    /**
     * Loaded and saved per camera face. The settings panel does not edit it.
     */
    public String previewWidth;
    public String previewHeight;
    // 0 low, 1 middle, 2 high; jpegQuality always equals it
    public String pictureQuality;
    /**
     * Copied from pictureQuality when the common settings load.
     */
    public String jpegQuality;
    // GPS use: 0 off, 1 fine, 2 coarse
    public String exifMode;
    // 0 original and stamped photo, 1 stamped only, 2 original only
    public String splitMode;
    // 1 while the front camera is chosen
    public String mirrorFlag;
    // 0 built-in viewer, 1 external viewer, 2 external editor, 3 ask
    public String viewerMode;
    // 0 off, 1 on
    public String soundEnabled;
    // the map on the stamp: type index of map_type_array, zoom level 11..19, size 0 small,
    // 1 middle, 2 large
    public String mapType;
    public String mapZoom;
    public String mapSize;
    // used zoom: 0 1X, 1 4X
    public String usedZoom;
    // 0 off, 1 on
    public String warningEnabled;
}
