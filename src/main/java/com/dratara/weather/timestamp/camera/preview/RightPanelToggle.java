/*
 * Shows the values the open camera offers for one OptionItem category, and writes a tapped value
 * into prefs.settings before restarting the camera and rebuilding the left panel. Each category
 * type code is resolved through parallel switches. labels picks the list to show from
 * cameraController, values turns that list into the strings stored in settings, and get and set
 * read and write the matching CameraSettings field. A label and its stored value share one index,
 * which is how showValues marks the current row and how choose turns a tapped row back into a
 * value. LeftPanelToggle builds its own panel with row and panel.
 */
package com.dratara.weather.timestamp.camera.preview;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.activity.MainActivity;
import com.dratara.weather.timestamp.camera.settings.CameraSettings;
import com.dratara.weather.timestamp.camera.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

// The values panel (right) of one settings category. closePanel() removes it and leaves panelView
// null. A chosen value is stored in prefs.settings and
// the camera restarts so it applies (the restart's settings load derives mirrorFlag and jpegQuality).
public class RightPanelToggle {
    /**
     * Set by attachActivity; every method reaches prefs and cameraController through it.
     */
    MainActivity activity;
    // non-null while the panel is open
    public View panelView;

    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void closePanel() {
        // The parent check lets this run when the panel was never added or has already been
        // detached.
        if (panelView != null && panelView.getParent() != null) {
            ((ViewGroup) panelView.getParent()).removeView(panelView);
        }
        panelView = null;
    }

