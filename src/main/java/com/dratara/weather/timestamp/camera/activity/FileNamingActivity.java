/*
 * Builds a file name pattern from seven parts (three custom texts, a running number, date and
 * time, address lines and coordinates), lets the user reorder the parts, and shows a live preview
 * followed by "[map].jpg". The seven order slots, the on/off flags and the texts are fields; they
 * are loaded from one SharedPreferences file in onResume and saved there in onPause and after a
 * reorder. Each part has an option view that is inflated once, cached, and re-added to the content
 * layout in slot order. Its checkbox and editor listeners write into the fields and call
 * updateFilenamePreviewStatus, which copies every view's state into the fields and rebuilds the
 * name through makeFileName and makeTextStringOfOneOption. Address and coordinate text come from
 * two other preference files read once in onCreate, and the change-order dialog rewrites the slots
 * from a drag-and-drop list.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.customcontrol.EditTextWithBackKeyInFileNamingActivity;
import com.dratara.weather.timestamp.camera.filter.ForbiddenCharFilter;
import com.dratara.weather.timestamp.camera.filter.NumberRangeFilter;
import com.dratara.weather.timestamp.camera.util.CoordinateFormatter;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * Everything here runs on the main thread: view listeners, the handler created in onCreate and the
 * lifecycle callbacks all read and write the same fields without locking, so they never
 * interleave.
 */
public class FileNamingActivity extends Activity {
    /**
     * API level of the running device, read once when the activity object is constructed.
     */
    public final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Shows makeFileName's result plus the fixed "[map].jpg" suffix; it is set in
     * updateFilenamePreviewStatus, in onResume and after a reorder, and it takes focus on resume
     * so no text field opens the keyboard.
     */
    TextView textViewFileNamePreview;
    Button btnWarningMessage;
    Button btnChangeOrder;
    LinearLayout mainContentLinearLayout;

    /**
     * Root of each part's inflated layout, null until makeOptionView first builds it. The
     * reference is kept across pause and resume, so a view's checkbox and text state survive while
     * it is detached from the layout.
     */
    View viewCustom1 = null,
            viewCustom2 = null,
            viewCustom3 = null,
            viewCumulative = null,
            viewDatetime = null,
            viewAddress = null,
            viewLatlng = null;

    //option views
    CheckBox cbCustom1Option,
            cbCumulativeOption,
            cbDatetimeOption,
            cbCustom2Option,
            cbAddressOption,
            cbLatlngOption,
            cbCustom3Option;

    /**
     * Panel under each main checkbox; it is VISIBLE while its part is on and GONE while it is off,
     * both when the view is first built and whenever the checkbox listener runs.
     */
    View llContentCustom1Option,
            llContentCumulativeOption,
            llContentDatetimeOption,
            llContentCustom2Option,
            llContentAddressOption,
            llContentLatlngOption,
            llContentCustom3Option;

    /**
     * Text inputs for the three custom texts and the running number;
     * findOptionViewsAndSaveFileNamingFormatSettings copies their contents into custom1Text,
     * custom2Text, custom3Text and cumulativeValue.
     */
    EditTextWithBackKeyInFileNamingActivity etCustom1Option,
            etCumulative,
            etCustom2Option,
            etCustom3Option;

    CheckBox cbYearMonthDayOption,
            cbWeekOption,
            cbHourMinuteOption,
            cb24HourOption,
            cbAddressLine4Option,
            cbAddressLine3Option,
            cbAddressLine2Option,
            cbAddressLine1Option,
            cbLatlngDecimalOption,
            cbLatlngDmsOption;

    /**
     * Sets the running number back to 1 when clicked.
     */
    Button btnCumulative;

    //for latlng and address
    public double e_poiLatitude = 0.0, e_poiLongitude = 0.0;
    /**
     * Address lines of the first location source, read by loadPoiPrefs together with the latitude
     * and longitude above; makeTextStringOfOneOption uses them while e_isAutoPoiEnabled is true.
     */
    public String e_poiLine1 = "", e_poiLine2 = "", e_poiLine3 = "", e_poiLine4 = "";
    /**
     * Picks the source of the address and coordinate parts: true uses the e_poi fields, false the
     * e_ep fields.
     */
    public boolean e_isAutoPoiEnabled = true;
    /**
     * Coordinates and address lines of the second source, read by loadEpPrefs. The line defaults
     * are "-" rather than empty, so a missing line appears as "-" and not as the lineN placeholder
     * that blank lines get.
     */
    public double e_epLatitude = 0.0, e_epLongitude = 0.0;
    public String e_epLine1 = "-", e_epLine2 = "-", e_epLine3 = "-", e_epLine4 = "-";

    //order of the filename options
    String orderSlot0 = "custom1";

    /**
     * Slots 0 to 6 hold the part keys in on-screen and file-name order. Each of the seven keys
     * should appear once: makeOptionViews builds one view per slot, and the change dialog reads
     * back exactly seven entries.
     */
    String orderSlot1 = "cumulative";
    String orderSlot2 = "datetime";
    String orderSlot3 = "custom2";
    String orderSlot4 = "address";
    String orderSlot5 = "latlng";
    String orderSlot6 = "custom3";

    //control variables relative to preference file naming format
    boolean isCustom1NameOptionEnabled = false;
    /**
     * Master on/off flag per part, mirrored from the main checkboxes. These defaults match
     * loadFilenameFormat's defaults, so only the date/time part is on until settings are saved.
     */
    boolean isCumulativeOptionEnabled = false;
    boolean isDatetimeOptionEnabled = true;
    boolean isCustom2NameOptionEnabled = false;
    boolean isAddressOptionEnabled = false;
    boolean isLatlngOptionEnabled = false;
    boolean isCustom3NameOptionEnabled = false;

    /**
     * Sub-option flags of the date/time, address and coordinate parts, each mirrored from one
     * checkbox and saved under its own key.
     */
    boolean isDateOptionEnabled = true;
    boolean isWeekOptionEnabled = false;
    boolean isTimeOptionEnabled = true;
    boolean is24HourOptionEnabled = false;
    boolean isLine4OptionEnabled = true;
    boolean isLine3OptionEnabled = true;
    boolean isLine2OptionEnabled = true;
    boolean isLine1OptionEnabled = true;
    boolean isDecimalLatlngOptionEnabled = true;
    boolean isDmsLatlngOptionEnabled = true;

    /**
     * Custom texts and running number as raw strings; cumulativeValue stays text and is parsed
     * only when the name is built.
     */
    String custom1Text = "[SampleStudio]";
    String cumulativeValue = "1";
    String custom2Text = "[Tourism]";
    String custom3Text = "[WithSomebody]";

