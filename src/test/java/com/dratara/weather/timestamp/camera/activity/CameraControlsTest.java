/*
 * Drives MainActivity as a user would under Robolectric, with CameraStandIn shadowing the camera
 * and its surface, and with native graphics so that saved photos can be decoded and their pixels
 * read. Each test starts the activity with start() and acts through clicks, spinner choices,
 * sensor events and hand-built touch events. It then lets the main looper run with idle() before
 * it checks camera parameters, stored preferences, view state, started intents and dialogs.
 * shoot() presses the capture button and finds the new stamped photo, which pixels() then scans
 * for coloured stamp text or signature ink; rows() and row() find option rows in the settings
 * panels by their label.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dratara.weather.timestamp.camera.activity.FileNamingActivityTest.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;

import host.CameraStandIn;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The camera screen's controls, used as a new user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.class, CameraStandIn.Surface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraControlsTest {
    // Only the editing test uses it, as the folder handed to CameraStandIn.install.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Kept so that resume() and the editing test can pause and resume the same activity.
    private ActivityController<MainActivity> controller;

    @Before
    public void device() {
        // Each test begins with install(null); the editing test installs again with a folder.
        CameraStandIn.install(null);
        // Any AsyncTask the activity starts then runs inline on the calling thread instead of on
        // another thread, so it has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private static void idle() {
        // Runs the main looper for one second of clock time, so tasks posted with delays up to a
        // second run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return controller.get();
    }

    private void resume() {
        // Pause then resume acts as the user coming back from another screen; the settings test
        // checks that the chosen camera and size survive it.
        controller.pause().resume();
        idle();
    }

    /** Takes a photo and returns the stamped copy it saved. */
    private static File shoot(MainActivity a) {
        // The listing taken before the click lets the loop below pick only a file that the capture
        // created.
        List<String> before = Arrays.asList(new File(a.folderManager.getSaveFolder()).list());
        a.findViewById(R.id.layout_botbar_camera_capture).performClick();
        idle();
        for (String name : new File(a.folderManager.getSaveFolder()).list()) {
            // Of the new files, only one whose name holds [map] counts as the stamped copy; any
            // other new file is skipped.
            if (!before.contains(name) && name.contains("[map]")) {
                return new File(a.folderManager.getSaveFolder(), name);
            }
        }
        throw new AssertionError("no photo");
    }

    // Counts pixels in the half-open box x0..x1, y0..y1 whose red lies in rMin..rMax while green
    // and blue are both at most gbMax; 180, 255, 90 selects strong red, and 0, 90, 90 selects dark
    // ink.
    private static int pixels(File photo, int x0, int y0, int x1, int y1, int rMin, int rMax, int gbMax) {
        Bitmap b = BitmapFactory.decodeFile(photo.getPath());
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = b.getPixel(x, y);
                n += Color.red(c) >= rMin && Color.red(c) <= rMax && Color.green(c) <= gbMax && Color.blue(c) <= gbMax ? 1 : 0;
            }
        }
        return n;
    }

    // xy holds x, y pairs, one per pointer, so n pointers get ids 0 to n-1; down time and event
    // time are the same instant, and callers put the pointer index into the action bits
    // themselves.
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static ViewGroup rows(View panel) {
        // A panel's first child is the group that holds one TextView per row.
        return (ViewGroup) ((ViewGroup) panel).getChildAt(0);
    }

    private static View row(View panel, String start) {
        ViewGroup rows = rows(panel);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A leading bullet and space is removed before the prefix match, and the first
            // matching row wins; row() throwing doubles as the check that a row exists.
            if (((TextView) rows.getChildAt(i)).getText().toString().replace("\u2022 ", "").startsWith(start)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + start);
    }

    private static int drawableId(ImageView v) {
        // The resource id the drawable was built from, so marker images compare by resource.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsPanelSwitchesToTheFrontCameraAndAppliesAPictureSize() {
        // A second camera with id 1 facing front gives the camera row two values.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        MainActivity a = start();
        // The child count before any panel opens; closing the panels must bring it back.
        int views = a.layoutMain.getChildCount();
        View cell = a.findViewById(R.id.layout_botbar_camera_settings);
        cell.performClick();
        // While its panel is open, the settings cell shows the enabled selector.
        assertEquals(R.drawable.selector_btn_camera_settings_enabled, shadowOf(cell.getBackground()).getCreatedFromResId());
        ViewGroup rows = rows(a.leftPanelToggle.panelView);
        // One row for each option the camera controller offers.
        assertEquals(a.cameraController.optionItems.size(), rows.getChildCount());
        TextView face = (TextView) rows.getChildAt(0);
        assertEquals("Camera: Back camera", face.getText().toString());
        assertEquals(0xff03b5ff, face.getCurrentTextColor());
        // row() throws when no row matches, so this asserts a Flash row that shows auto on the
        // back camera.
        row(a.leftPanelToggle.panelView, "Flash: auto");
        // a value's label is stored as what the camera takes: the exposure step, the quality index
        row(a.leftPanelToggle.panelView, "Exposure").performClick();
        row(a.rightPanelToggle.panelView, "+1.0").performClick();
        row(a.leftPanelToggle.panelView, "Picture quality").performClick();
        row(a.rightPanelToggle.panelView, "High").performClick();
        idle();
        // Choosing +1.0 sets compensation index 2, and High sets JPEG quality 100 while the
        // preference stores index 2.
        assertEquals(2, a.cameraController.camera.getParameters().getExposureCompensation());
        assertEquals(100, a.cameraController.camera.getParameters().getJpegQuality());
        assertEquals("2", a.prefs.photoOptions.jpegQuality);
        row(a.leftPanelToggle.panelView, "Exposure: +1.0");

        // Row 0 is the Camera row; it opens a values panel that holds the back and front cameras.
        rows(a.leftPanelToggle.panelView).getChildAt(0).performClick();
        assertEquals(2, rows(a.rightPanelToggle.panelView).getChildCount());
        row(a.rightPanelToggle.panelView, "Front camera").performClick();
        idle();
        // Switching reopens camera 1, restarts the preview, stores the mirror flag and closes the
        // values panel.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(a.cameraController.previewing);
        assertEquals("1", a.prefs.photoOptions.mirrorFlag);
        assertNull(a.rightPanelToggle.panelView);
        assertEquals("Camera: Front camera", ((TextView) rows(a.leftPanelToggle.panelView).getChildAt(0)).getText());
        // The front camera's option list has no Flash row.
        for (int i = 0; i < rows(a.leftPanelToggle.panelView).getChildCount(); i++) {
            assertFalse(((TextView) rows(a.leftPanelToggle.panelView).getChildAt(i)).getText().toString().startsWith("Flash"));
        }

        row(a.leftPanelToggle.panelView, "Picture size").performClick();
        row(a.rightPanelToggle.panelView, "320x240").performClick();
        idle();
        assertEquals(320, a.cameraController.camera.getParameters().getPictureSize().width);

        // a tap on the preview closes the panel and gives the settings cell its look back
        touch(a.findViewById(R.id.previewSV), MotionEvent.ACTION_DOWN, 10, 10);
        assertNull(a.leftPanelToggle.panelView);
        assertNull(cell.getBackground());
        // so does the settings cell, with a values panel open too
        cell.performClick();
        rows(a.leftPanelToggle.panelView).getChildAt(0).performClick();
        cell.performClick();
        assertNull(a.rightPanelToggle.panelView);
        assertNull(a.leftPanelToggle.panelView);
        // The child count is back at its start value, so the panels' views were removed, not just
        // hidden.
        assertEquals(views, a.layoutMain.getChildCount());
        // After pause and resume, camera 1 is still open with the 320x240 picture size.
        resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(240, a.cameraController.camera.getParameters().getPictureSize().height);
    }

    @Test
    public void tapFocusesThereAndTheMarkerShowsTheResult() {
        MainActivity a = start();
        // The SoundPool is a private field read by reflection, so its shadow can report which
        // sounds played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(a, "soundPool"));
        View preview = a.findViewById(R.id.previewSV);
        ImageView marker = a.focusView.focusImage;
        Camera camera = a.cameraController.camera;
        touch(preview, MotionEvent.ACTION_DOWN, 80, 100);
        // On touch down the white marker appears centred on the touch: translation plus half its
        // size gives 80 and 100.
        assertEquals(R.drawable.focus_rect_white, drawableId(marker));
        assertEquals(80, marker.getTranslationX() + marker.getLayoutParams().width / 2f, 1);
        assertEquals(100, marker.getTranslationY() + marker.getLayoutParams().height / 2f, 1);
        // On touch up the focus area is set; sensor x comes from touch y, 100 / 426 * 2000 - 1000
        // = -530, and sensor y from touch x, 1000 - 80 / 320 * 2000 = 500, so a half size of 400
        // around (-530, 500) gives the rect below.
        touch(preview, MotionEvent.ACTION_UP, 80, 100);
        // the preview is 320 wide and 426 tall; the sensor lies turned and spans -1000..1000
        assertEquals(new Rect(-930, 100, -130, 900), camera.getParameters().getFocusAreas().get(0).rect);
        // A successful focus turns the marker green and plays the success sound.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.focus_rect_green, drawableId(marker));
        assertTrue(sounds.wasResourcePlayed(R.raw.focus_success));

        // With sound off, a failed focus still turns the marker red but plays nothing.
        a.prefs.photoOptions.soundEnabled = "0";
        touch(preview, MotionEvent.ACTION_DOWN, 200, 300);
        touch(preview, MotionEvent.ACTION_UP, 200, 300);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(R.drawable.focus_rect_red, drawableId(marker));
        assertFalse(sounds.wasResourcePlayed(R.raw.focus_fail));
    }

    @Test
    public void pinchZoomsTheCameraWhileTheIndicatorShowsTheRatio() {
        MainActivity a = start();
        View preview = a.findViewById(R.id.previewSV);
        touch(preview, MotionEvent.ACTION_DOWN, 160, 100);
        // The second finger's down carries pointer index 1 in the action bits; the fingers start
        // 200 apart.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 100, 160, 300);
        // Each move spreads them 80 more, to 280, 360 and 440, so the camera zooms in.
        for (int d = 40; d <= 120; d += 40) {
            touch(preview, MotionEvent.ACTION_MOVE, 160, 100 - d, 160, 300 + d);
        }
        int zoom = a.cameraController.camera.getParameters().getZoom();
        assertTrue(zoom > 0);
        assertEquals(View.VISIBLE, a.focusView.zoomIndicator.getVisibility());
        // The indicator shows the camera's ratio for the current zoom index, and the focus marker
        // hides during the pinch.
        assertEquals(a.cameraController.zoomRatios.get(zoom), a.focusView.zoomIndicator.zoomValue, 0);
        assertEquals(View.INVISIBLE, a.focusView.focusImage.getVisibility());

        // Lifting both fingers hides the indicator and puts the marker back at the preview centre,
        // 160 and 426 / 2 = 213.
        touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, -20, 160, 420);
        touch(preview, MotionEvent.ACTION_UP, 160, -20);
        assertEquals(View.INVISIBLE, a.focusView.zoomIndicator.getVisibility());
        // the marker is back at the preview's centre
        ImageView marker = a.focusView.focusImage;
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(160, marker.getTranslationX() + marker.getLayoutParams().width / 2f, 1);
        assertEquals(213, marker.getTranslationY() + marker.getLayoutParams().height / 2f, 1);
    }

    @Test
    public void paintStyleColoursTheNextStamp() {
        MainActivity a = start();
        a.findViewById(R.id.btn_paint_style).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.sp_font_color)).setSelection(2); // red
        // The positive button applies the colour to the stamps that follow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the stamp sits at the raw top right of a photo shown turned by EXIF 6
        File photo = shoot(a);
        // Red pixels, with red at least 180 and green and blue at most 90, must number over 50 in
        // the box x 400..800, y 0..300 and none in the lower half.
        assertTrue(pixels(photo, 400, 0, 800, 300, 180, 255, 90) > 50);
        assertEquals(0, pixels(photo, 0, 300, 800, 600, 180, 255, 90));

        a.findViewById(R.id.btn_paint_style).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening shows red still selected, so the choice was kept.
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.sp_font_color)).getSelectedItemPosition());
    }

    @Test
    public void savedSignatureIsTheNextPhotosLogoUntilTurnedOff() {
        MainActivity a = start();
        // The first pass draws and saves a signature, the second turns it off; the photo after
        // each pass is checked for ink.
        for (boolean sign : new boolean[]{true, false}) {
            a.findViewById(R.id.btn_signature_stamp).performClick();
            Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
            // The started intent builds the signature screen the way the app opens it.
            SignatureStampActivity s = Robolectric.buildActivity(SignatureStampActivity.class, intent).setup().get();
            View save = s.findViewById(R.id.btn_signature_save);
            if (sign) {
                // Save stays disabled until something is drawn.
                assertFalse(save.isEnabled());
                View pad = ((ViewGroup) s.findViewById(R.id.fl_signature_pad)).getChildAt(0);
                // Down, move and up on the pad's first child draw one stroke.
                touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
                touch(pad, MotionEvent.ACTION_MOVE, 150, 90);
                touch(pad, MotionEvent.ACTION_UP, 280, 30);
                save.performClick();
            } else {
                s.findViewById(R.id.btn_signature_off).performClick();
            }
            assertTrue(s.isFinishing());
            // Resuming returns to the camera screen, so the next shot uses the new setting.
            resume();
            // the logo sits at the upright top left, the raw bottom left
            int ink = pixels(shoot(a), 0, 480, 120, 600, 0, 90, 90);
            // Dark pixels, all channels at most 90, in the box x 0..120, y 480..600 must number
            // over 20 with a signature and at most 20 without one.
            assertEquals(sign, ink > 20);
        }
    }

    @Test
    public void turningTheDeviceTurnsTheControlsAndTheNextPhoto() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start so that the activity finds it when it registers
        // for orientation.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(gravity);
        MainActivity a = start();
        // Gravity along y, then along x; the last event leaves the device turned left.
        for (float[] g : new float[][]{{0, 9.81f, 0}, {9.81f, 0, 0}}) { // upright, then turned left
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, g).build());
        }
        // Turned left gives orientation 1 and controls turned 90 degrees, and the photo taken now
        // gets EXIF orientation 1.
        assertEquals(1, a.currentOrientation);
        assertEquals(90, a.cameraCaptureImage.getRotation(), 0);
        assertEquals(90, a.focusView.focusImage.getRotation(), 0);
        assertEquals(90, a.findViewById(R.id.btn_paint_style).getRotation(), 0);
        assertEquals("1", new ExifInterface(shoot(a).getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // turned right (3), then upside down (8)
        float[][] turns = {{-9.81f, 0, 0, 3, -90}, {0, -9.81f, 0, 8, 180}};
        // Each row holds gravity x, y and z, then the expected orientation code and view rotation:
        // gravity along -x gives 3 and -90, along -y gives 8 and 180.
        for (float[] t : turns) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{t[0], t[1], t[2]}).build());
            assertEquals((int) t[3], a.currentOrientation);
            // The photo thumbnail turns too, not only the controls checked above.
            for (View v : new View[]{a.cameraCaptureImage, a.cameraPhotoImage, a.focusView.focusImage, a.findViewById(R.id.btn_paint_style)}) {
                assertEquals(t[4], v.getRotation(), 0);
            }
        }
    }

    @Test
    public void hideAndShowTheBars() {
        MainActivity a = start();
        // One button hides the top and bottom bars and shows the second bottom bar; the other
        // brings both bars back and hides the second.
        a.findViewById(R.id.btn_showhide).performClick();
        idle();
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), Arrays.asList(a.topBarLayout.getVisibility(),
                a.botBarLayout.getVisibility(), a.botBar2Layout.getVisibility()));
        a.findViewById(R.id.btn_showhide2).performClick();
        idle();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), Arrays.asList(a.topBarLayout.getVisibility(),
                a.botBarLayout.getVisibility(), a.botBar2Layout.getVisibility()));
    }

    @Test
    public void optionMenuShowsOnlyTheStorePageOfThisApp() throws Exception {
        MainActivity a = start();
        // Registers a browser activity for https views so that the rate link resolves to a
        // handler.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        a.findViewById(R.id.btn_toolbar_option_menu).performClick();
        idle();
        ListView menu = null;
        // The menu is a popup window, found as the window whose first child is a ListView.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            if (((ViewGroup) v).getChildAt(0) instanceof ListView) {
                menu = (ListView) ((ViewGroup) v).getChildAt(0);
            }
        }
        // The menu holds a single item, the rate entry, and choosing it starts a view of this
        // app's store page.
        assertEquals(1, menu.getCount());
        assertEquals("Rate this app", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.dratara.weather.timestamp.camera"),
                shadowOf(a).getNextStartedActivity().getData());
        // About is hidden in this build; its dialog still shows the about text
        shadowOf(a).clickMenuItem(R.id.menu_about);
        // The about text is the first child of the dialog's content.
        Dialog about = ShadowDialog.getLatestDialog();
        ViewGroup content = about.findViewById(android.R.id.content);
        assertEquals(a.getString(R.string.main_about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    // Registers one app for each of VIEW and EDIT on image/jpeg, named after the lower-cased
    // action, so the viewer and editor intents resolve.
    private static void viewerApps(Activity a) throws Exception {
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
            ShadowPackageManager pm = shadowOf(a.getPackageManager());
            ComponentName app = new ComponentName("com.example." + action.toLowerCase(), "App");
            pm.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/jpeg");
            pm.addIntentFilterForActivity(app, filter);
        }
    }

    @Test
    public void externalViewerRecommendsTheViewerAppUntilToldNotTo() throws Exception {
        // Viewer setting 1: tapping the thumbnail shows the recommendation dialog.
        prefs("camera_settings").edit()
                .putString("photo_viewer", "1").commit();
        MainActivity a = start();
        viewerApps(a);
        File photo = shoot(a);
        View thumbnail = a.findViewById(R.id.layout_botbar_camera_photo);
        thumbnail.performClick();
        Dialog recommended = ShadowDialog.getLatestDialog();
        ((CheckBox) recommended.findViewById(R.id.cb_dont_show_again)).setChecked(true);
        // Checking don't-show-again and then pressing No closes the dialog and opens the photo's
        // file Uri with read permission granted.
        recommended.findViewById(R.id.bt_alert_no).performClick();
        assertFalse(recommended.isShowing());
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(a.getFileUri(photo), view.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        thumbnail.performClick();
        // The dialog does not come back, since the latest dialog is still the old one, and the tap
        // starts an activity for result with request code 102.
        assertTrue(ShadowDialog.getLatestDialog() == recommended);
        assertEquals(102, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // setting 3 asks which way, each time
        a.prefs.photoOptions.viewerMode = "3";
        thumbnail.performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's internal viewer button opens PhotoViewerActivity for result and dismisses
        // the chooser.
        chooser.findViewById(R.id.btn_photoview_internal_viewer).performClick();
        assertEquals(PhotoViewerActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void editedPhotoSavedElsewhereIsCopiedIntoTheSaveFolder() throws Exception {
        // Viewer setting 2 opens an external editor on the photo.
        prefs("camera_settings").edit()
                .putString("photo_viewer", "2").commit();
        CameraStandIn.install(tmp.newFolder().toPath()); // the media store sees all of storage
        MediaStoreStandIn.install();
        MainActivity a = start();
        viewerApps(a);
        shoot(a);
        a.findViewById(R.id.layout_botbar_camera_photo).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The edit intent grants both read and write permission.
        assertEquals(grants, edit.intent.getFlags() & grants);
        // Paused as while the editor is in front.
        controller.pause();
        // the editor saves its own copy in another folder
        File edited = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Editor/edited.jpg");
        edited.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(edited)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Dated 5 seconds ahead so that it is the newest image when the app looks after the
        // result.
        edited.setLastModified(System.currentTimeMillis() + 5000);
        // The editor's OK result arrives before resume, as on a device; idle then lets the app
        // handle it.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.resume();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog names the edited file's path and offers to copy it.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_desciption)).getText().toString().contains(edited.getPath()));
        dialog.findViewById(R.id.btn_copy).performClick();
        // Copy puts edited.jpg in the save folder, keeps the source and makes the copy the last
        // photo.
        assertTrue(new File(a.folderManager.getSaveFolder(), "edited.jpg").exists());
        assertTrue(edited.exists());
        assertEquals(new File(a.folderManager.getSaveFolder(), "edited.jpg").getPath(), a.lastPhotoPath);
    }
}
