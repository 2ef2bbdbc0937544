/*
 * Drives MainActivity under Robolectric, with CameraStandIn shadowing the camera and
 * MapServiceStandIn started, and checks how a pinned or live position names the next photo and
 * draws its map. device() runs before each test and resets what the tests share: the camera, an
 * inline AsyncTask executor and the file-naming preferences that the expected names depend on.
 * start() builds and idles the activity and keeps its controller so a test can pause, stop and
 * restart it later. shoot() reads the outcome as sorted file names, pinIcon() as the pin button's
 * drawable, and mapGround() as a count of map-coloured pixels.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dratara.weather.timestamp.camera.activity.FileNamingActivityTest.prefs;
import static com.dratara.weather.timestamp.camera.activity.MainActivityTest.at;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.map.MapHelper;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;

import host.CameraStandIn;
import host.MapServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pin position on the camera screen: its address, coordinates and map, with the map service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.class, CameraStandIn.Surface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinPositionOnCameraTest {
    // Set by start() and kept so a test can drive the lifecycle later, as when a result comes back
    // from the pin screen.
    private ActivityController<MainActivity> controller;

    @Before
    public void device() {
        CameraStandIn.install(null);
        // Runs AsyncTask work on the calling thread, so address and map lookups finish inside the
        // looper idles; the second test swaps this for a list it drains by hand.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MapServiceStandIn.start();
        // commit() writes at once, so the activity reads these flags on start; with them the
        // expected names run country__state__city__street___lat_lng___ and then [map] or [org].
        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_address_cb", true).putBoolean("ffn_latlng_cb", true)
                .putBoolean("ffn_latlng_dms_cb", false).commit();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Runs the main-thread work that setup() posted, so the first lookups have finished before
        // a test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String[] shoot(MainActivity a) {
        a.findViewById(R.id.layout_botbar_camera_capture).performClick();
        // Gives the posted capture work a second of looper time, so the files exist before the
        // folder is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // list() returns null if the folder was never made, and Arrays.sort then throws, failing
        // the test.
        String[] names = new File(a.folderManager.getSaveFolder()).list();
        // Sorting makes the order fixed: "[map]" comes before "[org]" because 'm' sorts before
        // 'o'.
        Arrays.sort(names);
        return names;
    }

    private static int pinIcon(MainActivity a) {
        // Gives the drawable resource the background was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(a.findViewById(R.id.btn_pin_poi_or_cross).getBackground()).getCreatedFromResId();
    }

    /** Pixels of the normal map's ground colour. */
    private static int mapGround(Bitmap b) {
        int n = 0;
        // Samples every second pixel in each direction, a quarter of them: for a 384x384 map, up
        // to 192*192 = 36864 samples.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                // A pixel counts when each of its channels is within 11 of the target, for example
                // red 0xE0 to 0xF8.
                n += Math.abs(Color.red(c) - 0xED) < 12 && Math.abs(Color.green(c) - 0xE6) < 12
                        && Math.abs(Color.blue(c) - 0xD6) < 12 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void crossPositionChosenOnThePinScreenNamesAndMapsTheNextPhoto() {
        MainActivity a = start();
        assertEquals(R.drawable.selector_btn_pin_poi, pinIcon(a));
        a.findViewById(R.id.btn_pin_poi_or_cross).performClick();
        // Only the intent is recorded; EditPoiActivity does not run, so the test writes the
        // preferences it would save.
        Intent pinScreen = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPoiActivity.class.getName(), pinScreen.getComponent().getClassName());

        // what the pin screen saves when the cross is dropped on Hoboken
        SharedPreferences.Editor e = prefs("JK.Fantasy_GMC_EP_V1.2.2.ini").edit().putBoolean("ep_autoPOI", false)
                .putString("ep_line1", "1 Washington Street").putString("ep_line2", "Hoboken")
                .putString("ep_line3", "New Jersey").putString("ep_line4", "United States");
        PreferenceReader.putDouble(e, "ep_latitude", 40.744);
        PreferenceReader.putDouble(e, "ep_longitude", -74.0324);
        e.commit();
        // Pausing and stopping before the result comes in, then restarting, follows the order
        // Android uses when a started activity returns.
        controller.pause().stop();
        shadowOf(a).receiveResult(pinScreen, Activity.RESULT_OK, new Intent());
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The button turns from the POI selector to the cross once a pinned position is in use.
        assertEquals(R.drawable.selector_btn_pin_cross, pinIcon(a));
        Bitmap map = a.locationHolder.locationData.mapBitmap;
        assertNotNull(map);
        assertEquals(384, map.getWidth()); // the middle map size
        String base = "United States__New Jersey__Hoboken__1 Washington Street___40.744_-74.0324___";
        // No location was simulated, so both names come from the pinned address and coordinates
        // alone.
        assertEquals(Arrays.asList(base + "[map].jpg", base + "[org].jpg"), Arrays.asList(shoot(a)));
        File folder = new File(a.folderManager.getSaveFolder());
        // The original photo has no ground-coloured pixels while the [map] copy has over 1000, so
        // the map is drawn into the [map] file only.
        assertEquals(0, mapGround(BitmapFactory.decodeFile(new File(folder, base + "[org].jpg").getPath())));
        assertTrue(mapGround(BitmapFactory.decodeFile(new File(folder, base + "[map].jpg").getPath())) > 1000);
    }

    @Test
    public void aFixThatArrivesDuringTheLastFixsLookupGetsItsOwnAddressAndMap() {
        MainActivity a = start();
        List<Runnable> held = new ArrayList<>();
        // Lookups are now collected instead of run, so Tokyo's stays unfinished while Paris
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        gps.simulateLocation(at(35.6586, 139.7454)); // Tokyo, whose address and map are held back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // updates come every 5 s
        gps.simulateLocation(at(48.8584, 2.2945)); // Paris
        shadowOf(Looper.getMainLooper()).idle();
        // Tasks run first in, first out, with an idle after each so its result is posted before
        // the next runs; the loop also runs any task queued meanwhile.
        while (!held.isEmpty()) {
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Back to inline, so the capture's own work is not held in the list.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Paris's own address in the name shows the second fix was not dropped while Tokyo's
        // lookup was still held.
        assertEquals("France__Ile-de-France__Paris__5 Avenue Anatole France___48.8584_2.2945___[map].jpg",
                shoot(a)[0]);
        // Fetches Paris's map again with the activity's zoom and type at 384x384, so sameAs()
        // holds only if the kept bitmap is Paris's map rather than Tokyo's.
        assertTrue(MapHelper.fetchMapImage(a, 48.8584, 2.2945, Integer.valueOf(a.prefs.settings.mapZoom),
                Integer.valueOf(a.prefs.settings.mapType), 384, 384).sameAs(a.locationHolder.locationData.mapBitmap));
    }

    @Test
    public void poiAddressComesFromTheMapServiceWhenTheGeocoderHasNone() {
        MainActivity a = start();
        // No pin preferences are written here, so the live fix alone decides the address.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(48.8584, 2.2945));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Paris", a.locationHolder.locationData.address.getLocality());
        assertNotNull(a.locationHolder.locationData.mapBitmap);
        assertEquals("France__Ile-de-France__Paris__5 Avenue Anatole France___48.8584_2.2945___[map].jpg",
                shoot(a)[0]);
        // leaving keeps the snapshot the file-naming screen shows
        controller.pause();
        // The locality is read back from nm_line2 of the PoiMap preferences.
        assertEquals("Paris", prefs("JK.Fantasy_PoiMap_V1.2.2.ini").getString("nm_line2", null));
    }
}
