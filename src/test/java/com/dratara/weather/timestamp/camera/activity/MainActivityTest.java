/*
 * Runs the camera screen under Robolectric with the camera shadows from host. It checks the
 * preview size and thumbnail, the default settings and a failed start. It also checks what a shot
 * saves: names built from the file naming settings, original and stamped copies, EXIF data, the
 * chosen folder and its fallback, and capture for another app. The last tests cover how GPS
 * updates are held during a shot and what survives leaving. AsyncTasks run inline, so a shot
 * completes while the main looper is idled, and saved() then lists the save folder. Preferences
 * written before start() act as saved state; the cross position uses the same "ep_" file
 * EditPoiActivity writes.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dratara.weather.timestamp.camera.activity.FileNamingActivityTest.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.settings.CameraSettings;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;

import host.CameraStandIn;
import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.class, CameraStandIn.Surface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void device() {
        // Installs the camera before each test and runs AsyncTask work on the calling thread
        // through InlineExecutorService, so a shot's background work finishes during idle().
        CameraStandIn.install(null);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Intent intent) {
        // setup() brings the activity to resumed and visible, and the looper is then idled so work
        // posted during startup finishes.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static File defaultFolder() {
        // The default save folder, TimestampCamera under the public DCIM directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TimestampCamera");
    }

    private static String[] shoot(MainActivity a) {
        // Clicking the capture bar takes a shot, and the names saved afterwards are returned.
        a.findViewById(R.id.layout_botbar_camera_capture).performClick();
        return saved(a);
    }

    private static String[] saved(MainActivity a) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinner hides after 1 s
        // Lists the folder the activity saves to at this moment, sorted by name so "[map]" comes
        // before "[org]" and comparisons stay stable.
        String[] names = new File(a.folderManager.getSaveFolder()).list();
        Arrays.sort(names);
        return names;
    }

    /** The cross position with its address lines, as EditPoiActivity saves it. */
    private static void crossPosition() {
        // Writes a cross position with ep_autoPOI false and four address lines, so names and
        // stamps use this position rather than GPS.
        SharedPreferences.Editor e = prefs("JK.Fantasy_GMC_EP_V1.2.2.ini").edit().putBoolean("ep_autoPOI", false)
                .putString("ep_line1", "Pier 1").putString("ep_line2", "Hoboken").putString("ep_line3", "NJ")
                .putString("ep_line4", "US");
        PreferenceReader.putDouble(e, "ep_latitude", 40.5);
        PreferenceReader.putDouble(e, "ep_longitude", -74.25);
        e.commit();
    }

    private static int whitePixels(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = b.getPixel(x, y);
                // A pixel counts as white when red, green and blue are all above 230. The bounds
                // are half-open: x runs from x0 to x1 - 1 and y from y0 to y1 - 1.
                n += Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void startShowsPreviewThumbnailAndPin() throws Exception {
        File folder = defaultFolder();
        folder.mkdirs();
        File photo = new File(folder, "old.jpg");
        // A 200x100 JPEG with EXIF orientation 6 is left in the default folder for startup to show
        // as the thumbnail. Orientation 6 is a quarter turn, which makes the shown image taller
        // than wide.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        crossPosition();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        assertFalse(a.isFinishing());
        assertTrue(a.cameraController.previewing);
        // 800x600 pictures: the 4:3 preview fills the 320 px wide portrait screen
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.findViewById(R.id.previewSV).getLayoutParams();
        // The preview is 320 px wide and 320 × 4 / 3 = 426.67 px high, kept as 426.
        assertEquals(320, lp.width);
        assertEquals(426, lp.height);
        Bitmap thumb = ((BitmapDrawable) a.cameraPhotoImage.getDrawable()).getBitmap();
        assertTrue(thumb.getHeight() > thumb.getWidth()); // turned as its EXIF says
        // With ep_autoPOI false, the pin button shows the cross drawable.
        assertEquals(R.drawable.selector_btn_pin_cross,
                shadowOf(a.findViewById(R.id.btn_pin_poi_or_cross).getBackground()).getCreatedFromResId());
    }

    @Test
    public void newUserDefaultsParseAndAreSupported() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        CameraSettings s = a.prefs.settings;
        for (String n : new String[]{s.cameraFace, s.exposureCompensation, s.pictureQuality, s.jpegQuality,
                s.exifMode, s.splitMode, s.mirrorFlag, s.viewerMode, s.soundEnabled}) {
            // Each numeric setting is stored as a string and must parse, since Integer.valueOf
            // throws on anything else and fails the test. The flash and focus modes must be ones
            // the camera offers, and the picture size must match the saved one, 800x600.
            Integer.valueOf(n);
        }
        assertTrue(a.cameraController.flashModes.contains(s.flashMode));
        assertTrue(a.cameraController.focusModes.contains(s.focusMode));
        Camera.Size size = a.cameraController.camera.getParameters().getPictureSize();
        assertEquals(s.pictureWidth + "x" + s.pictureHeight, size.width + "x" + size.height);
        assertEquals("800x600", size.width + "x" + size.height);
    }

    @Test
    public void noCameraOrNoStorageClosesWithItsMessage() {
        // With no camera info, the screen finishes at start with the not-found toast. With storage
        // unmounted, it finishes during create with the no-storage toast.
        ShadowCamera.clearCameraInfo();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.CAMERA_NOT_FOUND), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.AlertMessageNoSD_ForCapture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shutterSavesOriginalAndStampedCopyNamedFromSettings() throws Exception {
        crossPosition();
        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putString("ffn_order0", "latlng")
                .putString("ffn_order5", "custom1").putBoolean("ffn_custom1_cb", true)
                .putString("ffn_custom1_et", "Trip").putBoolean("ffn_cumulative_cb", true)
                .putString("ffn_cumulative_et", "7").putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_address_cb", true).putBoolean("ffn_latlng_cb", true)
                .putBoolean("ffn_latlng_dms_cb", false).commit();
        // The preview is read from the file naming screen before the shot, so the test can show
        // that the saved [map] name equals it.
        String preview = ((TextView) Robolectric.buildActivity(FileNamingActivity.class).setup().get()
                .findViewById(R.id.tv_filename_preview)).getText().toString();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));

        String base = "40.5_-74.25___00007___US__NJ__Hoboken__Pier 1___Trip___";
        assertEquals(Arrays.asList(base + "[map].jpg", base + "[org].jpg"), Arrays.asList(shoot(a)));
        assertEquals(base + "[map].jpg", preview);
        File folder = new File(a.folderManager.getSaveFolder());
        File org = new File(folder, base + "[org].jpg");
        File map = new File(folder, base + "[map].jpg");
        // Each shot raises the stored counter, here from 7 to 8.
        assertEquals("8", prefs("JK.Fantasy_forSaveFilenameFormat.ini").getString("ffn_cumulative_et", null));
        assertNotNull(a.cameraPhotoImage.getDrawable());
        for (File f : new File[]{org, map}) {
            ExifInterface exif = new ExifInterface(f.getPath());
            // Both files keep orientation 6, and their GPS latitude reference is N since 40.5 is
            // north of the equator.
            assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        }
        // upright bottom right of a photo turned by EXIF 6 is the raw top right
        Bitmap orgBitmap = BitmapFactory.decodeFile(org.getPath());
        Bitmap mapBitmap = BitmapFactory.decodeFile(map.getPath());
        assertEquals(800, mapBitmap.getWidth());
        // The original has no white pixels. The stamped copy has more than 200 in the raw
        // top-right quarter (x 400 to 799, y 0 to 299) and none in the lower half (y 300 to 599).
        assertEquals(0, whitePixels(orgBitmap, 0, 0, 800, 600));
        assertTrue(whitePixels(mapBitmap, 400, 0, 800, 300) > 200);
        assertEquals(0, whitePixels(mapBitmap, 0, 300, 800, 600));

        // Volume down also takes a shot, and the new [map] name carries counter 00008.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(Arrays.asList(saved(a)).contains(base.replace("00007", "00008") + "[map].jpg"));
    }

    @Test
    public void gpsAndSaveSettingsChooseTheFilesKept() {
        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_custom1_cb", true).commit();
        // With gps_save "1", the first shot keeps only the stamped [map] file. After exifMode is
        // set to "0", the next shot also keeps [org].
        prefs("camera_settings").edit().putString("gps_save", "1").commit();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList("[SampleStudio]___[map].jpg"), Arrays.asList(shoot(a)));
        a.prefs.photoOptions.exifMode = "0";
        assertEquals(Arrays.asList("[SampleStudio]___[map].jpg", "[SampleStudio]___[org].jpg"), Arrays.asList(shoot(a)));
    }

    private Intent captureFor(Intent request, boolean save) {
        // Shoots and checks that the next activity started for a result is ImageSaveActivity. The
        // chosen button's result is fed back to the camera, which must finish only on save. The
        // returned intent is null on discard and may be null on save.
        MediaStoreStandIn.install();
        MainActivity a = start(request);
        shoot(a);
        Intent shown = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageSaveActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<ImageSaveActivity> confirm = Robolectric.buildActivity(ImageSaveActivity.class, shown).setup();
        confirm.get().findViewById(save ? R.id.btn_save_photo : R.id.btn_discard_photo).performClick();
        assertTrue(confirm.get().isFinishing());
        shadowOf(a).receiveResult(shown, shadowOf(confirm.get()).getResultCode(), shadowOf(confirm.get()).getResultIntent());
        assertEquals(save, a.isFinishing());
        return save ? shadowOf(a).getResultIntent() : null;
    }

    @Test
    public void captureForAnotherAppSavesOrDiscards() throws Exception {
        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_custom2_cb", true).commit();
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        // EXTRA_OUTPUT points at a file in the cache folder. Saving copies the stamped [map] file
        // there byte for byte and returns that Uri along with a "data" extra.
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        Intent result = captureFor(request, true);
        File map = new File(defaultFolder(), "[Tourism]___[map].jpg");
        assertTrue(Arrays.equals(Files.readAllBytes(map.toPath()), Files.readAllBytes(output.toPath())));
        assertEquals(Uri.fromFile(output), result.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertNotNull(result.getParcelableExtra("data"));

        // Without EXTRA_OUTPUT the result is a content Uri. Its name already exists from the first
        // capture, so it gets the suffix (1).
        result = captureFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), true);
        Uri uri = result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("[Tourism]___[map](1).jpg"));

        int before = defaultFolder().list().length;
        // Discarding must leave the folder with the same number of files.
        captureFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), false);
        assertEquals(before, defaultFolder().list().length);

        // an output in a folder that does not exist gets no copy, and the caller is told so
        File lost = new File(output.getParentFile(), "gone/out.jpg");
        assertNull(captureFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lost)), true));
    }

    @Test
    public void chosenFolderIsUsedAndAVanishedOneFallsBack() throws Exception {
        prefs("JK.Fantasy_forSaveFilenameFormat.ini").edit().putBoolean("ffn_datetime_cb", false)
                .putBoolean("ffn_custom3_cb", true).commit();
        File trips = new File(defaultFolder(), "Trips");
        trips.mkdirs();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        a.findViewById(R.id.btn_folder_select).performClick();
        // The folder picker starts at the current folder, the default one. Item 1 in its list is
        // the Trips subfolder created above.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(defaultFolder().getPath(), pick.getStringExtra("folder_path"));
        FolderSelectActivity chooser = Robolectric.buildActivity(FolderSelectActivity.class, pick).setup().get();
        ListView list = chooser.findViewById(R.id.lv_folders);
        assertEquals("Trips", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.btn_folder_choose).performClick();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // Pausing and resuming make the screen read the chosen folder, and idle runs any work
        // posted by resume.
        controller.pause().resume();
        idle();
        assertEquals(trips.getPath(), a.prefs.saveFolderPath);
        assertEquals(Arrays.asList("[WithSomebody]___[map].jpg", "[WithSomebody]___[org].jpg"), Arrays.asList(shoot(a)));

        // Removing Trips after choosing it makes the next shot fall back: the path becomes
        // "default_new", a toast names the lost folder, and the files go to the default folder.
        for (File f : trips.listFiles()) {
            f.delete();
        }
        trips.delete();
        shoot(a);
        assertEquals("default_new", a.prefs.saveFolderPath);
        assertEquals(a.getString(R.string.save_folder_notfound) + " (" + trips.getPath() + ")\n"
                + a.getString(R.string.save_folder_switch_to_default), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(defaultFolder(), "[WithSomebody]___[org].jpg").exists());
    }

    @Test
    public void positionFollowsGpsButWaitsWhileAPhotoIsStamped() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        // The first fix, at latitude 10, takes effect at once. After lockLocation, a fix at 20 is
        // held back even once 6 s have passed, and unlockLocation applies it immediately.
        gps.simulateLocation(at(10, 0));
        idle();
        assertEquals(10, a.locationHolder.locationData.location.getLatitude(), 0);
        a.locationHolder.lockLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // updates come every 5 s
        gps.simulateLocation(at(20, 0));
        idle();
        assertEquals(10, a.locationHolder.locationData.location.getLatitude(), 0);
        a.locationHolder.unlockLocation();
        assertEquals(20, a.locationHolder.locationData.location.getLatitude(), 0);
    }

    @Test
    public void leavingWhileAPhotoIsStampedStillSavesIt() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the shot is still in progress when the
        // screen is destroyed. Running them afterwards must still write the [map] file.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        a.findViewById(R.id.layout_botbar_camera_capture).performClick();
        idle();
        controller.pause().stop().destroy();
        held.forEach(Runnable::run);
        assertTrue(Arrays.asList(saved(a)).toString().contains("[map].jpg"));
    }

    static Location at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Stamps the fix with the current elapsed realtime, so it carries the clock's present
        // time.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void settingsAndLocationSnapshotSurviveLeavingAndComingBack() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // Settings are changed in memory and the file naming screen is opened. A location, address
        // and map image are then set by hand before destroy.
        a.prefs.settings.pictureWidth = "320";
        a.prefs.settings.pictureHeight = "240";
        a.prefs.photoOptions.soundEnabled = "0";
        a.prefs.photoOptions.viewerMode = "3";
        a.findViewById(R.id.btn_file_naming).performClick();
        Location here = new Location("gps");
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        Address address = new Address(java.util.Locale.US);
        address.setAddressLine(0, "5 Av. Anatole France");
        address.setLocality("Paris");
        address.setAdminArea("IDF");
        address.setCountryName("France");
        // set by hand, as the map service would give it
        a.locationHolder.locationData.mapBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        a.locationHolder.locationData.location = here;
        a.locationHolder.locationData.address = address;
        controller.pause().stop().destroy();

        SharedPreferences poi = prefs("JK.Fantasy_PoiMap_V1.2.2.ini");
        assertEquals(48.8584, PreferenceReader.getDouble(poi, "poi_saved_map_latitude", 0), 0);
        assertEquals("5 Av. Anatole France|Paris|IDF|France", poi.getString("nm_line1", "") + "|"
                + poi.getString("nm_line2", "") + "|" + poi.getString("nm_line3", "") + "|" + poi.getString("nm_line4", ""));

        // A new start reads the settings back: the camera gets picture width 320, and the sound
        // and viewer options keep their values. The test also expects shotCount 1 and tickCounter
        // 2.
        a = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(320, a.cameraController.camera.getParameters().getPictureSize().width);
        assertEquals("0", a.prefs.photoOptions.soundEnabled);
        assertEquals("3", a.prefs.photoOptions.viewerMode);
        assertEquals(1, a.prefs.shotCount);
        assertEquals(2, a.prefs.tickCounter);
    }
}
