/*
 * Robolectric tests run PhotoViewerActivity against real image files written into a
 * DCIM/TimestampCamera folder on mounted external storage, then check its fields, views, dialogs,
 * toasts and started intents. Each photo is 30 plus its minute pixels wide, and a later minute
 * gives a later modified time. A shown bitmap's width therefore tells which file the pager
 * displays, and the newest file comes first. Helpers open the activity with the folder path,
 * advance the main looper, read the page lined up with the pager's scroll, find thumbnail cells in
 * the strip and feed synthetic swipes. The tests cover ordering, paging, bar toggling, row count,
 * selection, sharing, deleting and reloading after a restart.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dratara.weather.timestamp.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreStandIn;

/**
 * Native graphics mode is set so that bitmap creation, compression and decoding give real pixel
 * sizes, which the width and height assertions read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerActivityTest {
    /**
     * The save folder every test fills; it is set fresh in setUp and passed to the activity as its
     * folder_path extra.
     */
    private File folder;
    /**
     * Kept from the latest open() so a test can drive the lifecycle afterwards, as the row and
     * restart tests do.
     */
    private ActivityController<PhotoViewerActivity> controller;

    @Before
    public void setUp() {
        // External storage is reported as mounted before the folder under it is created and used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        folder = new File(Environment.getExternalStorageDirectory(), "DCIM/TimestampCamera");
        // mkdirs also creates DCIM when it is missing, and its result is ignored, so an already
        // existing folder is fine.
        folder.mkdirs();
    }

    /** A photo (30 + minute) x 20 pixels, modified minute minutes after a fixed time. */
    private File photo(String name, int minute, String exifOrientation) throws IOException {
        File f = new File(folder, name);
        // The width encodes the minute, so minute 5 gives a 35 x 20 bitmap.
        Bitmap b = Bitmap.createBitmap(30 + minute, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The format follows the extension, so drawing.png is a real PNG, which the selection
            // test expects to be flagged apart from the JPEGs.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the already compressed file, so this must come after
        // compress.
        if (exifOrientation != null) {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
            exif.saveAttributes();
        }
        // A larger minute gives a later modification time, which the viewer sorts newest first.
        f.setLastModified(1_700_000_000_000L + minute * 60_000L);
        return f;
    }

    /** n camera photos; the newest (index 0 in the viewer) is the last one. */
    private List<File> photos(int n) throws IOException {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < n; i++) {
            // Names are zero-padded to two digits, IMG_00 up to IMG_20 for 21 photos, and file i
            // is 30 + i pixels wide.
            files.add(photo(String.format("IMG_%02d.jpg", i), i, null));
        }
        return files;
    }

    /**
     * setup() takes the activity through create, start, resume and visible, then idle() runs what
     * those steps posted; the controller is stored for later lifecycle calls.
     */
    private PhotoViewerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putExtra("folder_path", folder.getAbsolutePath());
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Advancing the main looper's clock by 500 ms runs the tasks posted to the main thread
        // that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The photo the pager shows. */
    private static Bitmap shown(PhotoViewerActivity a) {
        ViewPager pager = a.viewPager;
        // The scroll is finished first so the page found at scrollX is the one that stays.
        settle(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages not laid out are skipped; the page whose left edge equals the pager's scroll
            // offset is the one on screen.
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                // the fragment manager wraps each page's view in a frame
                return ((BitmapDrawable) ((ImageView) ((ViewGroup) page).getChildAt(0)).getDrawable()).getBitmap();
            }
        }
        // Null when no page lines up, which makes a caller's getWidth fail.
        return null;
    }

    private static View cell(PhotoViewerActivity a, int position) {
        AbsListView grid = a.galleryFragment.recyclerView;
        // Child views exist only for visible cells, so the adapter position is turned into a child
        // index; a position outside the visible range gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void click(PhotoViewerActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String selectAllText(PhotoViewerActivity a) {
        // The select-all label shows the selected count over the total, for example "2/4".
        return ((CheckBox) a.findViewById(R.id.cb_toggle_select_all)).getText().toString();
    }

    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // Six events 20 ms apart: DOWN at i=0, MOVE at 1 to 4 and UP at 5, with x moving linearly,
        // so from 0.8w to 0.2w each step moves 0.12w left.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(t, t + i * 20, action, fromX + (toX - fromX) * i / 5, y, 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // idle lets the pager's snap run, then settle completes the scroll.
        idle();
        settle(v);
    }

    // two frames: the pager's scroll reaches its end, then settles on the page
    private static void settle(View pager) {
        pager.computeScroll();
        pager.computeScroll();
    }

    @Test
    public void opensSaveFolderNewestFirstShowingThePhotoUpright() throws IOException {
        // The three files modified at minutes 0, 1 and 2 are listed as IMG_02, IMG_01, IMG_00.
        photos(2);
        photo("IMG_02.jpg", 2, "6"); // taken turned by 90 degrees
        // elsewhere.jpg is the newest file but is moved up into DCIM, so a count of 3 shows that
        // files outside the save folder are not listed.
        photo("elsewhere.jpg", 9, null).renameTo(new File(folder.getParentFile(), "elsewhere.jpg"));
        PhotoViewerActivity a = open();

        assertEquals(3, a.photoList.size());
        assertEquals("IMG_02.jpg", a.photoList.get(0).get("display_name"));
        assertEquals("IMG_00.jpg", a.photoList.get(2).get("display_name"));
        // IMG_02 is stored 32 x 20, so showing it 20 wide and 32 tall shows the orientation tag
        // was applied.
        Bitmap b = shown(a);
        assertEquals(20, b.getWidth());
        assertEquals(32, b.getHeight());
        assertEquals(3, a.galleryFragment.recyclerView.getChildCount());
        // Outside selection mode the share button shows and the select-all checkbox is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cb_toggle_select_all).getVisibility());
    }

    @Test
    public void swipeGoesToTheNextAndBackToThePreviousPhoto() throws IOException {
        // Viewer index k shows files[6 - k], so index 1 is files[5], 35 pixels wide.
        List<File> files = photos(7); // the one-row strip shows 5
        PhotoViewerActivity a = open();
        int w = a.viewPager.getWidth();
        // Dragging right to left moves to the next, older photo.
        swipe(a.viewPager, w * 0.8f, w * 0.2f);
        assertEquals(1, a.currentIndex);
        assertEquals(files.get(5).getAbsolutePath(), a.currentPath);
        assertEquals(35, shown(a).getWidth());
        ImageView thumb = (ImageView) ((ViewGroup) cell(a, 1)).getChildAt(0);
        // The current photo's thumbnail gets a yellow background.
        assertEquals(Color.YELLOW, ((ColorDrawable) thumb.getBackground()).getColor());
        for (int i = 1; i < 6; i++) {
            swipe(a.viewPager, w * 0.8f, w * 0.2f);
        }
        assertEquals(6, a.currentIndex); // the strip follows to the last thumbnail
        View last = cell(a, 6);
        // Cell 6 must exist and end within the strip's height, so the strip has scrolled to keep
        // the current thumbnail in view.
        assertTrue(last != null && last.getBottom() <= a.galleryFragment.recyclerView.getHeight());
        thumb = (ImageView) ((ViewGroup) last).getChildAt(0);
        assertEquals(Color.YELLOW, ((ColorDrawable) thumb.getBackground()).getColor());
        for (int i = 1; i < 6; i++) {
            swipe(a.viewPager, w * 0.2f, w * 0.8f);
        }

        assertEquals(1, a.currentIndex);
        swipe(a.viewPager, w * 0.2f, w * 0.8f);
        assertEquals(0, a.currentIndex);
        // Index 0 is files[6], 36 pixels wide.
        assertEquals(36, shown(a).getWidth());
        swipe(a.viewPager, w * 0.2f, w * 0.8f); // no page before the first
        assertEquals(0, a.currentIndex);
    }

    @Test
    public void tapOnThePhotoHidesAndShowsTheBars() throws IOException {
        photos(2);
        PhotoViewerActivity a = open();
        // Each click on the page view inside the fragment's frame toggles barVisible together with
        // the top bar and the strip.
        View page = ((ViewGroup) a.viewPager.getChildAt(0)).getChildAt(0);
        page.performClick();
        idle();
        assertFalse(a.barVisible);
        assertEquals(View.GONE, a.findViewById(R.id.layout_top_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recycleview_container).getVisibility());
        page.performClick();
        idle();
        assertTrue(a.barVisible);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_top_bar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.recycleview_container).getVisibility());
    }

    @Test
    public void tapOnAThumbnailShowsThatPhoto() throws IOException {
        List<File> files = photos(3);
        PhotoViewerActivity a = open();
        // Position 2 of three is files[0], 30 pixels wide.
        cell(a, 2).performClick();
        idle();
        assertEquals(2, a.currentIndex);
        assertEquals(files.get(0).getAbsolutePath(), a.currentPath);
        assertEquals(30, shown(a).getWidth());
    }

    @Test
    public void rowsSwitchOneTwoThreeAndAreKept() throws IOException {
        photos(2);
        PhotoViewerActivity a = open();
        // A one-row strip is exactly one cell tall; each click of the row button adds a row,
        // wrapping from 3 back to 1.
        int cell = cell(a, 0).getHeight();
        assertEquals(cell, strip(a));
        click(a, R.id.btn_number_row);
        assertEquals(2, a.numberRow);
        assertEquals(2 * cell, strip(a));
        // The activity is destroyed and a new one opened to show that the row count outlives it.
        controller.pause().stop().destroy();

        a = open();
        assertEquals(2 * cell, strip(a));
        click(a, R.id.btn_number_row);
        assertEquals(3 * cell, strip(a));
        click(a, R.id.btn_number_row);
        assertEquals(cell, strip(a));
    }

    // The height of the thumbnail strip as it shows on screen.
    private static int strip(PhotoViewerActivity a) {
        return a.findViewById(R.id.recycleview_container).getHeight();
    }

    @Test
    public void selectPhotosAllAndNoneThenBackLeavesSelection() throws IOException {
        photos(3);
        // drawing.png at minute 10 is the newest, so it sits at index 0 and cell 1 is IMG_02.
        photo("drawing.png", 10, null);
        PhotoViewerActivity a = open();
        // A long click enters selection mode with that cell selected; later plain clicks toggle
        // cells.
        cell(a, 1).performLongClick();
        assertTrue(a.selectionMode);
        assertEquals("1/4", selectAllText(a));
        cell(a, 2).performClick();
        assertEquals("2/4", selectAllText(a));
        cell(a, 1).performClick();
        assertEquals("1/4", selectAllText(a));
        assertEquals(0, a.currentIndex); // taps select, they do not change the photo

        click(a, R.id.cb_toggle_select_all);
        assertEquals("4/4", selectAllText(a));
        assertTrue(((CheckBox) a.findViewById(R.id.cb_toggle_select_all)).isChecked());
        // Entries follow list order: the -2 is the PNG at index 0, and the 1s are the three
        // selected JPEGs.
        assertEquals("[-2, 1, 1, 1]", a.selectedFlags.toString()); // the PNG is marked as not a JPEG
        click(a, R.id.cb_toggle_select_all);
        assertEquals("0/4", selectAllText(a));
        // With nothing selected the share button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_share).getVisibility());
        cell(a, 3).performClick();

        // The first back leaves selection mode rather than closing; cell 3, selected just before,
        // is dropped, since the next selection starts from zeros.
        a.onBackPressed();
        assertFalse(a.selectionMode);
        assertEquals(View.GONE, a.findViewById(R.id.cb_toggle_select_all).getVisibility());
        assertFalse(a.isFinishing());
        cell(a, 0).performLongClick(); // a new selection starts empty; the PNG is flagged -2
        assertEquals("1/4", selectAllText(a));
        assertEquals("[-2, 0, 0, 0]", a.selectedFlags.toString());
        // The first back leaves the new selection and the second finishes the activity.
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static Intent nextShare(PhotoViewerActivity a) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next share.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share;
    }

    @Test
    public void shareTheCurrentPhotoOrTheSelectedOnes() throws IOException {
        List<File> files = photos(3);
        PhotoViewerActivity a = open();
        click(a, R.id.btn_share);
        ArrayList<Uri> uris = nextShare(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // Index 0 is files[2]; each Uri path is "/root" followed by the file's absolute path.
        assertEquals("/root" + files.get(2).getAbsolutePath(), uris.get(0).getPath());

        // Cells 0 and 2 are files[2] and files[0]; the Uris follow list order, so files[0] is
        // second.
        cell(a, 0).performLongClick();
        cell(a, 2).performClick();
        click(a, R.id.btn_share);
        uris = nextShare(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("/root" + files.get(0).getAbsolutePath(), uris.get(1).getPath());
    }

    @Test
    public void moreThanTwentySelectedAreNotShared() throws IOException {
        photos(21);
        PhotoViewerActivity a = open();
        cell(a, 0).performLongClick();
        // Select all picks 21, above the limit of 20, which hides share but leaves delete.
        click(a, R.id.cb_toggle_select_all);
        assertEquals("21/21", selectAllText(a));
        assertEquals(View.GONE, a.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete).getVisibility());
        // sharePhotos is called directly because its button is hidden; it shows a refusal and
        // starts nothing.
        a.sharePhotos();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can share at most 20 photos at a time.", shadowOf(refusal).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Unselecting one leaves 20, which can be shared again.
        cell(a, 0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_share).getVisibility());
        click(a, R.id.btn_share);
        assertEquals(20, nextShare(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private static AlertDialog confirmDelete(PhotoViewerActivity a, String message) {
        click(a, R.id.btn_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void deleteTheCurrentPhotoAfterConfirming() throws IOException {
        List<File> files = photos(3);
        PhotoViewerActivity a = open();
        // Cancelling keeps the file; the message counts only the current photo.
        confirmDelete(a, "Delete 1 photo?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(files.get(2).exists());

        confirmDelete(a, "Delete 1 photo?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(files.get(2).exists());
        assertEquals(2, a.photoList.size());
        // The next photo moves into index 0: files[1], 31 pixels wide.
        assertEquals(files.get(1).getAbsolutePath(), a.currentPath);
        assertEquals(31, shown(a).getWidth());
    }

    private static void waitForDeleteTask(PhotoViewerActivity a) throws InterruptedException {
        idle(); // the dialog's button
        // The loop sleeps real time and runs the main looper between sleeps, up to 200 rounds of
        // 10 ms, until the progress dialog is no longer showing.
        for (int i = 0; i < 200 && a.progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    @Test
    public void deleteTheSelectedPhotos() throws Exception {
        List<File> files = photos(4);
        PhotoViewerActivity a = open();
        // Positions 1 and 3 of four are files[2] and files[0], while files[3] at position 0 and
        // files[1] stay.
        cell(a, 1).performLongClick();
        cell(a, 3).performClick();
        confirmDelete(a, "Delete 2 photos?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDeleteTask(a);
        assertFalse(files.get(2).exists());
        assertFalse(files.get(0).exists());
        assertTrue(files.get(3).exists());
        assertFalse(a.selectionMode);
        assertEquals(2, a.photoList.size());
        // After the delete, the flags hold one zero per remaining photo and the strip has two
        // cells.
        assertEquals("[0, 0]", a.selectedFlags.toString());
        assertEquals(View.GONE, a.findViewById(R.id.cb_toggle_select_all).getVisibility());
        assertEquals(2, a.galleryFragment.recyclerView.getChildCount());
    }

    @Test
    public void emptyFolderSaysPhotoNotFoundAndCloses() {
        // With no photos the activity shows a toast and finishes during setup.
        PhotoViewerActivity a = open();
        assertEquals("No photos found.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void afterADeleteTheSamePhotoStaysShownOrTheFirstOneIs() throws Exception {
        List<File> files = photos(5);
        PhotoViewerActivity a = open();
        // Position 3 of five is files[1]; the long click then selects position 1, files[3].
        cell(a, 3).performClick();
        idle();
        cell(a, 1).performLongClick();
        confirmDelete(a, "Delete 1 photo?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDeleteTask(a);
        // files[3] was left of the current photo, so the current index drops from 3 to 2.
        assertEquals(2, a.currentIndex); // moved left with its photo
        assertEquals(files.get(1).getAbsolutePath(), a.currentPath);
        assertEquals(31, shown(a).getWidth());

        // Selection mode has ended, so this deletes the current photo, files[1], and index 0 then
        // shows files[4], 34 pixels wide.
        confirmDelete(a, "Delete 1 photo?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, a.currentIndex); // the photo is gone: back to the first
        assertEquals(34, shown(a).getWidth());
    }

    @Test
    public void comingBackShowsNewPhotosAndKeepsTheCurrentOne() throws IOException {
        List<File> files = photos(2);
        PhotoViewerActivity a = open();
        // The activity stops, a newer IMG_05 is written, then restart, start and resume reload the
        // list.
        controller.pause().stop();
        photo("IMG_05.jpg", 5, null);
        controller.restart().start().resume();
        idle();
        assertEquals(3, a.photoList.size());
        assertEquals("IMG_05.jpg", a.photoList.get(0).get("display_name"));
        // files[1] was at index 0; with IMG_05 ahead of it, it moves to index 1 and stays shown,
        // 31 pixels wide.
        assertEquals(1, a.currentIndex);
        assertEquals(files.get(1).getAbsolutePath(), a.currentPath);
        assertEquals(31, shown(a).getWidth());
    }
}
