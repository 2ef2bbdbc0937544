/*
 * Runs a map screen where the user picks a location and edits its latitude, longitude and four
 * text lines, then saves them to SharedPreferences and returns RESULT_OK. onCreate binds views,
 * loads saved values and builds a Google Play services location client, showing a loading dialog
 * until that client answers. onStart connects the client, onResume starts a geocoding thread and
 * picks POI or cross mode through the handler, and onPause stops the thread. In cross mode the
 * thread takes the newest point from pendingPoints, reverse-geocodes it and stores the result in
 * geocodeResult, and UpdateInfoRunnable copies it into the fields on the UI thread, skipping lines
 * the user has unlocked. Text edits are applied by saveEdits, which moves the map and copies the
 * fields back into the saved state.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.customcontrol.EditTextWithBackKey;
import com.dratara.weather.timestamp.camera.util.AddressUtils;
import com.dratara.weather.timestamp.camera.util.ButtonUtils;
import com.dratara.weather.timestamp.camera.util.PreferenceReader;
import com.dratara.weather.timestamp.camera.map.MapHelper;
import com.dratara.weather.timestamp.camera.map.GeoPoint;
import com.dratara.weather.timestamp.camera.map.FallbackGeocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditPoiActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Wraps the map; init(this) runs in onCreate, and setLocation, refreshMap and redrawMap are
	 * called in that order whenever the centre changes.
	 */
	MapHelper mapHelper = new MapHelper();
	/**
	 * True while content1Container covers the whole root layout; onBackPressed checks it so that
	 * it shrinks the map before it leaves.
	 */
	Boolean fullScreen = false;
	/**
	 * Set when any coordinate or line field gains focus and cleared by saveEdits, so a back press
	 * while editing applies the edits instead of closing the screen.
	 */
	boolean editing = false;
	/**
	 * Points waiting to be reverse-geocoded; GeocodeThread locks on this list, drains it and
	 * geocodes only the last entry, so code adding to it must also lock on it.
	 */
	public List<GeoPoint> pendingPoints = new ArrayList<GeoPoint>();
	Location lastLocation = null;
	protected Location currentLocation = null;
	protected boolean connected = false;
	/**
	 * Replaced with a new instance by stopGeocodeThread, because a Thread object can be started
	 * only once.
	 */
	GeocodeThread geocodeThread = null;
	/**
	 * Handed from GeocodeThread to UpdateInfoRunnable; both sides lock on this same object, which
	 * is never reassigned.
	 */
	GeocodeResult geocodeResult = new GeocodeResult();
	/**
	 * Created lazily on the geocoding thread and then reused.
	 */
	Geocoder geocoder = null;
	/**
	 * Spinner position of the chosen map type, passed unchanged to mapHelper.setMapType.
	 */
	public int selectedMapType = 0;
	public float mapZoomLevel = 15f;
	/**
	 * True for POI mode, false for cross mode; UpdateInfoRunnable fills the fields only when it is
	 * false.
	 */
	boolean autoPoi = true;
	/**
	 * Single flag read by loadPrefs to seed the four per-line flags the first time;
	 * enableEditUpdated records that this seeding has been done.
	 */
	boolean enableEdit = false;
	boolean enableEditUpdated = false;
	/**
	 * Per-line lock state: true means the user may type in that line and geocoding results leave
	 * it untouched.
	 */
	boolean enableEdit1 = false;
	boolean enableEdit2 = false;
	boolean enableEdit3 = false;
	boolean enableEdit4 = false;
	/**
	 * Current chosen position in degrees, loaded from and saved to preferences; saveEdits,
	 * moveToCurrentLocation and UpdateInfoRunnable all overwrite it.
	 */
	double latitude = 0;
	double longitude = 0;
	/**
	 * A value of "-" in all four lines means nothing has been saved yet, which makes
	 * moveToCurrentLocation look up the device position.
	 */
	String line1Text = "-";
	String line2Text = "-";
	String line3Text = "-";
	String line4Text = "-";
	/**
	 * Guards the one-time measurement in the pre-draw listener.
	 */
	Boolean layoutDone = false;
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the UI thread.
	 */
	public Handler handler = null;
	/**
	 * Tells stopGeocodeThread whether there is a running thread to interrupt.
	 */
	boolean threadStarted = false;

	/**
	 * Message codes: 512 applies the edits through saveEdits, 768 switches to cross mode and 769
	 * to POI mode. onResume posts 768 or 769 with a 10 ms delay, so the switch runs after onResume
	 * has returned.
	 */
	void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// apply the edited values
				if (msg.what == 512) {
					saveEdits();
				}

				// switch to cross mode
				if (msg.what == 768) {
					switchPinMode(true);
				}

				// switch to POI mode
				if (msg.what == 769) {
					switchPinMode(false);
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Drops any queued mode-switch or save messages so none runs after the activity is destroyed;
	 * handler is nulled, so nothing may post to it afterwards.
	 */
	void releaseHandler() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapHelper.init(this);

		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_edit_poi);

		// Order matters: bindViews needs the content view, and loadPrefs must run before onResume
		// reads the edit flags and autoPoi. The geocoding thread is only created here and is
		// started in onResume.
		initHandler();
		bindViews();
		loadPrefs();
		initLocation();

		geocodeThread = new GeocodeThread(this);

		// The client is built here but connected in onStart; its callbacks set connected, which
		// ends the wait in the task below.
		buildApiClient();
		// Holds a modal loading dialog open while a background thread polls connected every 200
		// ms. Once connected turns true the thread waits 500 ms more and onPostExecute dismisses
		// the dialog on the UI thread. The loop ends only when onConnected or onConnectionFailed
		// sets connected.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Wait until the API client has answered
				while (connected == false) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// Close the progress dialog
				loadingDialog.dismiss();
				super.onPostExecute(unused);
			}

			// onPreExecute runs on the UI thread before doInBackground starts, so loadingDialog is
			// assigned before onPostExecute dismisses it.
			@Override
			protected void onPreExecute() {
				// Display a progress dialog
				loadingDialog = ProgressDialog.show(EditPoiActivity.this,
						getString(R.string.ProgressDlg_Title_Loading),
						getString(R.string.ProgressDlg_Message_Loading));
				super.onPreExecute();
			}
		}.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connects each time the activity becomes visible; onStop disconnects.
		apiClient.connect();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		apiClient.connect();
	}

	@Override
	protected void onPostResume() {

		super.onPostResume();
	}

	/**
	 * Wires the latitude and longitude fields: the keyboard action or Enter applies edits, gaining
	 * focus snapshots the current text for rollback, and a text watcher clamps typed values to the
	 * valid range.
	 */
	void bindLatLngListeners() {

		latitudeEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				// Done or Search from the soft keyboard, or a hardware Enter key-down, applies all
				// edits and hides the keyboard; returning true consumes the action so the default
				// handling does not also run.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(latitudeEdit.getWindowToken(),
							0);
					flag = true;
				} else if (event != null) {
					// Only the key-down half of Enter is handled, so one press applies the edits
					// once.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								latitudeEdit.getWindowToken(), 0);
						flag = true;
					}
				}
				return flag;
			}
		});

		latitudeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Returns the map container to its small slot, snapshots both coordinate texts so
				// saveEdits can restore them if parsing fails, and marks the screen as editing.
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});

		latitudeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Clamps latitude to -90..90 after each edit; for example typing 95 becomes 90.
			// Calling setText here fires this watcher again, but the new text is in range so it
			// stops there. Partial input such as "-" or "." fails to parse and is left alone so
			// the user can keep typing.
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					String st = s.toString();
					if (st != null) {
						if (st.length() > 0) {
							try {
								Double value = Double.valueOf(st);
								if (value > 90) {
									latitudeEdit.setText("90");
								}
								if (value < -90) {
									latitudeEdit.setText("-90");
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}
			}
		});

		// Same handling as the latitude field, with the keyboard hidden through this field's
		// window token.
		longitudeEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(longitudeEdit.getWindowToken(),
							0);

					flag = true;
				} else if (event != null) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								longitudeEdit.getWindowToken(), 0);

						flag = true;
					}
				}
				return flag;
			}
		});

		// Same focus handling as latitude; both coordinate texts are snapshotted whichever field
		// gains focus.
		longitudeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});

		longitudeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Clamps longitude to -180..180 in the same way; 200 becomes 180 and -181 becomes
			// -180.
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					String st = s.toString();
					if (st != null) {
						if (st.length() > 0) {
							try {
								Double value = Double.valueOf(st);
								if (value > 180) {
									longitudeEdit.setText("180");
								}
								if (value < -180) {
									longitudeEdit.setText("-180");
								}
							} catch (NumberFormatException e) {
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Gives the four text lines the same Enter and focus behaviour as the coordinate fields.
	 * Gaining focus on a line also snapshots the latitude and longitude texts, so a later
	 * saveEdits rollback uses whatever those fields held when editing began. The lines have no
	 * text watcher, so any text is accepted.
	 */
	void bindLineListeners() {
		line1Edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(line1Edit.getWindowToken(), 0);
					flag = true;
				} else if (event != null) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								line1Edit.getWindowToken(), 0);
						flag = true;
					}
				}
				return flag;
			}
		});

		line1Edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});

		line2Edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(line2Edit.getWindowToken(), 0);
					flag = true;
				} else if (event != null) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								line2Edit.getWindowToken(), 0);

						flag = true;
					}
				}
				return flag;
			}
		});

		line2Edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});

		line3Edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(line3Edit.getWindowToken(), 0);
					flag = true;
				} else if (event != null) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								line3Edit.getWindowToken(), 0);
						flag = true;
					}
				}
				return flag;
			}
		});

		line3Edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});

		line4Edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;

				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					saveEdits();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(line4Edit.getWindowToken(), 0);
					flag = true;
				} else if (event != null) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						saveEdits();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								line4Edit.getWindowToken(), 0);
						flag = true;
					}
				}
				return flag;
			}
		});

		line4Edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					content1Container.setLayoutParams(params);
					savedLatitudeText = latitudeEdit.getText().toString();
					savedLongitudeText = longitudeEdit.getText().toString();
					editing = true;
				}
			}
		});
	}

	/**
	 * Runs on every return to the screen: starts the geocoding thread, attaches the field
	 * listeners, queues the mode switch and reapplies the saved lock state to the four lines.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		startGeocodeThread();

		// Giving focus to this text view keeps the edit fields unfocused, so editing stays false
		// until the user taps one.
		latLngAfterText.setFocusableInTouchMode(true);
		latLngAfterText.requestFocus();

		bindLatLngListeners();
		bindLineListeners();

		// The mode is switched through the handler rather than directly; 769 selects POI mode and
		// 768 cross mode, matching autoPoi.
		if (autoPoi == true) {
			Message msg = handler.obtainMessage();
			msg.what = 769;
			handler.sendMessageDelayed(msg, 10);
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 768;
			handler.sendMessageDelayed(msg, 10);
		}

		fullScreenButton.setVisibility(View.VISIBLE);

		// Edit Enable / Disable
		setEditLineEnabled(1, enableEdit1);
		// Applies the stored flags to the views without flipping them, unlike toggleEditLine.
		setEditLineEnabled(2, enableEdit2);
		setEditLineEnabled(3, enableEdit3);
		setEditLineEnabled(4, enableEdit4);
		updateInfoText();

		// INVISIBLE keeps the placeholder's space in the layout, so it still gives the measured
		// size and position for the visible map container.
		contentLayout1.setVisibility(View.INVISIBLE);
		content1Container.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {

		// Stopped on every pause; onResume then starts a fresh thread.
		stopGeocodeThread();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Disconnects only a connected client; connected itself is not reset here, so
		// getFusedLocation also checks isConnected.
		if (apiClient.isConnected()) {
			apiClient.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseHandler();
	}

	/**
	 * Back is handled in three steps: while a field is being edited it only applies the edits;
	 * otherwise, if the map is full screen, it only restores the small layout; only in the
	 * remaining case does it save preferences and close with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		if (editing == true) {
			saveEdits();
		} else {
			if (fullScreen == true) {

				fullScreen = false;
				android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
						.getLayoutParams();
				params.width = contentWidth;
				params.height = contentHeight;
				params.topMargin = contentTopMargin;
				params.leftMargin = contentLeftMargin;
				content1Container.setLayoutParams(params);
				fullScreenButton.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.to_full_screen_normal));

			} else {
				// savePrefs writes synchronously, so the values are stored before the activity
				// finishes.
				savePrefs();

				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		}

	}

	/**
	 * Layout geometry measured once in the pre-draw listener: root values are the full layout
	 * size, content values the size and offset of the small map slot. Until that listener runs
	 * they are all 0.
	 */
	FrameLayout rootLayout;
	int rootWidth;
	int rootHeight;
	int contentWidth;
	int contentHeight;
	int contentTopMargin;
	int contentLeftMargin;
	LinearLayout titleBar;
	Button titleBackButton;
	Button titleConfirmButton;
	LinearLayout poiCrossSelectLayout;
	RadioButton pinPoiRadio;
	RadioButton pinCrossRadio;
	LinearLayout mapLatLongLayout;
	LinearLayout manualEditLayout;
	LinearLayout blackScreenLayout;
	LinearLayout contentLayout1;
	FrameLayout content1Container;
	public Button fullScreenButton;
	FrameLayout crossCenterLayout;
	public Spinner mapTypeSpinner;
	TextView latLngAfterText;
	EditTextWithBackKey latitudeEdit;
	EditTextWithBackKey longitudeEdit;
	TextView altitudeText;
	EditTextWithBackKey line1Edit;
	EditTextWithBackKey line2Edit;
	EditTextWithBackKey line3Edit;
	EditTextWithBackKey line4Edit;
	Button enableEdit1Button;
	Button enableEdit2Button;
	Button enableEdit3Button;
	Button enableEdit4Button;
	TextView lineInfoText;
	/**
	 * Latitude and longitude text as it was when a field last gained focus; saveEdits restores
	 * these if the new text does not parse.
	 */
	String savedLatitudeText;
	String savedLongitudeText;
	ProgressDialog loadingDialog;

	/**
	 * bestProvider is chosen once in initLocation; getBestKnownLocation queries all enabled
	 * providers itself.
	 */
	LocationManager locationManager;
	String bestProvider;

	/**
	 * Looks up every view, adds the map-type, radio, lock and title-bar listeners, and registers a
	 * pre-draw listener that measures the small map slot once. The confirm button starts disabled
	 * and is enabled by UpdateInfoRunnable after the first geocoding result.
	 */
	private void bindViews() {

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		titleBar = (LinearLayout) findViewById(R.id.ll_title_bar);
		titleBackButton = (Button) findViewById(R.id.btn_title_back);
		titleConfirmButton = (Button) findViewById(R.id.btn_title_confirm);
		titleConfirmButton.setEnabled(false);
		poiCrossSelectLayout = (LinearLayout) findViewById(R.id.ll_poi_cross_select);
		pinPoiRadio = (RadioButton) findViewById(R.id.rb_select_pin_poi);
		pinCrossRadio = (RadioButton) findViewById(R.id.rb_select_pin_cross);
		mapLatLongLayout = (LinearLayout) findViewById(R.id.ll_map_latlong);
		manualEditLayout = (LinearLayout) findViewById(R.id.ll_manual_edit_content);
		blackScreenLayout = (LinearLayout) findViewById(R.id.ll_black_screen);
		contentLayout1 = (LinearLayout) findViewById(R.id.layout_content1);
		content1Container = (FrameLayout) findViewById(R.id.content1_container);
		fullScreenButton = (Button) findViewById(R.id.btn_content1_normal_full_screen);
		// setAlpha takes 0 to 255, so 170 draws the button background about two-thirds opaque.
		fullScreenButton.getBackground().setAlpha(170);
		crossCenterLayout = (FrameLayout) findViewById(R.id.fl_cross_center);
		mapTypeSpinner = (Spinner) findViewById(R.id.content1_sp_map_type);
		mapTypeSpinner.getBackground().setAlpha(170);
		// The spinner position is kept in selectedMapType for the activity and passed straight to
		// mapHelper.setMapType.
		mapTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				selectedMapType = position;
				mapHelper.setMapType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		latLngAfterText = (TextView) findViewById(R.id.tv_editLatLngAfter);
		latitudeEdit = (EditTextWithBackKey) findViewById(R.id.et_info_Latitude);
		longitudeEdit = (EditTextWithBackKey) findViewById(R.id.et_info_Longitude);
		altitudeText = (TextView) findViewById(R.id.et_info_Altitude);
		line1Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line1);
		line2Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line2);
		line3Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line3);
		line4Edit = (EditTextWithBackKey) findViewById(R.id.et_info_line4);
		enableEdit1Button = (Button) findViewById(R.id.btn_edit_enable1);
		enableEdit2Button = (Button) findViewById(R.id.btn_edit_enable2);
		enableEdit3Button = (Button) findViewById(R.id.btn_edit_enable3);
		enableEdit4Button = (Button) findViewById(R.id.btn_edit_enable4);
		lineInfoText = (TextView) findViewById(R.id.tv_line1to4_info);

		latitudeEdit.setMainActivity(this);
		longitudeEdit.setMainActivity(this);
		line1Edit.setMainActivity(this);
		line2Edit.setMainActivity(this);
		line3Edit.setMainActivity(this);
		line4Edit.setMainActivity(this);

		ViewTreeObserver observer = rootLayout.getViewTreeObserver(); // 取得observer
		// Measures on the first pre-draw, when sizes are known but nothing has been drawn yet;
		// layoutDone keeps later passes from overwriting the values, and returning true lets
		// drawing go ahead.
		observer.addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (layoutDone == false) {

					int topHeight = titleBar.getHeight()
							+ poiCrossSelectLayout.getHeight();

					rootWidth = rootLayout.getWidth();
					rootHeight = rootLayout.getHeight();
					contentWidth = contentLayout1.getWidth();
					contentHeight = contentLayout1.getHeight();

					// The slot's top is the map layout's own top margin, plus the title bar and
					// mode-selector heights above it, plus its top padding; for example 10 + (48 +
					// 40) + 4 = 102 pixels. The left offset is the left margin plus the left
					// padding.
					contentTopMargin = ((LinearLayout.LayoutParams) mapLatLongLayout
							.getLayoutParams()).topMargin
							+ topHeight + mapLatLongLayout.getPaddingTop();
					contentLeftMargin = ((LinearLayout.LayoutParams) mapLatLongLayout
							.getLayoutParams()).leftMargin
							+ mapLatLongLayout.getPaddingLeft();

					// set small size
					android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
							.getLayoutParams();
					params.width = contentWidth;
					params.height = contentHeight;
					params.topMargin = contentTopMargin;
					params.leftMargin = contentLeftMargin;
					// content1Container sits in the FrameLayout root, so these margins place it
					// over the slot measured above, anchored at the top left.
					params.bottomMargin = 0;
					params.gravity = Gravity.LEFT | Gravity.TOP;
					content1Container.setLayoutParams(params);

					layoutDone = true;

				}
				return true;
			}
		});

		// The title buttons react to raw touches instead of clicks so they can swap between
		// pressed and normal backgrounds.
		titleBackButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTitleBackTouch(v, event);
			}
		});

		titleConfirmButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTitleConfirmTouch(v, event);
			}
		});

		fullScreenButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onFullScreenTouch(v, event);
			}
		});

		// The radio buttons set autoPoi directly, so the chosen mode is saved by savePrefs and
		// restored on the next onResume.
		OnClickListener radioListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Perform action on clicks
				switch (v.getId()) {
				case R.id.rb_select_pin_poi:
					autoPoi = true;

					switchPinMode(false);
					break;
				case R.id.rb_select_pin_cross:
					autoPoi = false;

					switchPinMode(true);
					break;
				}
			}
		};

		pinPoiRadio.setOnClickListener(radioListener);
		pinCrossRadio.setOnClickListener(radioListener);

		// Edit Enable / Disable

		enableEdit1Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditLine(1);
			}
		});

		enableEdit2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditLine(2);
			}
		});

		enableEdit3Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditLine(3);
			}
		});

		enableEdit4Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditLine(4);
			}
		});

	}

	/**
	 * Cross mode moves the manual-edit panel to left margin 0 and the map container back to its
	 * slot, recentres the map and writes the saved values into the fields. POI mode pushes both
	 * views right by rootWidth, off the visible area. Both branches also set the radio buttons,
	 * since this is called from the handler as well as from the radios.
	 */
	void switchPinMode(boolean isCrossSwitch) {
		if (isCrossSwitch == true) {
			pinPoiRadio.setChecked(false);
			pinCrossRadio.setChecked(true);

			android.widget.FrameLayout.LayoutParams params2 = (android.widget.FrameLayout.LayoutParams) manualEditLayout
					.getLayoutParams();
			params2.leftMargin = 0;
			manualEditLayout.setLayoutParams(params2);

			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
					.getLayoutParams();
			params.leftMargin = contentLeftMargin;
			content1Container.setLayoutParams(params);

			// Update info
			moveToCurrentLocation();

			// Concatenating a double gives Java's default text form, for example 40.726767, which
			// saveEdits can parse back with Double.valueOf.
			latitudeEdit.setText("" + latitude);
			longitudeEdit.setText("" + longitude);

			line1Edit.setText(line1Text);
			line2Edit.setText(line2Text);
			line3Edit.setText(line3Text);
			line4Edit.setText(line4Text);
		} else {
			pinPoiRadio.setChecked(true);
			pinCrossRadio.setChecked(false);

			android.widget.FrameLayout.LayoutParams params2 = (android.widget.FrameLayout.LayoutParams) manualEditLayout
					.getLayoutParams();
			params2.leftMargin = rootWidth;
			manualEditLayout.setLayoutParams(params2);

			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
					.getLayoutParams();
			params.leftMargin = rootWidth;
			content1Container.setLayoutParams(params);
		}

	}

	void updateInfoText() {
		int selectedCount = 0;
		int disabledCount = 0;
		String info = "";

		if (enableEdit1 == true) {
			selectedCount++;
			info += (getString(R.string.map_info_line1) + " ");
		}
		if (enableEdit2 == true) {
			selectedCount++;
			info += (getString(R.string.map_info_line2) + " ");
		}
		if (enableEdit3 == true) {
			selectedCount++;
			info += (getString(R.string.map_info_line3) + " ");
		}
		if (enableEdit4 == true) {
			selectedCount++;
			info += (getString(R.string.map_info_line4) + " ");
		}
		if (selectedCount > 0) {
			info += (": " + getString(R.string.EnableEdit_StopUpdateAddressWhenMapMove));
			info += "\n";
		}

		if (enableEdit1 == false) {
			disabledCount++;
			info += (getString(R.string.map_info_line1) + " ");
		}
		if (enableEdit2 == false) {
			disabledCount++;
			info += (getString(R.string.map_info_line2) + " ");
		}
		if (enableEdit3 == false) {
			disabledCount++;
			info += (getString(R.string.map_info_line3) + " ");
		}
		if (enableEdit4 == false) {
			disabledCount++;
			info += (getString(R.string.map_info_line4) + " ");
		}

		if (disabledCount > 0) {
			info += (": " + getString(R.string.DisableEdit_StartUpdateAddressWhenMapMove));
		}

		lineInfoText.setText(info);
	}

	/**
	 * Flips one line's lock flag, updates that field's enabled state, background and button image,
	 * then refreshes the info text. An id outside 1 to 4 changes nothing except the refresh.
	 */
	void toggleEditLine(int id) {
		if (id == 1) {
			enableEdit1 = !enableEdit1;
			if (enableEdit1 == true) {
				line1Edit.setEnabled(true);
				// White is for an editable line; 0xFFAAAAAA is opaque grey for a
				// locked one.
				line1Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit1Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line1Edit.setEnabled(false);
				line1Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit1Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 2) {
			enableEdit2 = !enableEdit2;
			if (enableEdit2 == true) {
				line2Edit.setEnabled(true);
				line2Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit2Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line2Edit.setEnabled(false);
				line2Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit2Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 3) {
			enableEdit3 = !enableEdit3;
			if (enableEdit3 == true) {
				line3Edit.setEnabled(true);
				line3Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit3Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line3Edit.setEnabled(false);
				line3Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit3Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 4) {
			enableEdit4 = !enableEdit4;
			if (enableEdit4 == true) {
				line4Edit.setEnabled(true);
				line4Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit4Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line4Edit.setEnabled(false);
				line4Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit4Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		updateInfoText();
	}

	/**
	 * Applies a given flag to one line's views without changing the flag and without refreshing
	 * the info text; onResume uses it to show the loaded state.
	 */
	void setEditLineEnabled(int id, boolean editEnabled) {
		if (id == 1) {
			if (editEnabled == true) {
				line1Edit.setEnabled(true);
				line1Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit1Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line1Edit.setEnabled(false);
				line1Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit1Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 2) {
			if (editEnabled == true) {
				line2Edit.setEnabled(true);
				line2Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit2Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line2Edit.setEnabled(false);
				line2Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit2Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 3) {
			if (editEnabled == true) {
				line3Edit.setEnabled(true);
				line3Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit3Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line3Edit.setEnabled(false);
				line3Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit3Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
		if (id == 4) {
			if (editEnabled == true) {
				line4Edit.setEnabled(true);
				line4Edit.setBackgroundColor(Color.WHITE);
				ButtonUtils.setBackground(enableEdit4Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_disable));
			} else {
				line4Edit.setEnabled(false);
				line4Edit.setBackgroundColor(0xFFAAAAAA);
				ButtonUtils.setBackground(enableEdit4Button, getResources()
						.getDrawable(R.drawable.selector_btn_edit_enable));
			}
		}
	}

	/**
	 * Shows the pressed background on touch down; on touch up it restores the background, saves
	 * preferences and finishes with RESULT_OK and an empty intent. The up event is acted on
	 * wherever the finger is lifted. Returning false leaves the event to the button's own
	 * handling.
	 */
	public boolean onTitleBackTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			titleBackButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.rect_blue_btn_press));
			break;

		case MotionEvent.ACTION_UP:
			titleBackButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.rect_blue_btn_normal));

			savePrefs();

			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
			break;
		}

		return false;
	}

	/**
	 * Behaves exactly like the back button; the confirm button differs only in starting disabled
	 * until a geocoding result arrives.
	 */
	public boolean onTitleConfirmTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			titleConfirmButton.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.rect_blue_btn_press));
			break;

		case MotionEvent.ACTION_UP:
			titleConfirmButton.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.rect_blue_btn_normal));

			savePrefs();

			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
			break;
		}

		return false;
	}

	/**
	 * Chooses the direction from the container's current height: a height equal to the small slot
	 * means it is small, so it grows to the root size at margin 0; any other height shrinks it
	 * back. The button then shows the icon for the opposite action at alpha 200 of 255.
	 */
	public void toggleFullScreen() {
		if (content1Container.getHeight() == contentHeight) {

			fullScreen = true;
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
					.getLayoutParams();
			params.width = rootWidth;
			params.height = rootHeight;
			params.topMargin = 0;
			params.leftMargin = 0;
			content1Container.setLayoutParams(params);

		} else {

			fullScreen = false;
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
					.getLayoutParams();
			params.width = contentWidth;
			params.height = contentHeight;
			params.topMargin = contentTopMargin;
			params.leftMargin = contentLeftMargin;
			content1Container.setLayoutParams(params);

		}
		if (fullScreen == true) {
			fullScreenButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.to_normal_screen_normal));
		} else {
			fullScreenButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.to_full_screen_normal));
		}
		fullScreenButton.getBackground().setAlpha(200);

	}

	public boolean onFullScreenTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The pressed image matches the action the button will perform: to-normal when full
			// screen, to-full otherwise.
			if (fullScreen == true) {
				fullScreenButton.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.to_normal_screen_press));
			} else {
				fullScreenButton.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.to_full_screen_press));
			}

			fullScreenButton.getBackground().setAlpha(200);
			break;

		case MotionEvent.ACTION_UP:
			toggleFullScreen();
			break;
		}

		return false;
	}

	/**
	 * Shrinks the map back to its slot, moves focus off the fields and ends editing before
	 * parsing. Coordinates are applied only when both fields are non-empty and both parse, and the
	 * map is then recentred. If either is empty nothing changes; the four line texts are copied
	 * into line1Text to line4Text in every case.
	 */
	public void saveEdits() {

		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) content1Container
				.getLayoutParams();
		params.width = contentWidth;
		params.height = contentHeight;
		params.topMargin = contentTopMargin;
		params.leftMargin = contentLeftMargin;
		content1Container.setLayoutParams(params);
		latLngAfterText.setFocusableInTouchMode(true);
		latLngAfterText.requestFocus();
		editing = false;

		String lat = latitudeEdit.getText().toString();
		String lng = longitudeEdit.getText().toString();
		if (lat != null && lng != null && lat.length() > 0 && lng.length() > 0) {
			try {
				Double llat = Double.valueOf(lat);
				Double llng = Double.valueOf(lng);
				latitude = llat;
				longitude = llng;

				mapHelper.setLocation(llat, llng);
				mapHelper.refreshMap();
				mapHelper.redrawMap();

			} catch (NumberFormatException e) {
				// Both fields revert together; for example latitude 12.5 with longitude "abc"
				// restores both snapshots, so the valid half of the pair is discarded too and the
				// stored position is kept.
				latitudeEdit.setText(savedLatitudeText);
				longitudeEdit.setText(savedLongitudeText);
			}
		}

		line1Text = line1Edit.getText().toString();
		line2Text = line2Edit.getText().toString();
		line3Text = line3Edit.getText().toString();
		line4Text = line4Edit.getText().toString();
	}

	/**
	 * Used for cross mode. When all four lines still hold the "-" placeholder it centres on the
	 * device: first the most accurate last-known fix from LocationManager, then the fused
	 * location, and only if both are null the saved latitude and longitude. Otherwise the saved
	 * position is used, so an existing choice is kept. The cross overlay is shown only once the
	 * map reports ready.
	 */
	void moveToCurrentLocation() {
		GeoPoint mapCenter = null;

		if (line1Text.compareTo("-") == 0 && line2Text.compareTo("-") == 0
				&& line3Text.compareTo("-") == 0
				&& line4Text.compareTo("-") == 0) {
			Location bestLocation = getBestKnownLocation();

			if (bestLocation == null) {
				bestLocation = getFusedLocation();
			}

			if (bestLocation == null) {
				mapCenter = new GeoPoint(latitude, longitude);
			} else {
				mapCenter = new GeoPoint(bestLocation.getLatitude(),
						bestLocation.getLongitude());
				// The found fix also becomes the stored position that savePrefs later writes.
				latitude = bestLocation.getLatitude();
				longitude = bestLocation.getLongitude();
			}
		} else {
			mapCenter = new GeoPoint(latitude, longitude);
		}

		if (mapCenter != null) {
			mapHelper.setAutoCenter(true);
			mapHelper.setFollowMyLocation(false);
			mapHelper.setLocation(mapCenter.latitude, mapCenter.longitude);
		}

		mapHelper.refreshMap();
		mapHelper.redrawMap();

		if (mapHelper.isMapReady() == true) {
			mapHelper.setCrossMode(true);
			crossCenterLayout.setVisibility(View.VISIBLE);
		}

	}

	/**********************************************************
	 * 
	 * 
	 * Preferences Read & Write
	 * 
	 * 
	 **********************************************************/
	SharedPreferences prefs;

	/**
	 * Reads the saved state with first-run fallbacks: zoom 15, POI mode, all lines locked and set
	 * to "-", and a fixed default position.
	 */
	void loadPrefs() {
		prefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini",
				Context.MODE_PRIVATE);

		mapZoomLevel = prefs.getFloat("ep_mapZoomLevel", 15.0f);
		autoPoi = prefs.getBoolean("ep_autoPOI", true);
		enableEdit = prefs.getBoolean("ep_enableEdit", false);
		enableEditUpdated = prefs.getBoolean("ep_enableEditUpdated", false);
		// Seeding from the single enableEdit flag: while enableEditUpdated has not been stored,
		// each line's default follows the old flag, so a stored enableEdit of true starts all four
		// lines unlocked. enableEditUpdated is then set so the next savePrefs records that the
		// seeding is done.
		if (enableEditUpdated == false) {
			// first run
			if (enableEdit == true) {
				enableEdit1 = prefs.getBoolean("ep_enableEdit1", true);
				enableEdit2 = prefs.getBoolean("ep_enableEdit2", true);
				enableEdit3 = prefs.getBoolean("ep_enableEdit3", true);
				enableEdit4 = prefs.getBoolean("ep_enableEdit4", true);
			} else {
				enableEdit1 = prefs.getBoolean("ep_enableEdit1", false);
				enableEdit2 = prefs.getBoolean("ep_enableEdit2", false);
				enableEdit3 = prefs.getBoolean("ep_enableEdit3", false);
				enableEdit4 = prefs.getBoolean("ep_enableEdit4", false);
			}
			enableEditUpdated = true;
		} else {
			enableEdit1 = prefs.getBoolean("ep_enableEdit1", false);
			enableEdit2 = prefs.getBoolean("ep_enableEdit2", false);
			enableEdit3 = prefs.getBoolean("ep_enableEdit3", false);
			enableEdit4 = prefs.getBoolean("ep_enableEdit4", false);
		}
		// Doubles go through PreferenceReader because SharedPreferences has no double getter; the
		// same helper class writes them in savePrefs.
		latitude = PreferenceReader.getDouble(prefs, "ep_latitude", 40.726767);
		longitude = PreferenceReader.getDouble(prefs, "ep_longitude", -74.077549);
		line1Text = prefs.getString("ep_line1", "-");
		line2Text = prefs.getString("ep_line2", "-");
		line3Text = prefs.getString("ep_line3", "-");
		line4Text = prefs.getString("ep_line4", "-");
	}

	/**
	 * Writes every persisted field through one editor; commit writes synchronously, so the values
	 * are stored before finish runs.
	 */
	void savePrefs() {
		prefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini",
				Context.MODE_PRIVATE);

		Editor editor = prefs.edit();

		editor.putFloat("ep_mapZoomLevel", mapZoomLevel);
		editor.putBoolean("ep_autoPOI", autoPoi);
		editor.putBoolean("ep_enableEdit", enableEdit);
		editor.putBoolean("ep_enableEditUpdated", enableEditUpdated);
		editor.putBoolean("ep_enableEdit1", enableEdit1);
		editor.putBoolean("ep_enableEdit2", enableEdit2);
		editor.putBoolean("ep_enableEdit3", enableEdit3);
		editor.putBoolean("ep_enableEdit4", enableEdit4);
		PreferenceReader.putDouble(editor, "ep_latitude", latitude);
		PreferenceReader.putDouble(editor, "ep_longitude", longitude);
		editor.putString("ep_line1", line1Text);
		editor.putString("ep_line2", line2Text);
		editor.putString("ep_line3", line3Text);
		editor.putString("ep_line4", line4Text);
		editor.commit();
	}

	/**********************************************************
	 * 
	 * 
	 * LOCATION Tools
	 * 
	 * 
	 **********************************************************/

	private void initLocation() {
		// chooseLocationProvider then picks the best enabled provider for coarse accuracy;
		// getBestProvider returns null when no provider is enabled.
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		chooseLocationProvider();
	}

	// Choose a location provider for working out user location
	public void chooseLocationProvider() {

		// Define the criteria of how to select the location provider
		Criteria criteria = new Criteria();
		// Coarse accuracy is enough
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Best enabled provider for the above criteria
		bestProvider = locationManager.getBestProvider(criteria, true);
	}

	/**
	 * Builds the client with this activity as both callback listener and failure listener and with
	 * only the location API; connect happens in onStart.
	 */
	protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
	}

	// implements GoogleApiClient.ConnectionCallbacks
	@Override
	public void onConnected(Bundle bundle) {

		// Ends the loading-dialog wait in onCreate's background task.
		connected = true;
	}

	/**
	 * Failure also ends the wait, so the screen opens without the fused location; getFusedLocation
	 * then returns null because isConnected is false.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		connected = true;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Asks for a new connection after a suspension; connected stays true meanwhile.
		apiClient.connect();
	}

	public Location getFusedLocation() {
		// connected is also set by a failed connection, and stays set after onStop disconnects.
		if (connected == true && apiClient.isConnected()) {
			// The fused provider's last location can be null when it has no fix; it is cached in
			// currentLocation and returned as is.
			currentLocation = LocationServices.FusedLocationApi
					.getLastLocation(apiClient);
			return currentLocation;
		} else
			return null;
	}

	protected GoogleApiClient apiClient;

	/**
	 * Asks every enabled provider for its last known fix and keeps the one with the smallest
	 * accuracy radius; for example a fix at 15 m beats one at 300 m. Null fixes are skipped, a tie
	 * keeps the earlier provider because the comparison is strict, and the result is null when no
	 * provider has a fix.
	 */
	public Location getBestKnownLocation() {
		LocationManager mLocationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		Location bestResult = null;

		for (String provider : mLocationManager.getProviders(true)) {
			Location l = mLocationManager.getLastKnownLocation(provider);

			if (l == null
					|| (bestResult != null && !(l.getAccuracy() < bestResult
							.getAccuracy())))
				continue;

			bestResult = l;
		}

		return bestResult;
	}

	/**********************************************************
	 * 
	 * 
	 * GEOCODE
	 * 
	 * 
	 **********************************************************/

	public void startGeocodeThread() {
		// Start thread
		geocodeThread.setPriority(Thread.NORM_PRIORITY - 1);
		// Only a thread that was never started is started, since calling start on a started thread
		// throws.
		if (geocodeThread.getState() == Thread.State.NEW) {
			geocodeThread.start();
		}
		threadStarted = true;
	}

	public void stopGeocodeThread() {
		if (threadStarted == true) {
			// The interrupt makes the thread leave its loop at the next check; it is not joined,
			// so it may finish a lookup already in progress and post one more result.
			geocodeThread.interrupt();
			// The stopped thread cannot start again, so the next onResume starts a new one.
			geocodeThread = new GeocodeThread(this);
			threadStarted = false;
		}
	}

	/**
	 * Latest geocoding output: the point that was looked up and its address, or null when none was
	 * found. Access is guarded by locking on the instance.
	 */
	public class GeocodeResult {
		GeoPoint point;
		Address address;
	}

	/**
	 * Runs on the UI thread and does nothing in POI mode or before a point has been published. It
	 * writes the coordinates, the altitude when present, and the address parts into unlocked
	 * lines, using empty text when a part or the whole address is missing. It then parses the
	 * coordinates back into latitude and longitude, copies unlocked lines into line1Text to
	 * line4Text, and enables the confirm button. It holds the geocodeResult lock throughout, so
	 * the worker waits while the fields are written.
	 */
	class UpdateInfoRunnable implements Runnable {
		@Override
		public void run() {

			if (autoPoi == false) {

				synchronized (geocodeResult) {

					if (geocodeResult.point != null) {
						double lat = geocodeResult.point.latitude;
						double lng = geocodeResult.point.longitude;
						double alt = geocodeResult.point.altitude;

						latitudeEdit.setText(String.valueOf(lat));
						longitudeEdit.setText(String.valueOf(lng));
						if (geocodeResult.point.hasAltitude == true) {
							altitudeText.setText(String.valueOf(alt));
						}

						if (geocodeResult.address != null) {
							if (enableEdit1 != true) {
								String address1 = geocodeResult.address
										.getAddressLine(0);
								if (address1 != null)
									line1Edit.setText(address1);
								else
									line1Edit.setText("");
							}

							if (enableEdit2 != true) {
								String address2 = AddressUtils
										.getCityName(geocodeResult.address);
								if (address2 != null)
									line2Edit.setText(address2);
								else
									line2Edit.setText("");
							}
							if (enableEdit3 != true) {
								String address3 = AddressUtils
										.getAdminArea(geocodeResult.address);
								if (address3 != null)
									line3Edit.setText(address3);
								else
									line3Edit.setText("");
							}

							if (enableEdit4 != true) {
								String address4 = geocodeResult.address
										.getCountryName();
								if (address4 != null)
									line4Edit.setText(address4);
								else
									line4Edit.setText("");
							}
						} else {
							if (enableEdit1 != true)
								line1Edit.setText("");
							if (enableEdit2 != true)
								line2Edit.setText("");
							if (enableEdit3 != true)
								line3Edit.setText("");
							if (enableEdit4 != true)
								line4Edit.setText("");
						}
						// Save lat
						String lats = latitudeEdit.getText().toString();
						String lngs = longitudeEdit.getText().toString();
						// The fields were just written from doubles, so parsing normally succeeds;
						// a failure leaves the previous position.
						if (lats != null && lngs != null && lats.length() > 0
								&& lngs.length() > 0) {
							try {
								Double llat = Double.valueOf(lats);
								Double llng = Double.valueOf(lngs);
								latitude = llat;
								longitude = llng;

							} catch (NumberFormatException e) {
							}

						}

						if (enableEdit1 != true)
							line1Text = line1Edit.getText().toString();
						if (enableEdit2 != true)
							line2Text = line2Edit.getText().toString();
						if (enableEdit3 != true)
							line3Text = line3Edit.getText().toString();
						if (enableEdit4 != true)
							line4Text = line4Edit.getText().toString();

						// Enable the confirm button
						if (titleConfirmButton.isEnabled() == false) {
							titleConfirmButton.setEnabled(true);
						}
					}
				}
			}
		}
	}

	// Geocodes pending points, polling about once a second
	class GeocodeThread extends Thread {

		/**
		 * While waiting is true the pause loop blocks in lock.wait() until notified, which halts
		 * polling without ending the thread.
		 */
		private Object lock = new Object();
		private boolean waiting = false;
		Activity activity;

		/**
		 * The activity is kept to post UI work with runOnUiThread.
		 */
		GeocodeThread(Activity act) {
			activity = act;
		}

		/**
		 * Each pass takes the newest pending point, looks it up, publishes the result and posts an
		 * update, then pauses about one second before polling again. The loop ends once the thread
		 * is interrupted.
		 */
		public void run() {
			while (Thread.interrupted() == false) {

				GeoPoint currentPoint = null;
				Boolean hasRead = false;
				synchronized (pendingPoints) {
					// Drains the whole list and keeps only the last point, so older positions are
					// skipped; for example with A, B and C queued, only C is geocoded and the list
					// ends empty.
					while (pendingPoints.size() > 0) {
						currentPoint = pendingPoints.remove(0);
						hasRead = true;
					}
				}
				// Convert location
				if (hasRead == true) {
					Address foundAddress = null;
					if (currentPoint != null) {
						// Created on first use with the default locale, so addresses come in the
						// device language, and reused on later passes.
						if (geocoder == null)
							geocoder = new Geocoder(getApplicationContext(),
									Locale.getDefault());
						try {
							List<Address> addresses = geocoder
									.getFromLocation(currentPoint.latitude,
											currentPoint.longitude, 1);
							if (addresses != null && addresses.size() > 0) {
								foundAddress = addresses.get(0);
							}
						} catch (IllegalArgumentException e) {
							// IllegalArgumentException comes from coordinates outside the valid
							// range and IOException from a failed lookup; both are logged and
							// leave foundAddress null.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// FallbackGeocoder is asked for one address only when the platform lookup
						// produced nothing.
						if (foundAddress == null) {
							List<Address> addresses = FallbackGeocoder.getFromLocation(
									currentPoint.latitude, currentPoint.longitude, 1);
							if (addresses != null && addresses.size() > 0) {
								foundAddress = addresses.get(0);
							}
						}
					}
					// Update UI
					synchronized (geocodeResult) {
						// A null address is still published, which makes UpdateInfoRunnable blank
						// the unlocked lines.
						geocodeResult.point = currentPoint;
						geocodeResult.address = foundAddress;

						UpdateInfoRunnable uiUpdater = new UpdateInfoRunnable();
						// The runnable is posted while the lock is held but runs later on the UI
						// thread, reading whatever geocodeResult holds at that moment.
						activity.runOnUiThread(uiUpdater);
					}
				}

				// Wait For the next time
				for (int i = 0; i < 10; i++) {
					// Ten 100 ms sleeps instead of one long one, so the pause is checked for
					// interruption between slices and ends at once if the interrupt lands during a
					// sleep.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// The catch clears the flag; it is set again so that the loops end.
						interrupt();
					}
					if (isInterrupted() == true)
						break;
					synchronized (lock) {
						while (this.waiting == true) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		}
	}

}
