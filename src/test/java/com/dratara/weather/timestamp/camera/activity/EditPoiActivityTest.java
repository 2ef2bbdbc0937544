/*
 * Drives the point-of-interest editing screen under Robolectric. It covers POI and cross pin
 * modes, map dragging, typed coordinates, locked and unlocked address lines, and the values the
 * screen saves to the "ep_" preference file. Every test opens the screen through start(), which
 * waits for the loading dialog to close. Addresses and map images arrive from worker threads in
 * real time, so tests poll with waitFor, which also idles the main looper by hand. Preferences
 * written before start() act as saved state, and the helpers prefs and touch are shared with
 * FileNamingActivityTest.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dratara.weather.timestamp.camera.activity.FileNamingActivityTest.prefs;
import static com.dratara.weather.timestamp.camera.activity.FileNamingActivityTest.touch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.map.GeoPoint;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPoiActivityTest {
    /**
     * The preference file this screen reads and writes. The file naming and camera tests read the
     * same file, so the keys checked here are what those screens see.
     */
    private static final String EP = "JK.Fantasy_GMC_EP_V1.2.2.ini";
    private ActivityController<EditPoiActivity> controller;
    private EditPoiActivity a;

    /**
     * Runs before each test, so every screen opened below finds the map service already started.
     */
    @Before
    public void startMapService() {
        host.MapServiceStandIn.start();
    }

    /** Lets the worker threads run (real time) and the main looper work, for up to 20 s. */
    private static void waitFor(String what, BooleanSupplier done) {
        // Polls until done is true. Each round idles the main looper for 50 ms of fake time and
        // sleeps 50 ms of real time, so 400 rounds make the 20 s limit and the assertion fails on
        // round 400 with the given label.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out: " + what, i < 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting the loop spin on without its
                // sleep.
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen as the camera does and waits past the loading dialog. */
    private EditPoiActivity start() {
        controller = Robolectric.buildActivity(EditPoiActivity.class).create();
        // The loading dialog is taken right after create, before start and resume, so the wait
        // below follows this dialog's own isShowing rather than whichever dialog is latest later.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.start().postCreate(null).resume().visible();
        waitFor("loading closes", () -> !loading.isShowing());
        return a = controller.get();
    }

    private EditPoiActivity startInCross(float zoom) {
        // ep_autoPOI false opens the screen in cross mode, and the zoom is written before start so
        // the first map uses it. commit writes at once, so the values are in place when the
        // activity reads them.
        prefs(EP).edit().putBoolean("ep_autoPOI", false).putFloat("ep_mapZoomLevel", zoom).commit();
        start();
        // Confirm becomes enabled only once the first address has arrived, so tests that begin
        // here have an address to compare.
        waitFor("first address", () -> a.findViewById(R.id.btn_title_confirm).isEnabled());
        return a;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private EditText edit(int id) {
        return a.findViewById(id);
    }

    private FrameLayout.LayoutParams mapBox() {
        return (FrameLayout.LayoutParams) a.findViewById(R.id.content1_container).getLayoutParams();
    }

    private ImageView map() {
        return (ImageView) ((FrameLayout) a.findViewById(R.id.content1_container)).getChildAt(0);
    }

    private Bitmap mapImage() {
        BitmapDrawable d = (BitmapDrawable) map().getDrawable();
        return d == null ? null : d.getBitmap();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Presses at (100, 70), moves halfway and lifts at the full offset, so the map sees the drag
     * in two steps. For example, dragMap(-60, 30) ends at (40, 100).
     */
    private void dragMap(float dx, float dy) {
        touch(map(), MotionEvent.ACTION_DOWN, 100, 70);
        touch(map(), MotionEvent.ACTION_MOVE, 100 + dx / 2, 70 + dy / 2);
        touch(map(), MotionEvent.ACTION_UP, 100 + dx, 70 + dy);
    }

    private void waitForLine(int id, String expected) {
        waitFor(expected, () -> text(id).equals(expected));
    }

    /**
     * Enables the GPS provider and gives it a last known fix with 20 m accuracy and the current
     * time, for the screen to use when it needs a device position.
     */
    private static void deviceFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    @Test
    public void newUserOpensInPoiModeAndLeavesWithBack() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(a.mapHelper.isMapReady());
        assertTrue(((RadioButton) a.findViewById(R.id.rb_select_pin_poi)).isChecked());
        int rootWidth = a.findViewById(R.id.layout_root).getWidth();
        // In POI mode both the map box and the manual edit panel are pushed off screen by a left
        // margin equal to the root width.
        assertEquals(rootWidth, mapBox().leftMargin);
        View panel = a.findViewById(R.id.ll_manual_edit_content);
        assertEquals(rootWidth, ((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin);

        a.findViewById(R.id.rb_select_pin_cross).performClick();
        assertEquals(0, ((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
        a.findViewById(R.id.rb_select_pin_poi).performClick();
        assertEquals(rootWidth, mapBox().leftMargin);
        // Back in POI mode finishes with RESULT_OK and leaves ep_autoPOI true, the flag a later
        // start reads to reopen in POI mode.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(prefs(EP).getBoolean("ep_autoPOI", false));
    }

    @Test
    public void crossModeCentresOnDeviceFixOrSavedPosition() {
        deviceFix(48.8584, 2.2945);
        start();
        a.findViewById(R.id.rb_select_pin_cross).performClick();
        assertEquals("48.8584", text(R.id.et_info_Latitude));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_cross_center).getVisibility());
        waitForLine(R.id.et_info_line2, "Paris");
        assertEquals("France", text(R.id.et_info_line4));
        waitFor("map image", () -> mapImage() != null);
        // The activity is fully taken down so that the second start reads the preferences afresh.
        controller.pause().stop().destroy();

        // a saved position (its lines are no longer "-") wins over the device fix
        SharedPreferences.Editor e = prefs(EP).edit().putBoolean("ep_autoPOI", false);
        // The coordinates are written through PreferenceReader.putDouble, the counterpart of the
        // getDouble reads used in other tests.
        PreferenceReader.putDouble(e, "ep_latitude", 51.5007);
        PreferenceReader.putDouble(e, "ep_longitude", -0.1246);
        e.putString("ep_line1", "Pier 1").commit();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(((RadioButton) a.findViewById(R.id.rb_select_pin_cross)).isChecked());
        assertEquals("51.5007", text(R.id.et_info_Latitude));
        waitForLine(R.id.et_info_line2, "London");
    }

    @Test
    public void draggingTheMapFillsPositionAndAddress() {
        startInCross(11); // starts on the default position, by Jersey City
        assertEquals("Jersey City", text(R.id.et_info_line2));
        dragMap(-60, 30); // the map moves left and down: the centre goes east and north
        waitForLine(R.id.et_info_line2, "Hoboken");
        assertEquals("1 Washington Street", text(R.id.et_info_line1));
        assertEquals("New Jersey", text(R.id.et_info_line3));
        assertEquals("United States", text(R.id.et_info_line4));
        double lat = Double.parseDouble(text(R.id.et_info_Latitude));
        double lng = Double.parseDouble(text(R.id.et_info_Longitude));
        // At zoom 11 the world is 256 × 2048 = 524288 px wide, so a 60 px drag moves the centre 60
        // × 360 / 524288 ≈ 0.0412 degrees east of the default longitude. Latitude is only checked
        // to lie within a band.
        assertEquals(-74.077549 + 60 * 360 / (256 * 2048.0), lng, 1e-9);
        assertTrue(String.valueOf(lat), lat > 40.74 && lat < 40.75);
        assertTrue(a.findViewById(R.id.btn_title_confirm).isEnabled());
    }

    private double lookedUpLatitude() {
        // Reads the last result while holding geocodeResult's lock. A null point reads as 0,
        // meaning no pass has finished yet.
        synchronized (a.geocodeResult) {
            return a.geocodeResult.point == null ? 0 : a.geocodeResult.point.latitude;
        }
    }

    @Test
    public void geocodeWorkerTakesEveryQueuedPointAndStopsWhilePaused() throws Exception {
        start();
        // All three points are added inside one block locked on the queue, so other code that
        // locks pendingPoints sees either none of them or all three.
        synchronized (a.pendingPoints) {
            a.pendingPoints.add(new GeoPoint(51.5007, -0.1246));
            a.pendingPoints.add(new GeoPoint(48.8584, 2.2945));
            a.pendingPoints.add(new GeoPoint(40.7359, -74.0303));
        }
        waitFor("a pass", () -> lookedUpLatitude() != 0);
        // one pass takes them all and looks up only the last
        assertEquals(40.7359, lookedUpLatitude(), 0);
        assertTrue(a.pendingPoints.isEmpty());

        Thread worker = a.geocodeThread;
        // Pausing must end the worker thread: join waits up to 3 s, after which the thread must be
        // dead. A point queued after resume must still be looked up, so resuming starts a worker
        // again.
        controller.pause();
        worker.join(3000);
        assertFalse(worker.isAlive());
        controller.resume();
        synchronized (a.pendingPoints) {
            a.pendingPoints.add(new GeoPoint(51.5007, -0.1246));
        }
        waitFor("a pass after resuming", () -> lookedUpLatitude() == 51.5007);
    }

    @Test
    public void mapTypeChangesTheImage() {
        startInCross(15);
        waitFor("normal map", () -> mapImage() != null && mapImage().getPixel(2, 2) == 0xFFEDE6D6);
        ((Spinner) a.findViewById(R.id.content1_sp_map_type)).setSelection(1);
        // Selecting spinner position 1 changes the map type. The test waits for the corner pixel
        // to take the second colour and checks that selectedMapType follows.
        waitFor("satellite map", () -> mapImage().getPixel(2, 2) == 0xFF2F4F2F);
        assertEquals(1, a.selectedMapType);
    }

    @Test
    public void fullScreenMapAndBackShrinksIt() {
        startInCross(15);
        View root = a.findViewById(R.id.layout_root);
        int smallWidth = mapBox().width;
        // Full screen sizes the map box to the root view, and the image is redrawn at full width
        // asynchronously, hence the wait. Back then shrinks the map instead of finishing.
        tap(a.fullScreenButton);
        assertEquals(root.getWidth(), mapBox().width);
        assertEquals(root.getHeight(), mapBox().height);
        waitFor("full-size image", () -> mapImage().getWidth() == root.getWidth());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(smallWidth, mapBox().width);
        waitFor("small image", () -> mapImage().getWidth() == map().getWidth());
    }

    @Test
    public void typedCoordinatesAreClampedAndCommittedWithDoneOrBack() {
        startInCross(15);
        EditText lat = edit(R.id.et_info_Latitude);
        EditText lng = edit(R.id.et_info_Longitude);
        lat.requestFocus();
        // Each out-of-range entry is rewritten at once: latitude 95 and -91 become 90 and -90, and
        // longitude 181 and -200 become 180 and -180.
        lat.setText("95");
        assertEquals("90", lat.getText().toString());
        lat.setText("-91");
        assertEquals("-90", lat.getText().toString());
        lng.setText("181");
        assertEquals("180", lng.getText().toString());
        lng.setText("-200");
        assertEquals("-180", lng.getText().toString());

        // Done: out in the ocean nothing is near, so the lines that follow the map are cleared
        lat.setText("30");
        lng.setText("-40");
        lat.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForLine(R.id.et_info_line4, "");
        assertEquals("", text(R.id.et_info_line2));

        // Back while the keyboard is open
        lng.requestFocus();
        lat.setText("35.6586");
        lng.setText("139.7454");
        lng.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitForLine(R.id.et_info_line2, "Tokyo");
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(35.6586, PreferenceReader.getDouble(prefs(EP), "ep_latitude", 0), 0);
        assertEquals("Japan", prefs(EP).getString("ep_line4", null));
    }

    @Test
    public void typedLineIsKeptAndLockedLineIgnoresMapMoves() {
        startInCross(11);
        EditText line2 = edit(R.id.et_info_line2);
        assertFalse(line2.isEnabled());
        a.findViewById(R.id.btn_edit_enable2).performClick();
        assertTrue(line2.isEnabled());
        assertTrue(text(R.id.tv_line1to4_info).startsWith("Line 2 : edited by hand"));
        line2.requestFocus();
        line2.setText("My town");
        line2.onEditorAction(EditorInfo.IME_ACTION_DONE);

        dragMap(-60, 30);
        waitForLine(R.id.et_info_line1, "1 Washington Street");
        assertEquals("My town", line2.getText().toString());
        tap(a.findViewById(R.id.btn_title_back));
        assertTrue(a.isFinishing());
        SharedPreferences p = prefs(EP);
        assertEquals("My town", p.getString("ep_line2", null));
        assertEquals("1 Washington Street", p.getString("ep_line1", null));
        assertTrue(p.getBoolean("ep_enableEdit2", false));
        assertFalse(p.getBoolean("ep_enableEdit1", true));

        start(); // the lock is kept
        assertTrue(edit(R.id.et_info_line2).isEnabled());
        a.findViewById(R.id.btn_edit_enable2).performClick();
        assertFalse(edit(R.id.et_info_line2).isEnabled());
    }

    @Test
    public void olderSingleEditFlagUnlocksEveryLine() {
        // A single ep_enableEdit flag unlocks all four lines. On leaving, the screen writes
        // ep_enableEditUpdated and per-line flags such as ep_enableEdit4.
        prefs(EP).edit().putBoolean("ep_enableEdit", true).commit();
        start();
        for (int id : new int[] {R.id.et_info_line1, R.id.et_info_line2, R.id.et_info_line3, R.id.et_info_line4}) {
            assertTrue(edit(id).isEnabled());
        }
        a.onBackPressed();
        assertTrue(prefs(EP).getBoolean("ep_enableEditUpdated", false));
        assertTrue(prefs(EP).getBoolean("ep_enableEdit4", false));
    }

    @Test
    public void confirmSavesWhatFileNamingReads() {
        deviceFix(-33.8568, 151.2153);
        start();
        a.findViewById(R.id.rb_select_pin_cross).performClick();
        waitFor("confirm", () -> a.findViewById(R.id.btn_title_confirm).isEnabled());
        tap(a.findViewById(R.id.btn_title_confirm));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_address_cb", true).putBoolean("ffn_latlng_cb", true)
                .putBoolean("ffn_latlng_dms_cb", false).commit();
        FileNamingActivity fn = Robolectric.buildActivity(FileNamingActivity.class).setup().get();
        assertEquals("Australia__New South Wales__Sydney__Bennelong Point___-33.8568_151.2153___[map].jpg",
                ((TextView) fn.findViewById(R.id.tv_filename_preview)).getText().toString());
    }
}