    // The values of one category, the current one marked in the category's colour.
    public void showValues(final OptionItem item) {
        // Closing first keeps at most one values panel on screen when another category is tapped.
        closePanel();
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        List<String> labels = labels(item.type);
        List<String> values = values(item.type, labels);
        String current = get(item.type);
        for (int i = 0; i < labels.size(); i++) {
            final int index = i;
            // Rows are matched by stored value, not by label. With flash labels [off, auto, on]
            // and "auto" stored, row 1 reads "• auto" in the category colour and the other rows
            // stay white.
            boolean chosen = values.get(i).equals(current);
            TextView row = row(activity, (chosen ? "\u2022 " : "") + labels.get(i), chosen ? item.color : Color.WHITE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(item.type, index);
                }
            });
            rows.addView(row);
        }
        panelView = panel(activity, rows, Gravity.RIGHT);
    }

    void choose(int type, int index) {
        // The value list is rebuilt at tap time from the index captured when the row was made.
        // This relies on the camera's lists being unchanged since showValues ran.
        String value = values(type, labels(type)).get(index);
        CameraPreview camera = activity.cameraController;
        if (type == 0) {
            // the settings of the camera in use are saved under its face first
            camera.stopCamera();
            set(type, value);
            activity.prefs.saveGlobalSettings();
        } else {
            set(type, value);
            // For the other types the new value is stored while the camera is still open and then
            // the camera stops; startCamera below reopens it with the changed settings.
            camera.stopCamera();
        }
        camera.startCamera();
        // A change to GPS use (type 13) restarts the location updates so the new mode takes
        // effect. The map type, zoom and size (types 16 to 18) only need the map redrawn.
        if (type == 13) {
            activity.locationHolder.stopLocationUpdates();
            activity.locationHolder.startLocationUpdates();
        } else if (type >= 16 && type <= 18) {
            activity.locationHolder.refreshMap();
        }
        // Because the left panel is still open, openPanel rebuilds it in place rather than opening
        // a second one.
        closePanel();
        // the categories and their values may differ for the camera now open
        activity.leftPanelToggle.openPanel();
    }

    /**
     * Returns the camera's list for a type code. Type 9 is built as "WxH" strings so it matches
     * the format get uses, and any code not listed falls through to warningOptions.
     */
    List<String> labels(int type) {
        CameraPreview c = activity.cameraController;
        switch (type) {
            case 0: return c.faceOptions;
            case 1: return c.flashModes;
            case 2: return c.sceneModes;
            case 3: return c.exposureOptions;
            case 4: return c.whiteBalanceModes;
            case 5: return c.isoValues;
            case 6: return c.colorEffects;
            case 7: return c.focusModes;
            case 8: return c.antibandingModes;
            case 9:
                List<String> sizes = new ArrayList<String>();
                for (Camera.Size size : c.pictureSizes) {
                    sizes.add(size.width + "x" + size.height);
                }
                return sizes;
            case 11: return c.pictureQualityOptions;
            case 13: return c.gpsUseOptions;
            case 14: return c.gpsSaveOptions;
            case 15: return c.zoomLabels;
            case 16: return c.mapTypes;
            case 17: return c.mapZoomLevels;
            case 18: return c.mapSizeOptions;
            case 19: return c.photoViewerOptions;
            case 20: return c.soundOptions;
            default: return c.warningOptions;
        }
    }

    // What the settings hold for each label: the camera's mode names, the picture sizes "WxH", the
    // map zoom levels, the exposure steps, or else the labels' indexes.
    List<String> values(int type, List<String> labels) {
        // For these types the labels are already the stored strings, so the same list is returned,
        // not a copy.
        if ((type >= 1 && type <= 9 && type != 3) || type == 17) {
            return labels;
        }
        // Exposure values start at the camera's minimum compensation: with a minimum of -2 and
        // five labels they are -2, -1, 0, 1, 2. Every other type stores the label's index, so the
        // face labels give "0" and "1". Reading the minimum needs the camera open.
        int first = type == 3 ? activity.cameraController.camera.getParameters().getMinExposureCompensation() : 0;
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < labels.size(); i++) {
            values.add(String.valueOf(first + i));
        }
        return values;
    }

    // The label of the value in use, or the value itself when no label matches it.
    String currentLabel(int type) {
        List<String> labels = labels(type);
        // For example, exposure stored as "0" with a minimum of -2 is found at index 2 and shows
        // labels[2]. A stored picture size missing from the camera's list shows as its raw "WxH"
        // string.
        int i = values(type, labels).indexOf(get(type));
        return i < 0 ? get(type) : labels.get(i);
    }

    /**
     * Reads the stored string for a type. Type 9 joins width and height with "x" so it compares
     * equal to the strings labels builds.
     */
    String get(int type) {
        CameraSettings s = activity.prefs.settings;
        switch (type) {
            case 0: return s.cameraFace;
            case 1: return s.flashMode;
            case 2: return s.sceneMode;
            case 3: return s.exposureCompensation;
            case 4: return s.whiteBalance;
            case 5: return s.iso;
            case 6: return s.colorEffect;
            case 7: return s.focusMode;
            case 8: return s.antibanding;
            case 9: return s.pictureWidth + "x" + s.pictureHeight;
            case 11: return s.pictureQuality;
            case 13: return s.exifMode;
            case 14: return s.splitMode;
            case 15: return s.usedZoom;
            case 16: return s.mapType;
            case 17: return s.mapZoom;
            case 18: return s.mapSize;
            case 19: return s.viewerMode;
            case 20: return s.soundEnabled;
            default: return s.warningEnabled;
        }
    }

    /**
     * Writes into the same field that get reads for each type; the two switches must stay in step.
     */
    void set(int type, String v) {
        CameraSettings s = activity.prefs.settings;
        switch (type) {
            case 0: s.cameraFace = v; break;
            case 1: s.flashMode = v; break;
            case 2: s.sceneMode = v; break;
            case 3: s.exposureCompensation = v; break;
            case 4: s.whiteBalance = v; break;
            case 5: s.iso = v; break;
            case 6: s.colorEffect = v; break;
            case 7: s.focusMode = v; break;
            case 8: s.antibanding = v; break;
            case 9:
                // The value is split at the first 'x', so "1920x1080" stores width "1920" and
                // height "1080". A value without an 'x' makes indexOf return -1, and substring
                // then throws.
                s.pictureWidth = v.substring(0, v.indexOf('x'));
                s.pictureHeight = v.substring(v.indexOf('x') + 1);
                break;
            case 11: s.pictureQuality = v; break;
            case 13: s.exifMode = v; break;
            case 14: s.splitMode = v; break;
            case 15: s.usedZoom = v; break;
            case 16: s.mapType = v; break;
            case 17: s.mapZoom = v; break;
            case 18: s.mapSize = v; break;
            case 19: s.viewerMode = v; break;
            case 20: s.soundEnabled = v; break;
            default: s.warningEnabled = v;
        }
    }

    /**
     * Builds one tappable text row with 10 dp of padding on every side and the shared row
     * background selector.
     */
    static TextView row(MainActivity activity, String text, int color) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextColor(color);
        int pad = DensityUtils.dpToPx(activity, 10);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundResource(R.drawable.selector_panel_row);
        return row;
    }

    // A scrolling panel of rows at one side of the screen, between the bars.
    static View panel(MainActivity activity, View rows, int side) {
        ScrollView panel = new ScrollView(activity);
        panel.setBackgroundColor(0xcc000000);
        panel.addView(rows);
        // The panel is half the screen wide, as tall as its rows, and pinned to the given side and
        // the bottom. Its margins keep it clear of the top bar and the bottom bar, so a long list
        // scrolls between them.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(activity.displayMetrics.widthPixels / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, side | Gravity.BOTTOM);
        lp.topMargin = activity.topBarLayout.getHeight();
        lp.bottomMargin = activity.bottomBarHeight;
        // Added straight into layoutMain; the returned view is what closePanel later removes.
        activity.layoutMain.addView(panel, lp);
        return panel;
    }
}
