/*
 * Holds the camera screen's settings as public fields that other classes read and change directly,
 * and moves them to and from several SharedPreferences files, one per group. The groups are the
 * launch counters and save folder, the camera settings, the stamp style, file naming, pin
 * position, the location snapshot and the editor time. Each load method fills its fields from a
 * file, using a default for any absent key, and each save method writes them back with commit.
 * Camera settings are kept per face under a "back_" or "front_" key prefix, plus one set shared by
 * both faces. Loading a face's set reads the open camera's parameters, so the camera must be open
 * first, and attachActivity must run before any load or save.
 */
package com.dratara.weather.timestamp.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.preview.CameraPreview;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;
import com.dratara.weather.timestamp.camera.util.StoreUtils;

import java.io.File;
import java.util.List;

/**
 * The camera screen's settings, loaded from and saved to SharedPreferences. The file-naming,
 * pin-position, location-snapshot and editor-time values use the files and keys of the screens
 * that share them (FileNamingActivity, EditPoiActivity, PhotoViewerActivity).
 */
public class Preferences {
    /**
     * These are the names of the preference files. The last four files are shared with other
     * screens, so their names and keys must match what those screens use.
     */
    static final String MAIN = "camera_main";
    static final String CAMERA = "camera_settings";
    static final String STAMP = "stamp_settings";
    static final String NAMING = "JK.Fantasy_forSaveFilenameFormat.ini";
    static final String POI_EDIT = "JK.Fantasy_GMC_EP_V1.2.2.ini";
    static final String POI_MAP = "JK.Fantasy_PoiMap_V1.2.2.ini";
    static final String EDITOR = "JK.Fantasy_ForPhotoExEditor.ini";
    // the signature image in the app's files; the stamp's logo
    public static final String SIGNATURE_FILE = "signature.png";

    /**
     * Every preference file is opened through this activity, which also provides cameraController
     * and overlayRenderer.
     */
    MainActivity activity;
    public final CameraSettings settings = new CameraSettings();
    /**
     * This is the same object as settings, not a copy, so a change made through either name is
     * seen through both.
     */
    public final CameraSettings photoOptions = settings;

    /**
     * Either a folder path or one of the two markers that FolderManager.getSaveFolder resolves.
     */
    public String saveFolderPath = "default_new";
    public boolean dontShowRecommended;
    /**
     * The launch count: loadPreferenceValues adds one to the stored value and flushSettings writes
     * it back.
     */
    public int tickCounter;
    public int adShownCount;
    public int rateShownCount;
    public int shotCount;
    public int totalShotCount;
    // seconds
    public long lastEditTime;

    // pin position: POI (live location) or the cross position and its address lines
    public boolean locationEnabled = true;
    /**
     * The cross position saved by EditPoiActivity; resetCustomPoi uses a fixed default when it is
     * unset.
     */
    public double lastLatitude;
    public double lastLongitude;
    public String addressFallback;
    // address line 2 (city)
    public String cityFallback;
    // address line 3 (state)
    public String adminAreaFallback;
    public String countryFallback;

    // last location snapshot
    public boolean hasAddress;
    /**
     * Written to storage by saveLocationFields; no method of this class reads them back from
     * storage.
     */
    public double latitude;
    public double longitude;
    public String language;
    public String countryName;
    public String adminArea;
    public String cityName;
    public String addressLine;

    // file naming
    public String orderSlot0, orderSlot1, orderSlot2, orderSlot3, orderSlot4, orderSlot5, orderSlot6;
    public boolean custom1Enabled, custom2Enabled, custom3Enabled, cumulativeEnabled, datetimeEnabled;
    public boolean addressEnabled, latlngEnabled, weekEnabled, hour24Enabled;
    public boolean addressLine1Enabled, addressLine2Enabled, addressLine3Enabled, addressLine4Enabled;
    public boolean latlngDecimalEnabled, latlngDmsEnabled;
    public String custom1Text, custom2Text, custom3Text, cumulativeValue;