    /**
     * Main-thread handler; a message whose what is 512 refreshes the preview. It is null before
     * onCreate and again after onDestroy.
     */
    public Handler f_handler = null;

    //dialog to change order
    Dialog f_changeOrderDlg = null;
    //list view item, Each item has hash map with "name" and "_id"
    ArrayList<Map<String, Object>> displayList = new ArrayList<Map<String, Object>>();
    //list keeping the changed order
    ArrayList<Map<String, Object>> arKeepOrderInfo = new ArrayList<Map<String, Object>>();

    //hide the keyboard and refresh the preview when editing of a custom name is confirmed
    TextView.OnEditorActionListener customNameEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Tracks whether the event was consumed; it stays false for any action that is neither
            // Done, Search nor an Enter key-down.
            boolean handled = false;
            // Soft keyboard Done or Search: leave the field, rebuild the preview from every view,
            // then hide the keyboard using the field's window token.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();

                updateFilenamePreviewStatus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // A hardware Enter key-down takes the same path; the matching key-up fails the
                // ACTION_DOWN test and returns false.
                v.clearFocus();

                updateFilenamePreviewStatus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            // Returning true consumes the action, so the edit text does not also run its default
            // handling for it.
            return handled;
        }
    };

    //hide the keyboard and refresh the preview when editing of the cumulative number is confirmed
    TextView.OnEditorActionListener cumulativeEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Same handling as the custom-text listener. The number is parsed only in
            // makeTextStringOfOneOption, so when the part is on and the field was cleared, this
            // refresh resets it to 1.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();

                updateFilenamePreviewStatus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                v.clearFocus();

                updateFilenamePreviewStatus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    };

    //create handler
    void createHandler() {
        // new Handler() binds to the looper of the calling thread; createHandler is called from
        // onCreate, so messages are handled on the main thread alongside the views.
        f_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 512 triggers a refresh; any other code just reaches the base class.
                if (msg.what == 512) {
                    onDelayedUpdate();
                }
                super.handleMessage(msg);
            }
        };
    }

    //release handler
    void releaseHandler() {
        if (f_handler != null) {
            // Drops every pending message and callback before the reference is cleared, so no
            // preview refresh runs after destruction.
            f_handler.removeCallbacksAndMessages(null);
            f_handler = null;
        }
    }

    /**
     * Target of the 512 message; it does the same work as calling updateFilenamePreviewStatus
     * directly, so it also needs all option views to exist.
     */
    public void onDelayedUpdate() {
        updateFilenamePreviewStatus();
    }
    /**
     * Reads the first location source. PreferenceReader.getDouble is given fallback coordinates,
     * and the address lines fall back to empty strings, which makeTextStringOfOneOption turns into
     * lineN placeholders.
     */
    public void loadPoiPrefs() {
        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_PoiMap_V1.2.2.ini", Context.MODE_PRIVATE);
        e_poiLatitude = PreferenceReader.getDouble(prefs, "poi_saved_map_latitude", 40.726767);
        e_poiLongitude = PreferenceReader.getDouble(prefs, "poi_saved_map_longitude", -74.077549);
        e_poiLine1 = prefs.getString("nm_line1", "");
        e_poiLine2 = prefs.getString("nm_line2", "");
        e_poiLine3 = prefs.getString("nm_line3", "");
        e_poiLine4 = prefs.getString("nm_line4", "");
    }

    /**
     * Reads the flag that picks between the two sources, plus the second source's coordinates and
     * lines; e_isAutoPoiEnabled defaults to true, so the first source is used unless the file says
     * otherwise.
     */
    public void loadEpPrefs() {
        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Context.MODE_PRIVATE);
        e_isAutoPoiEnabled = prefs.getBoolean("ep_autoPOI", true);
        e_epLatitude = PreferenceReader.getDouble(prefs, "ep_latitude", 40.726767);
        e_epLongitude = PreferenceReader.getDouble(prefs, "ep_longitude", -74.077549);
        e_epLine1 = prefs.getString("ep_line1", "-");
        e_epLine2 = prefs.getString("ep_line2", "-");
        e_epLine3 = prefs.getString("ep_line3", "-");
        e_epLine4 = prefs.getString("ep_line4", "-");
    }

    //restore from file
    public void loadFilenameFormat() {
        // Restores every file-name setting. Each default equals the field's initializer, so a
        // first run and a fresh instance agree.
        SharedPreferences p = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Context.MODE_PRIVATE);

        // Order keys are taken as stored with no check. makeOptionView builds nothing for a key
        // that matches none of the seven names, and makeTextStringOfOneOption returns an empty
        // string for it.
        orderSlot0 = p.getString("ffn_order0", "custom1");
        orderSlot1 = p.getString("ffn_order1", "cumulative");
        orderSlot2 = p.getString("ffn_order2", "datetime");
        orderSlot3 = p.getString("ffn_order3", "custom2");
        orderSlot4 = p.getString("ffn_order4", "address");
        orderSlot5 = p.getString("ffn_order5", "latlng");
        orderSlot6 = p.getString("ffn_order6", "custom3");

        isCustom1NameOptionEnabled = p.getBoolean("ffn_custom1_cb", false);
        isCumulativeOptionEnabled = p.getBoolean("ffn_cumulative_cb", false);
        isDatetimeOptionEnabled = p.getBoolean("ffn_datetime_cb", true);
        isCustom2NameOptionEnabled = p.getBoolean("ffn_custom2_cb", false);
        isAddressOptionEnabled = p.getBoolean("ffn_address_cb", false);
        isLatlngOptionEnabled = p.getBoolean("ffn_latlng_cb", false);
        isCustom3NameOptionEnabled = p.getBoolean("ffn_custom3_cb", false);
        isDateOptionEnabled = p.getBoolean("ffn_datetime_ymd_cb", true);
        isWeekOptionEnabled = p.getBoolean("ffn_datetime_week_cb", false);
        isTimeOptionEnabled = p.getBoolean("ffn_datetime_hms_cb", true);
        is24HourOptionEnabled = p.getBoolean("ffn_datetime_24_cb", false);
        isLine4OptionEnabled = p.getBoolean("ffn_address_line4_cb", true);
        isLine3OptionEnabled = p.getBoolean("ffn_address_line3_cb", true);
        isLine2OptionEnabled = p.getBoolean("ffn_address_line2_cb", true);
        isLine1OptionEnabled = p.getBoolean("ffn_address_line1_cb", true);
        isDecimalLatlngOptionEnabled = p.getBoolean("ffn_latlng_decimal_cb", true);
        isDmsLatlngOptionEnabled = p.getBoolean("ffn_latlng_dms_cb", true);
        custom1Text = p.getString("ffn_custom1_et", "[SampleStudio]");
        cumulativeValue = p.getString("ffn_cumulative_et", "1");
        custom2Text = p.getString("ffn_custom2_et", "[Tourism]");
        custom3Text = p.getString("ffn_custom3_et", "[WithSomebody]");
    }

    //save on  file
    public void saveFilenameFormat() {
        // Writes every field under the same keys loadFilenameFormat reads; a key renamed on only
        // one side would make that value fall back to its default on the next load.
        SharedPreferences.Editor e = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Context.MODE_PRIVATE).edit();

        e.putString("ffn_order0", orderSlot0);
        e.putString("ffn_order1", orderSlot1);
        e.putString("ffn_order2", orderSlot2);
        e.putString("ffn_order3", orderSlot3);
        e.putString("ffn_order4", orderSlot4);
        e.putString("ffn_order5", orderSlot5);
        e.putString("ffn_order6", orderSlot6);

        e.putBoolean("ffn_custom1_cb", isCustom1NameOptionEnabled);
        e.putBoolean("ffn_cumulative_cb", isCumulativeOptionEnabled);
        e.putBoolean("ffn_datetime_cb", isDatetimeOptionEnabled);
        e.putBoolean("ffn_custom2_cb", isCustom2NameOptionEnabled);
        e.putBoolean("ffn_address_cb", isAddressOptionEnabled);
        e.putBoolean("ffn_latlng_cb", isLatlngOptionEnabled);
        e.putBoolean("ffn_custom3_cb", isCustom3NameOptionEnabled);

        e.putBoolean("ffn_datetime_ymd_cb", isDateOptionEnabled);
        e.putBoolean("ffn_datetime_week_cb", isWeekOptionEnabled);
        e.putBoolean("ffn_datetime_hms_cb", isTimeOptionEnabled);
        e.putBoolean("ffn_datetime_24_cb", is24HourOptionEnabled);
        e.putBoolean("ffn_address_line4_cb", isLine4OptionEnabled);
        e.putBoolean("ffn_address_line3_cb", isLine3OptionEnabled);
        e.putBoolean("ffn_address_line2_cb", isLine2OptionEnabled);
        e.putBoolean("ffn_address_line1_cb", isLine1OptionEnabled);
        e.putBoolean("ffn_latlng_decimal_cb", isDecimalLatlngOptionEnabled);
        e.putBoolean("ffn_latlng_dms_cb", isDmsLatlngOptionEnabled);

        e.putString("ffn_custom1_et", custom1Text);
        e.putString("ffn_cumulative_et", cumulativeValue);
        e.putString("ffn_custom2_et", custom2Text);
        e.putString("ffn_custom3_et", custom3Text);

        // commit writes synchronously before returning, so a later loadFilenameFormat in onResume
        // reads these values.
        e.commit();
    }

    //make option views
    //this function is to show option view in the content space view
    @SuppressLint("InflateParams")
    void makeOptionView(String key) {
        // Each branch inflates its layout only on the first call, wires the views to the fields
        // and appends the root to mainContentLinearLayout. Later calls just append the cached
        // root, so the order of calls sets the on-screen order.
        if (key.equals("custom1")) {
            if (viewCustom1 == null) {
                // Inflating with a null parent gives a detached view that addView then attaches;
                // the lint warning for this is suppressed on the method.
                viewCustom1 = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_custom1, null);
                mainContentLinearLayout.addView(viewCustom1);

                //custom1 name
                cbCustom1Option = (CheckBox) viewCustom1.findViewById(R.id.ffn_custom1_cb);
                llContentCustom1Option = (LinearLayout) viewCustom1.findViewById(R.id.ffn_custom1_ll_content);
                etCustom1Option = (EditTextWithBackKeyInFileNamingActivity) viewCustom1.findViewById(R.id.ffn_custom1_et);
                etCustom1Option.setMainActivity(this);

                // Checkbox and panel are set from the field before the listener is attached, so
                // this setup does not fire a preview refresh.
                if(isCustom1NameOptionEnabled) {
                    cbCustom1Option.setChecked(true);
                    llContentCustom1Option.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbCustom1Option.setChecked(false);
                    llContentCustom1Option.setVisibility(LinearLayout.GONE);
                }
                // The text is filled only at first build; on later resumes the edit text keeps
                // whatever it held, which onPause has just saved.
                etCustom1Option.setText(custom1Text);



                cbCustom1Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                // Keeps the flag and panel visibility in step with the box, then
                                // rebuilds the preview from all views.
                                if (isChecked) {
                                    isCustom1NameOptionEnabled = true;
                                    llContentCustom1Option.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isCustom1NameOptionEnabled = false;
                                    llContentCustom1Option.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                // All three custom texts share one editor listener.
                etCustom1Option.setOnEditorActionListener(customNameEditorActionListener);

                // setFilters replaces any filters set in the layout, leaving ForbiddenCharFilter
                // as the only one.
                etCustom1Option.setFilters(new InputFilter[]{new ForbiddenCharFilter()});


            } else {
                // Reusing the cached root requires it to be detached first, since adding a view
                // that still has a parent throws; removeOptionViews runs before every rebuild for
                // this reason.
                mainContentLinearLayout.addView(viewCustom1);
            }
        } else if (key.equals("custom2")) {
            // Same steps as custom1, bound to the custom2 views and fields.
            if (viewCustom2 == null) {
                viewCustom2 = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_custom2, null);
                mainContentLinearLayout.addView(viewCustom2);

                //custom2 name
                cbCustom2Option = (CheckBox) viewCustom2.findViewById(R.id.ffn_custom2_cb);
                llContentCustom2Option = (LinearLayout) viewCustom2.findViewById(R.id.ffn_custom2_ll_content);
                etCustom2Option = (EditTextWithBackKeyInFileNamingActivity) viewCustom2.findViewById(R.id.ffn_custom2_et);
                etCustom2Option.setMainActivity(this);

                if(isCustom2NameOptionEnabled) {
                    cbCustom2Option.setChecked(true);
                    llContentCustom2Option.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbCustom2Option.setChecked(false);
                    llContentCustom2Option.setVisibility(LinearLayout.GONE);
                }
                etCustom2Option.setText(custom2Text);


                cbCustom2Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isCustom2NameOptionEnabled = true;
                                    llContentCustom2Option.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isCustom2NameOptionEnabled = false;
                                    llContentCustom2Option.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                etCustom2Option.setOnEditorActionListener(customNameEditorActionListener);

                etCustom2Option.setFilters(new InputFilter[]{new ForbiddenCharFilter()});



            } else {
                mainContentLinearLayout.addView(viewCustom2);
            }
        } else if (key.equals("custom3")) {
            // Same steps as custom1, bound to the custom3 views and fields.
            if (viewCustom3 == null) {
                viewCustom3 = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_custom3, null);
                mainContentLinearLayout.addView(viewCustom3);

                //custom3 name
                cbCustom3Option = (CheckBox) viewCustom3.findViewById(R.id.ffn_custom3_cb);
                llContentCustom3Option = (LinearLayout) viewCustom3.findViewById(R.id.ffn_custom3_ll_content);
                etCustom3Option = (EditTextWithBackKeyInFileNamingActivity) viewCustom3.findViewById(R.id.ffn_custom3_et);
                etCustom3Option.setMainActivity(this);

                if(isCustom3NameOptionEnabled) {
                    cbCustom3Option.setChecked(true);
                    llContentCustom3Option.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbCustom3Option.setChecked(false);
                    llContentCustom3Option.setVisibility(LinearLayout.GONE);
                }
                etCustom3Option.setText(custom3Text);



                cbCustom3Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isCustom3NameOptionEnabled = true;
                                    llContentCustom3Option.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isCustom3NameOptionEnabled = false;
                                    llContentCustom3Option.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                etCustom3Option.setOnEditorActionListener(customNameEditorActionListener);

                etCustom3Option.setFilters(new InputFilter[]{new ForbiddenCharFilter()});


            } else {
                mainContentLinearLayout.addView(viewCustom3);
            }
        } else if (key.equals("cumulative")) {
            if (viewCumulative == null) {
                viewCumulative = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_cumulative, null);
                mainContentLinearLayout.addView(viewCumulative);

                //cumulative number
                cbCumulativeOption = (CheckBox) viewCumulative.findViewById(R.id.ffn_cumulative_cb);
                llContentCumulativeOption = (LinearLayout) viewCumulative.findViewById(R.id.ffn_cumulative_ll_content);
                etCumulative = (EditTextWithBackKeyInFileNamingActivity) viewCumulative.findViewById(R.id.ffn_cumulative_et);
                etCumulative.setMainActivity(this);

                btnCumulative = (Button) viewCumulative.findViewById(R.id.ffn_cumulative_btn);

                if(isCumulativeOptionEnabled) {
                    cbCumulativeOption.setChecked(true);
                    llContentCumulativeOption.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbCumulativeOption.setChecked(false);
                    llContentCumulativeOption.setVisibility(LinearLayout.GONE);
                }
                // The stored value is shown as typed, without zero padding; padding is applied
                // only in the built name.
                etCumulative.setText(cumulativeValue);




                cbCumulativeOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isCumulativeOptionEnabled = true;
                                    llContentCumulativeOption.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isCumulativeOptionEnabled = false;
                                    llContentCumulativeOption.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                etCumulative.setOnEditorActionListener(cumulativeEditorActionListener);

                // NumberRangeFilter is built with the bounds "1" and "99999"; 99999 is the largest
                // value that still fits the five-digit %05d padding.
                etCumulative.setFilters(new InputFilter[]{new NumberRangeFilter("1", "99999")});



                btnCumulative.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resets both the field and the edit text. The refresh then reads
                                // "1" back from the view, so the name shows 00001 when the part is
                                // on.
                                cumulativeValue = "1";
                                etCumulative.setText(cumulativeValue);

                                updateFilenamePreviewStatus();
                            }
                        }
                );


            } else {
                mainContentLinearLayout.addView(viewCumulative);
            }
        } else if (key.equals("datetime")) {
            if (viewDatetime == null) {
                viewDatetime = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_datetime, null);
                mainContentLinearLayout.addView(viewDatetime);

                //datetime
                cbDatetimeOption = (CheckBox) viewDatetime.findViewById(R.id.ffn_datetime_cb);
                llContentDatetimeOption = (LinearLayout) viewDatetime.findViewById(R.id.ffn_datetime_ll_content);
                cbYearMonthDayOption = (CheckBox) viewDatetime.findViewById(R.id.ffn_datetime_year_month_day_cb);
                cbWeekOption = (CheckBox) viewDatetime.findViewById(R.id.ffn_datetime_week_cb);
                cbHourMinuteOption = (CheckBox) viewDatetime.findViewById(R.id.ffn_datetime_hour_minute_cb);
                cb24HourOption = (CheckBox) viewDatetime.findViewById(R.id.ffn_datetime_24_cb);

                // Master box and panel are set from the field before any listener exists.
                if(isDatetimeOptionEnabled) {
                    cbDatetimeOption.setChecked(true);
                    llContentDatetimeOption.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbDatetimeOption.setChecked(false);
                    llContentDatetimeOption.setVisibility(LinearLayout.GONE);
                }

                if(isDateOptionEnabled) {
                    cbYearMonthDayOption.setChecked(true);
                } else {
                    cbYearMonthDayOption.setChecked(false);
                }

                if(isWeekOptionEnabled) {
                    cbWeekOption.setChecked(true);
                } else {
                    cbWeekOption.setChecked(false);
                }
                if(isTimeOptionEnabled) {
                    cbHourMinuteOption.setChecked(true);
                } else {
                    cbHourMinuteOption.setChecked(false);
                }
                if(is24HourOptionEnabled) {
                    cb24HourOption.setChecked(true);
                } else {
                    cb24HourOption.setChecked(false);
                }

                // The master, date and hour-minute boxes are disabled, so they keep their stored
                // state; with default settings the date/time part is always on.
                cbDatetimeOption.setEnabled(false);
                cbYearMonthDayOption.setEnabled(false);
                cbHourMinuteOption.setEnabled(false);



                // Only the week and 24-hour boxes get listeners, because the other three cannot be
                // toggled.
                cbWeekOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isWeekOptionEnabled = true;
                                } else {
                                    isWeekOptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                cb24HourOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    is24HourOptionEnabled = true;
                                } else {
                                    is24HourOptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );


            } else {
                mainContentLinearLayout.addView(viewDatetime);
            }
        } else if (key.equals("address")) {
            if (viewAddress == null) {
                viewAddress = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_address, null);
                mainContentLinearLayout.addView(viewAddress);

                cbAddressOption = (CheckBox) viewAddress.findViewById(R.id.ffn_address_cb);
                llContentAddressOption = (LinearLayout) viewAddress.findViewById(R.id.ffn_address_ll_content);
                cbAddressLine4Option = (CheckBox) viewAddress.findViewById(R.id.ffn_address_line4_cb);
                cbAddressLine3Option = (CheckBox) viewAddress.findViewById(R.id.ffn_address_line3_cb);
                cbAddressLine2Option = (CheckBox) viewAddress.findViewById(R.id.ffn_address_line2_cb);
                cbAddressLine1Option = (CheckBox) viewAddress.findViewById(R.id.ffn_address_line1_cb);

                // Master box, panel and the four line boxes are set from the fields before
                // listeners are attached.
                if(isAddressOptionEnabled) {
                    cbAddressOption.setChecked(true);
                    llContentAddressOption.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbAddressOption.setChecked(false);
                    llContentAddressOption.setVisibility(LinearLayout.GONE);
                }

                if(isLine4OptionEnabled) {
                    cbAddressLine4Option.setChecked(true);
                } else {
                    cbAddressLine4Option.setChecked(false);
                }
                if(isLine3OptionEnabled) {
                    cbAddressLine3Option.setChecked(true);
                } else {
                    cbAddressLine3Option.setChecked(false);
                }
                if(isLine2OptionEnabled) {
                    cbAddressLine2Option.setChecked(true);
                } else {
                    cbAddressLine2Option.setChecked(false);
                }
                if(isLine1OptionEnabled) {
                    cbAddressLine1Option.setChecked(true);
                } else {
                    cbAddressLine1Option.setChecked(false);
                }





                cbAddressOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isAddressOptionEnabled = true;
                                    llContentAddressOption.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isAddressOptionEnabled = false;
                                    llContentAddressOption.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );

                cbAddressLine1Option.setEnabled(false);



                cbAddressLine4Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isLine4OptionEnabled = true;
                                } else {
                                    isLine4OptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );
                cbAddressLine3Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isLine3OptionEnabled = true;
                                } else {
                                    isLine3OptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );
                cbAddressLine2Option.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isLine2OptionEnabled = true;
                                } else {
                                    isLine2OptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );


            } else {
                mainContentLinearLayout.addView(viewAddress);
            }
        } else if (key.equals("latlng")) {
            if (viewLatlng == null) {
                viewLatlng = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ffn_ll_latlng, null);
                mainContentLinearLayout.addView(viewLatlng);

                cbLatlngOption = (CheckBox) viewLatlng.findViewById(R.id.ffn_latlng_cb);
                llContentLatlngOption = (LinearLayout) viewLatlng.findViewById(R.id.ffn_latlng_ll_content);
                cbLatlngDecimalOption = (CheckBox) viewLatlng.findViewById(R.id.ffn_latlng_decimal_cb);
                cbLatlngDmsOption = (CheckBox) viewLatlng.findViewById(R.id.ffn_latlng_dms_cb);

                // Master box, panel and both format boxes are set from the fields before listeners
                // are attached.
                if(isLatlngOptionEnabled) {
                    cbLatlngOption.setChecked(true);
                    llContentLatlngOption.setVisibility(LinearLayout.VISIBLE);
                } else {
                    cbLatlngOption.setChecked(false);
                    llContentLatlngOption.setVisibility(LinearLayout.GONE);
                }

                if(isDecimalLatlngOptionEnabled) {
                    cbLatlngDecimalOption.setChecked(true);
                } else {
                    cbLatlngDecimalOption.setChecked(false);
                }

                if(isDmsLatlngOptionEnabled) {
                    cbLatlngDmsOption.setChecked(true);
                } else {
                    cbLatlngDmsOption.setChecked(false);
                }

                cbLatlngOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isLatlngOptionEnabled = true;
                                    llContentLatlngOption.setVisibility(LinearLayout.VISIBLE);
                                } else {
                                    isLatlngOptionEnabled = false;
                                    llContentLatlngOption.setVisibility(LinearLayout.GONE);
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );


                // Decimal and DMS can be on together; with both off the coordinate part yields an
                // empty string and is left out of the name.
                cbLatlngDecimalOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isDecimalLatlngOptionEnabled = true;
                                } else {
                                    isDecimalLatlngOptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );
                cbLatlngDmsOption.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                if (isChecked) {
                                    isDmsLatlngOptionEnabled = true;
                                } else {
                                    isDmsLatlngOptionEnabled = false;
                                }
                                updateFilenamePreviewStatus();
                            }
                        }
                );


            } else {
                mainContentLinearLayout.addView(viewLatlng);
            }
        }
    }

    //make option views of all options
    @SuppressLint("InflateParams")
    void makeOptionViews() {

        // Builds or re-adds the seven views in slot order. The layout must be empty first, as it
        // is on the first resume and after removeOptionViews in onPause and in the reorder
        // handler.
        makeOptionView(orderSlot0);
        makeOptionView(orderSlot1);
        makeOptionView(orderSlot2);
        makeOptionView(orderSlot3);
        makeOptionView(orderSlot4);
        makeOptionView(orderSlot5);
        makeOptionView(orderSlot6);
    }

    //remove all option view
    void removeOptionViews() {
        // Only detaches the views; the cached fields still hold them, with their checkbox and text
        // state.
        mainContentLinearLayout.removeAllViews();
    }

    //make text string of one file name option
    String makeTextStringOfOneOption(String key) {
        // Returns the text of one part, or an empty string when the part is off or the key is
        // unknown; makeFileName then leaves that part out.
        String ret = "";
        if (key.equals("custom1")) {
            if (isCustom1NameOptionEnabled) {
                ret = custom1Text;
            }
        } else if (key.equals("custom2")) {
            if (isCustom2NameOptionEnabled) {
                ret = custom2Text;
            }
        } else if (key.equals("custom3")) {
            if (isCustom3NameOptionEnabled) {
                ret = custom3Text;
            }
        } else if (key.equals("cumulative")) {
            if (isCumulativeOptionEnabled) {
                try {
                    // Pads to at least five digits: "42" gives 00042, while "123456" stays 123456
                    // because the width is only a minimum.
                    ret = String.format(Locale.US, "%05d", Integer.valueOf(cumulativeValue));
                } catch (NullPointerException | IllegalFormatException | NumberFormatException e) {
                    // An empty, non-numeric or too-large value, such as "" after the field is
                    // cleared, falls back to 1 in the name, in the field and in the edit text.
                    ret = "00001";
                    cumulativeValue = "1";
                    etCumulative.setText("1");
                }
            }
        } else if (key.equals("datetime")) {
            if (isDatetimeOptionEnabled) {
                // The current time is read on each build, so the preview changes every time it is
                // rebuilt.
                long time = System.currentTimeMillis();

                Date date = new Date(time);
                CharSequence sYearMonthDay, sTime;
                // The date part is always present: eight digits for year, month and day, plus the
                // weekday in the default locale in parentheses when the week option is on.
                if (isWeekOptionEnabled) {
                    sYearMonthDay = DateFormat.format("yyyyMMdd(E)", date.getTime());
                } else {
                    sYearMonthDay = DateFormat.format("yyyyMMdd", date.getTime());
                }

                // The time part is always present too: a 24-hour clock, or a 12-hour clock with
                // the AM/PM marker in parentheses.
                if (is24HourOptionEnabled) {
                    sTime = DateFormat.format("kkmmss", date.getTime()); //24 hours
                } else {
                    sTime = DateFormat.format("hhmmss(aa)", date.getTime());
                }

                // Date and time are joined with one underscore, so they stay apart from the "___"
                // that makeFileName puts between parts.
                ret = sYearMonthDay.toString() + "_" + sTime.toString();
            }
        } else if (key.equals("address")) {

            if (isAddressOptionEnabled) {
                boolean isDelimiterNeeded = false;

                // While e_isAutoPoiEnabled is true the e_poi lines are read; the else branch
                // repeats the same steps with the e_ep lines.
                if (e_isAutoPoiEnabled) {
                    if (isLine4OptionEnabled) {
                        String line4 = e_poiLine4;
                        if (line4.trim().length() == 0) {
                            line4 = "line4";
                        }
                        ret += line4;
                        isDelimiterNeeded = true;
                    }

                    if (isLine3OptionEnabled) {
                        String line3 = e_poiLine3;
                        if (line3.trim().length() == 0) {
                            line3 = "line3";
                        }
                        // A separator goes in only if an earlier line was written; otherwise this
                        // line is the first and sets the flag for the lines after it.
                        if (isDelimiterNeeded) {
                            ret += "__";
                        } else {
                            isDelimiterNeeded = true;
                        }
                        ret += line3;
                    }

                    if (isLine2OptionEnabled) {
                        String line2 = e_poiLine2;
                        if (line2.trim().length() == 0) {
                            line2 = "line2";
                        }
                        if (isDelimiterNeeded) {
                            ret += "__";
                        } else {
                            isDelimiterNeeded = true;
                        }
                        ret += line2;
                    }

                    if (isLine1OptionEnabled) {
                        String line1 = e_poiLine1;
                        if (line1.trim().length() == 0) {
                            line1 = "line1";
                        }
                        if (isDelimiterNeeded) {
                            ret += "__";
                        }
                        ret += line1;
                    }
                } else {
                    // Same order, placeholders and separators, reading the second source's lines.
                    if (isLine4OptionEnabled) {
                        String line4 = e_epLine4;
                        if (line4.trim().length() == 0) {
                            line4 = "line4";
                        }
                        ret += line4;
                        isDelimiterNeeded = true;
                    }

                    if (isLine3OptionEnabled) {
                        String line3 = e_epLine3;
                        if (line3.trim().length() == 0) {
                            line3 = "line3";
                        }
                        if (isDelimiterNeeded) {
                            ret += "__";
                        } else {
                            isDelimiterNeeded = true;
                        }
                        ret += line3;
                    }

                    if (isLine2OptionEnabled) {
                        String line2 = e_epLine2;
                        if (line2.trim().length() == 0) {
                            line2 = "line2";
                        }
                        if (isDelimiterNeeded) {
                            ret += "__";
                        } else {
                            isDelimiterNeeded = true;
                        }
                        ret += line2;
                    }

                    if (isLine1OptionEnabled) {
                        String line1 = e_epLine1;
                        if (line1.trim().length() == 0) {
                            line1 = "line1";
                        }
                        if (isDelimiterNeeded) {
                            ret += "__";
                        }
                        ret += line1;
                    }
                }
            }
        } else if (key.equals("latlng")) {
            if (isLatlngOptionEnabled) {
                // The decimal form is latitude and longitude, each rounded to 6 places by
                // CoordinateFormatter.round and joined with "_"; when both forms are on, the DMS
                // form follows after "__".
                boolean isDelimiterNeeded = false;

                // Same source choice as the address part: e_poi coordinates while
                // e_isAutoPoiEnabled is true, e_ep coordinates otherwise.
                if (e_isAutoPoiEnabled) {
                    if (isDecimalLatlngOptionEnabled) {
                        double latitude = e_poiLatitude;
                        double longitude = e_poiLongitude;

                        String coordDecimal =
                                String.valueOf
                                        (CoordinateFormatter.round(latitude, 6)) + "_" +
                                        String.valueOf
                                                (CoordinateFormatter.round(longitude, 6));

                        ret += coordDecimal;
                        isDelimiterNeeded = true;
                    }

                    if (isDmsLatlngOptionEnabled) {
                        double latitude = e_poiLatitude;
                        double longitude = e_poiLongitude;

                        // DMS strings come from CoordinateFormatter.toDms, latitude then
                        // longitude, joined with a single underscore.
                        String coordDms =
                                CoordinateFormatter.toDms(latitude) + "_" +
                                        CoordinateFormatter.toDms(longitude);

                        // The separator is added only if the decimal form was written first.
                        if (isDelimiterNeeded) {
                            ret += "__";
                        }
                        ret += coordDms;
                    }
                } else {
                    // Same two forms and separators, reading the second source's coordinates.
                    if (isDecimalLatlngOptionEnabled) {
                        double latitude = e_epLatitude;
                        double longitude = e_epLongitude;

                        String coordDecimal =
                                String.valueOf(CoordinateFormatter.round(latitude, 6)) + "_" +
                                        String.valueOf(CoordinateFormatter.round(longitude, 6));

                        ret += coordDecimal;
                        isDelimiterNeeded = true;
                    }

                    if (isDmsLatlngOptionEnabled) {
                        double latitude = e_epLatitude;
                        double longitude = e_epLongitude;

                        String coordDms =
                                CoordinateFormatter.toDms(latitude) + "_" +
                                        CoordinateFormatter.toDms(longitude);

                        if (isDelimiterNeeded) {
                            ret += "__";
                        }
                        ret += coordDms;
                    }
                }
            }
        }

        return ret;
    }

    //make filename string of ordered options
    //Help User to know effects of naming automatically when he changes some filename naming option
    //Make string with ___ after each option and strip characters not allowed in file names
    String makeFileName() {
        // Every non-blank part is followed by "___", so the name keeps a trailing separator. With
        // only the date/time part on, the preview reads the date, "_", the time, then
        // "___[map].jpg".
        String fn = "";

        String s0 = makeTextStringOfOneOption(orderSlot0);
        // The blank test trims, but the untrimmed text is appended, so leading or trailing spaces
        // in a custom text stay in the name.
        if (s0.trim().length() > 0) {
            fn += s0;
            fn += "___";
        }

        String s1 = makeTextStringOfOneOption(orderSlot1);
        if (s1.trim().length() > 0) {
            fn += s1;
            fn += "___";
        }

        String s2 = makeTextStringOfOneOption(orderSlot2);
        if (s2.trim().length() > 0) {
            fn += s2;
            fn += "___";
        }


        String s3 = makeTextStringOfOneOption(orderSlot3);
        if (s3.trim().length() > 0) {
            fn += s3;
            fn += "___";
        }

        String s4 = makeTextStringOfOneOption(orderSlot4);
        if (s4.trim().length() > 0) {
            fn += s4;
            fn += "___";
        }

        String s5 = makeTextStringOfOneOption(orderSlot5);
        if (s5.trim().length() > 0) {
            fn += s5;
            fn += "___";
        }

        String s6 = makeTextStringOfOneOption(orderSlot6);
        if (s6.trim().length() > 0) {
            fn += s6;
            fn += "___";
        }

        // Removes the nine characters listed in the warning dialog from the whole joined name, so
        // a custom text "a/b" becomes "ab"; underscores are not touched.
        fn = fn.replace("\\", "").replace("/", "").replace(":", "").replace("*", "").replace("?", "").replace("\"", "").replace("<", "").replace(">", "").replace("|", "");
        return fn;
    }

    //save the option values of check box and content of edittexts to variables
    void findOptionViewsAndSaveFileNamingFormatSettings() {
        // Copies every option view's state into the fields. Each view is dereferenced, so all
        // seven parts must have been built by makeOptionViews before this runs.
        isCustom1NameOptionEnabled = cbCustom1Option.isChecked();
        isCustom2NameOptionEnabled = cbCustom2Option.isChecked();
        isCustom3NameOptionEnabled = cbCustom3Option.isChecked();
        isCumulativeOptionEnabled = cbCumulativeOption.isChecked();
        isDatetimeOptionEnabled = cbDatetimeOption.isChecked();
        isAddressOptionEnabled = cbAddressOption.isChecked();
        isLatlngOptionEnabled = cbLatlngOption.isChecked();
        isDateOptionEnabled = cbYearMonthDayOption.isChecked();
        isWeekOptionEnabled = cbWeekOption.isChecked();
        isTimeOptionEnabled = cbHourMinuteOption.isChecked();
        is24HourOptionEnabled = cb24HourOption.isChecked();
        isLine4OptionEnabled = cbAddressLine4Option.isChecked();
        isLine3OptionEnabled = cbAddressLine3Option.isChecked();
        isLine2OptionEnabled = cbAddressLine2Option.isChecked();
        isLine1OptionEnabled = cbAddressLine1Option.isChecked();
        isDecimalLatlngOptionEnabled = cbLatlngDecimalOption.isChecked();
        isDmsLatlngOptionEnabled = cbLatlngDmsOption.isChecked();
        custom1Text = etCustom1Option.getText().toString();
        custom2Text = etCustom2Option.getText().toString();
        custom3Text = etCustom3Option.getText().toString();
        // The running number is copied as raw text; it is only checked when
        // makeTextStringOfOneOption parses it.
        cumulativeValue = etCumulative.getText().toString();
    }

    //read the option views and update the file name preview
    void updateFilenamePreviewStatus() {
        // Views first, then the name: makeFileName reads only the fields, so without this step
        // text typed but not yet confirmed would be left out of the preview.
        findOptionViewsAndSaveFileNamingFormatSettings();
        String fn = makeFileName();
        // The suffix is added only for display; makeFileName returns the name without it.
        textViewFileNamePreview.setText(fn + "[map].jpg");
    }

    //focus to textView filename at first not to open keyboard
    void focusTextViewFileName() {
        // Making the preview focusable in touch mode lets it take focus, so no edit text gets it
        // when the screen appears and the keyboard stays closed.
        textViewFileNamePreview.setFocusableInTouchMode(true);
        textViewFileNamePreview.requestFocus();
    }

    //add ffn info to arrays which insert items into lv
    void addFfnInfoToDisplayAndOrderArray(String strKey) {
        // Maps a part key to its display name and id. An unknown key still adds an entry, with
        // empty name and id.
        String strName = "",
                strId = "";

        if (strKey.equals("custom1")) {
            strName = getString(R.string.FFA_custom1);
            strId = "custom1";
        } else if (strKey.equals("custom2")) {
            strName = getString(R.string.FFA_custom2);
            strId = "custom2";
        } else if (strKey.equals("custom3")) {
            strName = getString(R.string.FFA_custom3);
            strId = "custom3";
        } else if (strKey.equals("cumulative")) {
            strName = getString(R.string.FFA_cumulative_number);
            strId = "cumulative";
        } else if (strKey.equals("datetime")) {
            strName = getString(R.string.FFA_datetime);
            strId = "datetime";
        } else if (strKey.equals("address")) {
            strName = getString(R.string.FFA_address);
            strId = "address";
        } else if (strKey.equals("latlng")) {
            strName = getString(R.string.FFA_latlng);
            strId = "latlng";
        }


        // The same map object goes into both lists, so they share entries while their order can
        // differ after a drag.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("name", strName);
        item.put("_id", strId);
        displayList.add(item);
        arKeepOrderInfo.add(item);
    }

    //OnCreate method call when the activity is initialized at first time
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The handler is created before the layout and lasts until onDestroy releases it.
        createHandler();
        setContentView(R.layout.activity_file_naming);

        // The location sources are read only here, not in onResume, so later writes to those files
        // show up only after onCreate runs again.
        loadEpPrefs();
        loadPoiPrefs();


        //preview of the file name
        textViewFileNamePreview = (TextView) findViewById(R.id.tv_filename_preview);

        //shows the characters not allowed in file names
        btnWarningMessage = (Button) findViewById(R.id.btn_warning_message);
        //opens the dialog to change the order of the options
        btnChangeOrder = (Button) findViewById(R.id.btn_change_order);
        //inner contents of activity
        mainContentLinearLayout = (LinearLayout) findViewById(R.id.ll_content);



        //set warning dialog
        btnWarningMessage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each click; its message lists the same nine
                        // characters that makeFileName strips.
                        final Dialog alertDlg = new Dialog(FileNamingActivity.this);
                        alertDlg.setContentView(R.layout.warning_filename_naming_dialog);
                        alertDlg.setTitle(getString(R.string.FFA_filename_naming_limitation_message_0));

                        TextView tv = (TextView) alertDlg.findViewById(R.id.tv_message);
                        String strMsg = "";
                        strMsg +=
                                getString(R.string.FFA_filename_naming_limitation_message_1) +
                                        "\n";
                        strMsg +=
                                "      \\ / : * ? \" < > |";

                        strMsg +=
                                "\n\n";

                        strMsg +=
                                getString(R.string.FFA_filename_naming_limitation_message_2);


                        tv.setText(strMsg);

                        alertDlg.setCancelable(true);
                        alertDlg.show();
                    }
                }
        );

        //set dialog to change order
        btnChangeOrder.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each click; its list is refilled from the
                        // current slots, so a cancelled drag leaves the slots unchanged.
                        f_changeOrderDlg = new Dialog(FileNamingActivity.this);
                        f_changeOrderDlg.setContentView(R.layout.ffn_change_order_dialog);
                        f_changeOrderDlg.setCancelable(true);
                        f_changeOrderDlg.setTitle(getString(R.string.FFA_dlg_title));


                        TextView text = (TextView) f_changeOrderDlg.findViewById(R.id.tv_message);
                        text.setText(getString(R.string.FFA_dlg_message));

                        //change order
                        DragNDropListView listView = (DragNDropListView)f_changeOrderDlg.findViewById(R.id.lv_change_order);

                        // Clearing first keeps repeated openings from adding duplicate entries to
                        // either list.
                        displayList.clear();
                        arKeepOrderInfo.clear();

                        //save file naming format to display list view to keep same order
                        addFfnInfoToDisplayAndOrderArray(orderSlot0);
                        addFfnInfoToDisplayAndOrderArray(orderSlot1);
                        addFfnInfoToDisplayAndOrderArray(orderSlot2);
                        addFfnInfoToDisplayAndOrderArray(orderSlot3);
                        addFfnInfoToDisplayAndOrderArray(orderSlot4);
                        addFfnInfoToDisplayAndOrderArray(orderSlot5);
                        addFfnInfoToDisplayAndOrderArray(orderSlot6);

                        // The adapter shows each map's "name" entry in R.id.text of the item
                        // layout.
                        listView.setDragNDropAdapter(
                                new DragNDropSimpleAdapter(
                                        FileNamingActivity.this,
                                        displayList,
                                        R.layout.ffn_lv_item,
                                        new String[]{"name"},
                                        new int[]{R.id.text},
                                        R.id.handler
                                )
                        );


                        //set listener for dragging of list view items
                        //only order array is modified, not display array
                        listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
                            @Override
                            public void onItemDrag(DragNDropListView parent, View view, int position, long id) {

                            }

                            @Override
                            public void onItemDrop(DragNDropListView parent, View view, int start, int end, long id) {
                                // Moves the dropped entry in the order list only. With start 0 and
                                // end 2 on [a, b, c, ...], removing a gives [b, c, ...] and
                                // inserting at 2 gives [b, c, a, ...].
                                Map<String, Object> modifiedItem = arKeepOrderInfo.remove(start);
                                arKeepOrderInfo.add(end, modifiedItem);
                            }
                        });


                        Button btnChange = (Button) f_changeOrderDlg.findViewById(R.id.btn_change);
                        Button btnCancel = (Button) f_changeOrderDlg.findViewById(R.id.btn_cancel);


                        btnChange.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Reads exactly seven ids, the size of the list built
                                        // above, into the slots in their new order.
                                        orderSlot0 = (String)arKeepOrderInfo.get(0).get("_id");
                                        orderSlot1 = (String)arKeepOrderInfo.get(1).get("_id");
                                        orderSlot2 = (String)arKeepOrderInfo.get(2).get("_id");
                                        orderSlot3 = (String)arKeepOrderInfo.get(3).get("_id");
                                        orderSlot4 = (String)arKeepOrderInfo.get(4).get("_id");
                                        orderSlot5 = (String)arKeepOrderInfo.get(5).get("_id");
                                        orderSlot6 = (String)arKeepOrderInfo.get(6).get("_id");

                                        // Only the order changed here; the other fields were
                                        // already kept in step by the view listeners.
                                        saveFilenameFormat();


                                        // Detach, then re-add in the new order; the cached views
                                        // keep their checkbox and text state.
                                        removeOptionViews();
                                        makeOptionViews();

                                        // The name is rebuilt straight from the fields, without
                                        // copying the views into them first.
                                        String fn = makeFileName();
                                        textViewFileNamePreview.setText(fn + "[map].jpg");

                                        f_changeOrderDlg.dismiss();
                                    }
                                }
                        );

                        btnCancel.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel only closes the dialog; the slots stay as they
                                        // were.
                                        f_changeOrderDlg.dismiss();
                                    }
                                }
                        );

                        f_changeOrderDlg.show();
                    }
                }
        );

        initPlaceholder();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    //onResume method call when the activity is displayed again
    @Override
    protected void onResume() {
        super.onResume();

        // Settings are loaded first so that views built for the first time start from saved
        // values; views that already exist are re-added as they are, holding the state onPause
        // saved from them.
        loadFilenameFormat();
        makeOptionViews();

        //focus the preview so the keyboard does not open
        focusTextViewFileName();

        // Built straight from the freshly loaded fields, without reading the views first.
        String fn = makeFileName();
        textViewFileNamePreview.setText(fn + "[map].jpg");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    //onPause method call when the activity is paused
    @Override
    protected void onPause() {
        super.onPause();
        // The format is read from the views and saved before they are removed, so text typed
        // without Done or Enter is kept too.
        findOptionViewsAndSaveFileNamingFormatSettings();
        saveFilenameFormat();

        // Detaching the views lets the next makeOptionViews re-add the cached roots without a
        // parent conflict.
        removeOptionViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //onDestroy method call when the activity is destroyed
    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped before the base teardown, so no refresh runs
        // against a destroyed activity.
        releaseHandler();
        super.onDestroy();
    }

    private void initPlaceholder() {
    }

}
