/*
 * Tests the file naming screen, which builds a preview name from saved settings. The name's parts
 * are date and time, sequence number, custom texts, address lines and coordinates, placed in a
 * saved order, joined by "___" and ending in "___[map].jpg". Tests write preferences first, open
 * the screen with start() and read the preview text. Other tests also check the input filters, the
 * reorder dialog and saving on leaving. The static helpers prefs and touch are reused by the other
 * activity tests in this package.
 */
package com.dratara.weather.timestamp.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;
import com.terlici.dragndroplist.DragNDropListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FileNamingActivityTest {
    private static final String FORMAT = "JK.Fantasy_forSaveFilenameFormat.ini";

    private ActivityController<FileNamingActivity> controller;

    /**
     * Returns the application's private preference file of that name. Robolectric gives each test
     * a fresh application, so values written in one test do not reach the next.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private FileNamingActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the preview is
        // built by the time this returns. The controller is kept so tests can pause or destroy the
        // screen later.
        controller = Robolectric.buildActivity(FileNamingActivity.class).setup();
        return controller.get();
    }

    private static String preview(FileNamingActivity a) {
        return ((TextView) a.findViewById(R.id.tv_filename_preview)).getText().toString();
    }

    private static void click(FileNamingActivity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void newUserSeesDateTimeNameAndOptionsChangeIt() {
        FileNamingActivity a = start();
        // With no saved settings the name is eight digits, an underscore, six digits, a bracketed
        // part and the map suffix.
        assertTrue(preview(a), preview(a).matches("\\d{8}_\\d{6}\\(.+\\)___\\[map\\]\\.jpg"));

        click(a, R.id.ffn_custom1_cb);
        // Turning custom text 1 on puts its default "[SampleStudio]" first, and turning it off
        // removes it.
        assertTrue(preview(a).startsWith("[SampleStudio]___"));
        assertFalse(a.findViewById(R.id.ffn_datetime_cb).isEnabled()); // date and time stay
        click(a, R.id.ffn_custom1_cb);
        assertFalse(preview(a).contains("SampleStudio"));
    }

    @Test
    public void previewFollowsSavedSettingsAndOrder() {
        // ffn_orderN holds the part shown at slot N. Here custom3 moves to the first slot and
        // custom1 to the last, date and time are off, and counter 42 is shown padded to five
        // digits, 00042.
        prefs(FORMAT).edit().putString("ffn_order0", "custom3").putString("ffn_order6", "custom1")
                .putBoolean("ffn_custom3_cb", true).putString("ffn_custom3_et", "Trip")
                .putBoolean("ffn_datetime_cb", false).putBoolean("ffn_cumulative_cb", true)
                .putString("ffn_cumulative_et", "42").commit();
        assertEquals("Trip___00042___[map].jpg", preview(start()));
    }

    @Test
    public void typedForbiddenCharactersAreDropped() {
        FileNamingActivity a = start();
        click(a, R.id.ffn_custom2_cb);
        EditText et = a.findViewById(R.id.ffn_custom2_et);
        et.setText("");
        // The text is appended rather than set, so the filter treats it as typing: the colon,
        // question mark, angle brackets and bar are dropped, leaving ABC.
        et.getText().append("A:B?<C>|");
        assertEquals("ABC", et.getText().toString());
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(preview(a), preview(a).contains("___ABC___"));
    }

    @Test
    public void counterRejectsOutOfRangeAndResets() {
        FileNamingActivity a = start();
        click(a, R.id.ffn_cumulative_cb);
        EditText et = a.findViewById(R.id.ffn_cumulative_et);
        et.setText("");
        // "0" is refused, leaving the field empty, while "99999" is accepted. A sixth 9 would make
        // 999999 and is refused, as is a leading minus, so the text stays 99999.
        et.getText().append("0");
        assertEquals("", et.getText().toString());
        et.getText().append("99999");
        et.getText().append("9");
        et.getText().insert(0, "-");
        assertEquals("99999", et.getText().toString());
        et.getText().delete(0, 1); // "9999" is still in range
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done commits 9999, which the preview shows padded to five digits as 09999.
        assertTrue(preview(a).startsWith("09999___"));

        et.setText(""); // an empty counter falls back to 1
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(preview(a).startsWith("00001___"));
        assertEquals("1", et.getText().toString());

        et.setText("77");
        // The reset button puts the counter back to 1, replacing the typed 77 that was never
        // committed.
        click(a, R.id.ffn_cumulative_btn);
        assertEquals("1", et.getText().toString());
        assertTrue(preview(a).startsWith("00001___"));
    }

    @Test
    public void backWithKeyboardOpenKeepsTypedText() {
        FileNamingActivity a = start();
        click(a, R.id.ffn_custom1_cb);
        EditText et = a.findViewById(R.id.ffn_custom1_et);
        et.setText("Holiday");
        assertFalse(preview(a).contains("Holiday"));
        // Typed text stays out of the preview until it is committed. A Back key seen before the
        // keyboard commits it, and the preview updates once the looper runs.
        et.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(preview(a).startsWith("Holiday___"));
        // Pausing writes the committed text to the format preferences.
        controller.pause();
        assertEquals("Holiday", prefs(FORMAT).getString("ffn_custom1_et", null));
    }

    @Test
    public void weekdayAnd24HourOptions() {
        FileNamingActivity a = start();
        click(a, R.id.ffn_datetime_week_cb);
        click(a, R.id.ffn_datetime_24_cb);
        // With weekday and 24-hour on, the bracketed part moves to sit right after the date, and
        // the hour-and-minute option is disabled. Both choices are saved on pause.
        assertTrue(preview(a), preview(a).matches("\\d{8}\\(.+\\)_\\d{6}___\\[map\\]\\.jpg"));
        assertFalse(((CheckBox) a.findViewById(R.id.ffn_datetime_hour_minute_cb)).isEnabled());
        controller.pause();
        assertTrue(prefs(FORMAT).getBoolean("ffn_datetime_24_cb", false));
        assertTrue(prefs(FORMAT).getBoolean("ffn_datetime_week_cb", false));
    }

    @Test
    public void addressLinesComeFromThePinPositionFiles() {
        prefs("JK.Fantasy_PoiMap_V1.2.2.ini").edit().putString("nm_line1", "5 Main St")
                .putString("nm_line2", "Hoboken").putString("nm_line3", "").putString("nm_line4", "USA").commit();
        prefs(FORMAT).edit().putBoolean("ffn_datetime_cb", false).putBoolean("ffn_address_cb", true).commit();
        FileNamingActivity a = start();
        assertEquals("USA__line3__Hoboken__5 Main St___[map].jpg", preview(a));
        click(a, R.id.ffn_address_line2_cb);
        assertEquals("USA__line3__5 Main St___[map].jpg", preview(a));
        assertFalse(a.findViewById(R.id.ffn_address_line1_cb).isEnabled());
        controller.pause().stop().destroy();

        prefs("JK.Fantasy_GMC_EP_V1.2.2.ini").edit().putBoolean("ep_autoPOI", false)
                .putString("ep_line1", "Pier 1").putString("ep_line4", "US").commit();
        assertEquals("US__-__Pier 1___[map].jpg", preview(start()));
    }

    @Test
    public void decimalAndDmsCoordinates() {
        prefs(FORMAT).edit().putBoolean("ffn_datetime_cb", false).putBoolean("ffn_latlng_cb", true).commit();
        FileNamingActivity a = start();
        // The default position also shows in degrees, minutes and seconds. For latitude, 0.726767
        // × 60 = 43.606 gives 43m and 0.606 × 60 = 36.36s. For longitude, 0.077549 × 60 = 4.653
        // gives 4m and 0.653 × 60 = 39.18s.
        assertEquals("40.726767_-74.077549__40d43m36.36s_-74d4m39.18s___[map].jpg", preview(a));
        // The DMS box starts checked, so this click turns the DMS part off.
        click(a, R.id.ffn_latlng_dms_cb);
        assertEquals("40.726767_-74.077549___[map].jpg", preview(a));
        controller.pause().stop().destroy();

        SharedPreferences.Editor e = prefs("JK.Fantasy_GMC_EP_V1.2.2.ini").edit().putBoolean("ep_autoPOI", false);
        // The saved cross position is shown rounded to six decimals: -33.8567844 becomes
        // -33.856784 and 151.2152967 becomes 151.215297.
        PreferenceReader.putDouble(e, "ep_latitude", -33.8567844);
        PreferenceReader.putDouble(e, "ep_longitude", 151.2152967);
        e.commit();
        assertEquals("-33.856784_151.215297___[map].jpg", preview(start()));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event is recycled once the
        // view has handled it.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static Dialog openOrderDialog(FileNamingActivity a) {
        click(a, R.id.btn_change_order);
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the row at from by its handle onto the row at to. */
    private static void drag(DragNDropListView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handler);
        // All three events share the handle's horizontal centre. The press lands on the handle's
        // centre inside the source row, and the move and release land on the target row's centre.
        // Rows are read with getChildAt, so from and to are visible positions.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, row.getTop() + handle.getTop() + handle.getHeight() / 2f);
        View target = list.getChildAt(to);
        touch(list, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f);
    }

    @Test
    public void reorderByDraggingThenChangeOrCancel() {
        prefs(FORMAT).edit().putBoolean("ffn_custom1_cb", true).commit();
        FileNamingActivity a = start();
        Dialog d = openOrderDialog(a);
        DragNDropListView list = d.findViewById(R.id.lv_change_order);
        assertEquals(7, list.getChildCount());
        // a touch on the label does not drag
        View label = list.getChildAt(0).findViewById(R.id.text);
        // Pressing on the label instead of the handle, then releasing over row 3, must leave row 0
        // unchanged.
        touch(list, MotionEvent.ACTION_DOWN, label.getLeft() + 5, list.getChildAt(0).getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, label.getLeft() + 5, list.getChildAt(3).getTop() + 5);
        assertEquals("Custom text 1", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());

        // Dragging row 0 to row 3 moves Custom text 1 there and brings Sequence number up to row
        // 0. Dragging row 3 to row 1 then gives the order cumulative, custom1, datetime, custom2,
        // which Change saves.
        drag(list, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Custom text 1", ((TextView) list.getChildAt(3).findViewById(R.id.text)).getText());
        assertEquals("Sequence number", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());
        drag(list, 3, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) d.findViewById(R.id.btn_change)).performClick();
        SharedPreferences p = prefs(FORMAT);
        assertEquals("cumulative", p.getString("ffn_order0", null));
        assertEquals("custom1", p.getString("ffn_order1", null));
        assertEquals("datetime", p.getString("ffn_order2", null));
        assertEquals("custom2", p.getString("ffn_order3", null));
        // The counter is off, so the preview starts with the custom text, followed by the date,
        // which begins with 2.
        assertTrue(preview(a), preview(a).startsWith("[SampleStudio]___2"));
        assertFalse(d.isShowing());

        d = openOrderDialog(a);
        drag((DragNDropListView) d.findViewById(R.id.lv_change_order), 0, 6);
        ((Button) d.findViewById(R.id.btn_cancel)).performClick();
        // Cancel drops the dragged order, leaving the saved order and the preview unchanged.
        assertEquals("cumulative", p.getString("ffn_order0", null));
        assertTrue(preview(a).startsWith("[SampleStudio]___2"));
    }

    @Test
    public void settingsAreSavedOnLeaving() {
        FileNamingActivity a = start();
        click(a, R.id.ffn_latlng_cb);
        click(a, R.id.ffn_address_line4_cb);
        ((EditText) a.findViewById(R.id.ffn_custom1_et)).setText("Typed"); // no Done or Enter
        controller.pause().stop().destroy();
        SharedPreferences p = prefs(FORMAT);
        assertEquals("Typed", p.getString("ffn_custom1_et", null));
        assertTrue(p.getBoolean("ffn_latlng_cb", false));
        assertFalse(p.getBoolean("ffn_address_line4_cb", true));
        assertEquals("[Tourism]", p.getString("ffn_custom2_et", null));
        assertEquals("latlng", p.getString("ffn_order5", null));
    }

    @Test
    public void warningDialogListsForbiddenCharacters() {
        FileNamingActivity a = start();
        click(a, R.id.btn_warning_message);
        Dialog d = ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
        // The message must list the forbidden characters separated by spaces. The Java literal
        // holds a single backslash and a single double quote.
        assertTrue(msg.contains("\\ / : * ? \" < > |"));
    }
}