    // stamp (see StampSettings)
    public int stampFontSize, stampFontColor, stampBgColor, stampBgAlpha, stampMode;
    public boolean stampShadowEnabled;
    public int stampShadowColor, stampShadowRadius, stampOutlineWidth, stampOutlineColor;
    public int stampTextAlign, stampLineSpacing;
    public int stampPaddingLeft, stampPaddingTop, stampPaddingRight, stampPaddingBottom;
    public int stampMaxWidth, stampMaxHeight;
    public boolean stampBold, stampItalic, stampUnderline, stampStrike;
    public int stampTypeface;
    public boolean stampLogoEnabled;
    public int stampLogoSize, stampLogoPosition;
    public boolean stampIconEnabled;
    public int stampIconSize, stampIconPosition, stampAlignMode;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the named file in private mode, asking the activity on every call rather than caching
     * it.
     */
    private SharedPreferences sp(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Also reloads the pin settings, so a pin changed on EditPoiActivity is picked up here. The
     * save folder is read by loadFolderSettings, not here.
     */
    public void loadSettings() {
        SharedPreferences p = sp(MAIN);
        dontShowRecommended = p.getBoolean("dont_show_recommended", false);
        shotCount = p.getInt("shot_count", 0);
        totalShotCount = p.getInt("total_shot_count", 0);
        resetCustomPoi();
    }

    /**
     * Writes the save folder as well, although loadSettings does not read it back.
     */
    public void saveSettings() {
        sp(MAIN).edit().putString("save_folder_path", saveFolderPath)
                .putBoolean("dont_show_recommended", dontShowRecommended)
                .putInt("shot_count", shotCount).putInt("total_shot_count", totalShotCount).commit();
    }

    public void loadFolderSettings() {
        saveFolderPath = sp(MAIN).getString("save_folder_path", "default_new");
    }

    public void saveFolderSettings() {
        sp(MAIN).edit().putString("save_folder_path", saveFolderPath).commit();
    }

    // The launch counters; this launch is counted.
    public void loadPreferenceValues() {
        SharedPreferences p = sp(MAIN);
        // Adds one on every call, so two calls in one launch count two launches once flushSettings
        // writes the result.
        tickCounter = p.getInt("tick_counter", 0) + 1;
        adShownCount = p.getInt("ad_shown_count", 0);
        rateShownCount = p.getInt("rate_shown_count", 0);
    }

    /**
     * Persists the counters that loadPreferenceValues read; without this call the added launch is
     * lost.
     */
    public void flushSettings() {
        sp(MAIN).edit().putInt("tick_counter", tickCounter).putInt("ad_shown_count", adShownCount)
                .putInt("rate_shown_count", rateShownCount).commit();
    }

    // Every save commits at once, so nothing stays open.
    public void closeSettings() {
    }

    /**
     * Only ever turns the flag on, and saveSettings must run for the change to be stored.
     */
    public void checkRecommendation() {
        if (!dontShowRecommended && StoreUtils.isRecommendedAppInstalled(activity)) {
            dontShowRecommended = true;
        }
    }

    public void loadTimeSettings() {
        // Read under the editor screen's key; 0 when it was never set.
        lastEditTime = sp(EDITOR).getLong("time_for_launch_ex_editor", 0);
    }

    public void saveEditTime() {
        sp(EDITOR).edit().putLong("time_for_launch_ex_editor", lastEditTime).commit();
    }

    // The pin mode and the cross position as EditPoiActivity saved them.
    public void resetCustomPoi() {
        // Reads what EditPoiActivity saved. Absent keys give live-location mode, a fixed default
        // position and "-" for each address line.
        SharedPreferences p = sp(POI_EDIT);
        locationEnabled = p.getBoolean("ep_autoPOI", true);
        lastLatitude = PreferenceReader.getDouble(p, "ep_latitude", 40.726767);
        lastLongitude = PreferenceReader.getDouble(p, "ep_longitude", -74.077549);
        addressFallback = p.getString("ep_line1", "-");
        cityFallback = p.getString("ep_line2", "-");
        adminAreaFallback = p.getString("ep_line3", "-");
        countryFallback = p.getString("ep_line4", "-");
    }

    // The snapshot FileNamingActivity shows in its preview.
    public void saveLocationFields() {
        // Writes under the keys FileNamingActivity reads: nm_line1 to nm_line4 hold address, city,
        // admin area and country, in that order.
        SharedPreferences.Editor e = sp(POI_MAP).edit();
        PreferenceReader.putDouble(e, "poi_saved_map_latitude", latitude);
        PreferenceReader.putDouble(e, "poi_saved_map_longitude", longitude);
        e.putString("nm_line1", addressLine).putString("nm_line2", cityName)
                .putString("nm_line3", adminArea).putString("nm_line4", countryName).commit();
    }

    /**
     * Loads only the naming file and leaves the stamp fields as they are.
     */
    public void loadEnabledFlags() {
        loadFileNaming();
    }

    // Run on every resume, so changes made on the naming, signature and paint-style screens apply
    // to the next photo.
    public void loadDisplaySettings() {
        loadFileNaming();
        loadStampSettings();
    }

    /**
     * Absent keys give the default part order. Among the parts only date and time is enabled,
     * while all four address lines and both coordinate formats are enabled.
     */
    void loadFileNaming() {
        SharedPreferences p = sp(NAMING);
        orderSlot0 = p.getString("ffn_order0", "custom1");
        orderSlot1 = p.getString("ffn_order1", "cumulative");
        orderSlot2 = p.getString("ffn_order2", "datetime");
        orderSlot3 = p.getString("ffn_order3", "custom2");
        orderSlot4 = p.getString("ffn_order4", "address");
        orderSlot5 = p.getString("ffn_order5", "latlng");
        orderSlot6 = p.getString("ffn_order6", "custom3");
        custom1Enabled = p.getBoolean("ffn_custom1_cb", false);
        cumulativeEnabled = p.getBoolean("ffn_cumulative_cb", false);
        datetimeEnabled = p.getBoolean("ffn_datetime_cb", true);
        custom2Enabled = p.getBoolean("ffn_custom2_cb", false);
        addressEnabled = p.getBoolean("ffn_address_cb", false);
        latlngEnabled = p.getBoolean("ffn_latlng_cb", false);
        custom3Enabled = p.getBoolean("ffn_custom3_cb", false);
        weekEnabled = p.getBoolean("ffn_datetime_week_cb", false);
        hour24Enabled = p.getBoolean("ffn_datetime_24_cb", false);
        addressLine4Enabled = p.getBoolean("ffn_address_line4_cb", true);
        addressLine3Enabled = p.getBoolean("ffn_address_line3_cb", true);
        addressLine2Enabled = p.getBoolean("ffn_address_line2_cb", true);
        addressLine1Enabled = p.getBoolean("ffn_address_line1_cb", true);
        latlngDecimalEnabled = p.getBoolean("ffn_latlng_decimal_cb", true);
        latlngDmsEnabled = p.getBoolean("ffn_latlng_dms_cb", true);
        custom1Text = p.getString("ffn_custom1_et", "[SampleStudio]");
        // The running counter is kept as text and is "1" when unset.
        cumulativeValue = p.getString("ffn_cumulative_et", "1");
        custom2Text = p.getString("ffn_custom2_et", "[Tourism]");
        custom3Text = p.getString("ffn_custom3_et", "[WithSomebody]");
    }

    /**
     * Writes only the counter, so the naming screen's other keys keep what that screen stored.
     */
    public void saveCounters() {
        sp(NAMING).edit().putString("ffn_cumulative_et", cumulativeValue).commit();
    }

    // The stamp style, and the signature image when the logo is on.
    public void loadStampSettings() {
        // Absent keys give the built-in style: size 40 white text on black at alpha 128 with
        // shadow, no outline, text align 2, and padding 12 on each side.
        SharedPreferences p = sp(STAMP);
        stampFontSize = p.getInt("font_size", 40);
        stampFontColor = p.getInt("font_color", 0xffffffff);
        stampBgColor = p.getInt("bg_color", 0xff000000);
        stampBgAlpha = p.getInt("bg_alpha", 128);
        stampShadowEnabled = p.getBoolean("shadow", true);
        stampMode = p.getInt("mode", 0);
        stampShadowColor = p.getInt("shadow_color", 0xff000000);
        stampShadowRadius = p.getInt("shadow_radius", 3);
        stampOutlineWidth = p.getInt("outline_width", 0);
        stampOutlineColor = p.getInt("outline_color", 0xff000000);
        stampTextAlign = p.getInt("text_align", 2);
        stampLineSpacing = p.getInt("line_spacing", 4);
        stampPaddingLeft = p.getInt("padding_left", 12);
        stampPaddingTop = p.getInt("padding_top", 12);
        stampPaddingRight = p.getInt("padding_right", 12);
        stampPaddingBottom = p.getInt("padding_bottom", 12);
        stampMaxWidth = p.getInt("max_width", 90);
        stampMaxHeight = p.getInt("max_height", 40);
        stampBold = p.getBoolean("bold", false);
        stampItalic = p.getBoolean("italic", false);
        stampUnderline = p.getBoolean("underline", false);
        stampStrike = p.getBoolean("strike", false);
        stampTypeface = p.getInt("typeface", 0);
        stampLogoEnabled = p.getBoolean("logo", false);
        stampLogoSize = p.getInt("logo_size", 150);
        stampLogoPosition = p.getInt("logo_position", 2);
        stampIconEnabled = p.getBoolean("icon", true);
        stampIconSize = p.getInt("icon_size", 250);
        stampIconPosition = p.getInt("icon_position", 1);
        stampAlignMode = p.getInt("align_mode", 0);
        // The logo bitmap is set on the overlay renderer here, so a signature saved or a logo
        // turned off on SignatureStampActivity applies at the next load. The logo becomes null
        // when it is off, when the file is missing, or when decodeFile cannot decode it.
        File logo = new File(activity.getFilesDir(), SIGNATURE_FILE);
        activity.overlayRenderer.logo = stampLogoEnabled && logo.exists()
                ? BitmapFactory.decodeFile(logo.getPath()) : null;
    }

    // The values the paint-style menu edits.
    public void saveStampSettings() {
        // Only the fields the dialog edits are written. Mode, shadow colour and radius, outline
        // colour, line spacing, padding, maximum sizes, logo and icon keep whatever the file
        // already holds.
        sp(STAMP).edit().putInt("font_size", stampFontSize).putInt("font_color", stampFontColor)
                .putInt("bg_color", stampBgColor).putInt("bg_alpha", stampBgAlpha)
                .putBoolean("shadow", stampShadowEnabled).putInt("outline_width", stampOutlineWidth)
                .putBoolean("bold", stampBold).putBoolean("italic", stampItalic)
                .putBoolean("underline", stampUnderline).putBoolean("strike", stampStrike)
                .putInt("typeface", stampTypeface).putInt("text_align", stampTextAlign).commit();
    }

    // SignatureStampActivity turns the signature logo on (after saving SIGNATURE_FILE) or off.
    public static void saveLogoEnabled(Context context, boolean enabled) {
        // Static so the signature screen can set it without this object; the next
        // loadStampSettings picks it up.
        context.getSharedPreferences(STAMP, Context.MODE_PRIVATE).edit().putBoolean("logo", enabled).commit();
    }

    public void loadGlobalSettings() {
        // A stored face is used as is. Without one, the back camera is chosen when there is one,
        // else the front. cameraController.hasBackCamera must already be set.
        settings.cameraFace = sp(CAMERA).getString("camera_face",
                activity.cameraController.hasBackCamera ? "0" : "1");
        // mirrorFlag is derived here and never stored: "1" for the front face, "0" otherwise.
        settings.mirrorFlag = "1".equals(settings.cameraFace) ? "1" : "0";
    }

    public void saveGlobalSettings() {
        // Stores only the face; all other values go through the per-face and common saves.
        sp(CAMERA).edit().putString("camera_face", settings.cameraFace).commit();
    }

    public void loadBackCameraSettings() {
        loadCameraSettings("back_");
    }

    public void loadFrontCameraSettings() {
        loadCameraSettings("front_");
    }

    public void saveBackCameraSettings() {
        saveCameraSettings("back_");
    }

    public void saveFrontCameraSettings() {
        saveCameraSettings("front_");
    }

    // Unsaved values default to what the open camera uses; the picture size to the largest one
    // within half of the image cache (CameraPreview.pickDefaultPictureSize).
    private void loadCameraSettings(String k) {
        SharedPreferences p = sp(CAMERA);
        CameraPreview cp = activity.cameraController;
        // The defaults come from the open camera, so cameraController.camera must be open. When a
        // value is stored, the camera's current one is ignored.
        Camera.Parameters cam = cp.camera.getParameters();
        settings.flashMode = p.getString(k + "flash_mode", orFirst(cam.getFlashMode(), cp.flashModes));
        settings.sceneMode = p.getString(k + "scene_mode", orFirst(cam.getSceneMode(), cp.sceneModes));
        // Exposure is stored as the compensation step itself, for example "-1", which matches the
        // values RightPanelToggle builds from the minimum.
        settings.exposureCompensation = p.getString(k + "exposure", String.valueOf(cam.getExposureCompensation()));
        settings.whiteBalance = p.getString(k + "white_balance", orFirst(cam.getWhiteBalance(), cp.whiteBalanceModes));
        settings.iso = p.getString(k + "iso", orFirst(cam.get("iso"), cp.isoValues));
        settings.colorEffect = p.getString(k + "color_effect", orFirst(cam.getColorEffect(), cp.colorEffects));
        settings.focusMode = p.getString(k + "focus_mode", orFirst(cam.getFocusMode(), cp.focusModes));
        settings.antibanding = p.getString(k + "antibanding", orFirst(cam.getAntibanding(), cp.antibandingModes));
        // When no default size is found, the camera's current picture size is used instead.
        Camera.Size size = cp.pickDefaultPictureSize();
        if (size == null) {
            size = cam.getPictureSize();
        }
        settings.pictureWidth = p.getString(k + "picture_width", String.valueOf(size.width));
        settings.pictureHeight = p.getString(k + "picture_height", String.valueOf(size.height));
        Camera.Size preview = cam.getPreviewSize();
        settings.previewWidth = p.getString(k + "preview_width", String.valueOf(preview.width));
        settings.previewHeight = p.getString(k + "preview_height", String.valueOf(preview.height));
    }

    /**
     * Keeps the camera's current value when it has one. Otherwise it takes the first supported
     * entry, so null with [auto, on] gives "auto"; with no list, or an empty one, it stays null.
     */
    private static String orFirst(String current, List<String> supported) {
        return current != null || supported == null || supported.isEmpty() ? current : supported.get(0);
    }

    /**
     * Writes the same twelve keys that loadCameraSettings reads, under the same prefix, so each
     * face's set is stored and read back in full.
     */
    private void saveCameraSettings(String k) {
        sp(CAMERA).edit().putString(k + "flash_mode", settings.flashMode)
                .putString(k + "scene_mode", settings.sceneMode)
                .putString(k + "exposure", settings.exposureCompensation)
                .putString(k + "white_balance", settings.whiteBalance)
                .putString(k + "iso", settings.iso)
                .putString(k + "color_effect", settings.colorEffect)
                .putString(k + "focus_mode", settings.focusMode)
                .putString(k + "antibanding", settings.antibanding)
                .putString(k + "picture_width", settings.pictureWidth)
                .putString(k + "picture_height", settings.pictureHeight)
                .putString(k + "preview_width", settings.previewWidth)
                .putString(k + "preview_height", settings.previewHeight).commit();
    }

    /**
     * These settings are shared by both faces and stored without a prefix.
     */
    public void loadCommonSettings() {
        SharedPreferences p = sp(CAMERA);
        settings.pictureQuality = p.getString("picture_quality", "1");
        // jpegQuality is never stored; each load copies it from pictureQuality.
        settings.jpegQuality = settings.pictureQuality;
        // The key names follow the panel's option names: gps_use fills exifMode and gps_save fills
        // splitMode.
        settings.exifMode = p.getString("gps_use", "1");
        settings.splitMode = p.getString("gps_save", "0");
        settings.viewerMode = p.getString("photo_viewer", "0");
        settings.soundEnabled = p.getString("sound", "1");
        settings.mapType = p.getString("map_type", "0");
        settings.mapZoom = p.getString("map_zoom", "15");
        settings.mapSize = p.getString("map_size", "1");
        settings.usedZoom = p.getString("used_zoom", "0");
        settings.warningEnabled = p.getString("warning", "1");
    }

    /**
     * Writes every value loadCommonSettings reads except jpegQuality, which is derived.
     */
    public void saveCommonSettings() {
        sp(CAMERA).edit().putString("picture_quality", settings.pictureQuality)
                .putString("gps_use", settings.exifMode).putString("gps_save", settings.splitMode)
                .putString("photo_viewer", settings.viewerMode).putString("sound", settings.soundEnabled)
                .putString("map_type", settings.mapType).putString("map_zoom", settings.mapZoom)
                .putString("map_size", settings.mapSize).putString("used_zoom", settings.usedZoom)
                .putString("warning", settings.warningEnabled).commit();
    }
}
