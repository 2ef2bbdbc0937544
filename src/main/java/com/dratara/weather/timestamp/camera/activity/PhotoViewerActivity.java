/*
 * Shows the photos of one folder, read from the Android media store, both as swipeable full-screen
 * pages in a ViewPager and as a grid in a PhotoGalleryFragment. refreshState is the central reload
 * path: checkStorageState queries the media store into photoList and the parallel selectedFlags
 * list, clampIndex keeps currentIndex on the photo at currentPath, and refreshAll updates the top
 * bar and both adapters. Delayed reloads go through delayHandler message 1536, so initHandler must
 * run before any reload is scheduled, and releaseHandler drops pending ones on destroy. Editing
 * hands the current photo to an external ACTION_EDIT app; onActivityResult and onResume then copy,
 * move or rescan the result into the folder, and a background task waits for the media scanner
 * before resetting to the first photo. Sharing and deleting act on the current photo, or on every
 * flagged photo while selectionMode is on.
 */
package com.dratara.weather.timestamp.camera.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.weather.timestamp.camera.AppConstants;
import com.dratara.weather.timestamp.camera.R;
import com.dratara.weather.timestamp.camera.fragment.PhotoGalleryFragment;
import com.dratara.weather.timestamp.camera.fragment.PhotoPageFragment;
import com.dratara.weather.timestamp.camera.util.ButtonUtils;
import com.dratara.weather.timestamp.camera.util.ExifData;
import com.dratara.weather.timestamp.camera.util.FileUtils;
import com.dratara.weather.timestamp.camera.util.MediaUtils;
import com.weather.WeatherAdUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewerActivity extends FragmentActivity {

	ProgressDialog progressDialog;
	RelativeLayout progressLayout;
	Button deleteButton;
	RelativeLayout topBarLayout;
	LinearLayout recyclerContainer;

	PhotoGalleryFragment galleryFragment;
	public ViewPager viewPager;
	public PagerAdapter pagerAdapter;

	SharedPreferences prefs;

	/**
	 * Row setting passed to galleryFragment.setRows. It cycles through 1, 2 and 3, is read from
	 * preferences in loadPrefs (default 1) and is written back in onDestroy.
	 */
	public int numberRow;
	/**
	 * Wall-clock time in seconds at which the external editor was last launched. It is compared
	 * against the dateModified that MediaUtils.queryExifData reports.
	 */
	long editorLaunchTime;
	/**
	 * Id and absolute path of the photo handed to the editor, set by editPhoto and read back by
	 * handleEditorReturn after the editor returns.
	 */
	String photoId;
	String photoPath;
	Button numberRowButton;
	CheckBox selectAllCheckBox;
	Button editButton;
	Button shareButton;
	/**
	 * Set by onActivityResult for the editor request and consumed by onResume. editSaved records
	 * whether the editor returned RESULT_OK.
	 */
	Boolean needsReload = false;
	Boolean editSaved = false;
	String folderPath = "";

	/**
	 * One map per media store row, with keys "id", "data" (the file path) and "display_name", plus
	 * the DATE_MODIFIED, LATITUDE and ORIENTATION column names. The list is newest first, as
	 * sorted by queryPhotos.
	 */
	public ArrayList<HashMap<String, String>> photoList = new ArrayList<HashMap<String, String>>();

	/**
	 * Tracks whether the top bar and gallery strip are shown. hideBars and showBars set it as soon
	 * as the animation starts, not when it ends.
	 */
	public boolean barVisible = true;

	/**
	 * Position of the displayed photo in photoList. clampIndex sets it to -1 when the list is
	 * empty, and refreshPager only moves the pager when it is 0 or more.
	 */
	public int currentIndex = 0;

	/**
	 * Path of the displayed photo. After a reload, clampIndex uses it to find the same photo again
	 * even if its index has shifted.
	 */
	public String currentPath = "";

	public Boolean selectionMode = false;
	/**
	 * Kept index-aligned with photoList: loadCursor adds one "0" per row and clears both lists
	 * together, so position i in one list always refers to position i in the other.
	 */
	public List<String> selectedFlags = new ArrayList<String>();  // 0: not selected.  1: selected.  -2: selected, not a jpg

	/**
	 * Set while a multi-photo delete task runs. While it is set, onPause keeps the selection and
	 * the next onResume skips its refresh once.
	 */
	Boolean deleteStarted = false;

	/**
	 * Lets refreshState stop its 300 ms retry loop while the activity is paused.
	 */
	Boolean paused = false;

	Handler mainHandler = new Handler();

	/**
	 * Created in initHandler and cleared in releaseHandler. scheduleReload dereferences it, so it
	 * is only usable between onCreate and onDestroy.
	 */
	Handler delayHandler = null;

	/**
	 * Live page fragments keyed by pager position. getItem fills it and destroyItem empties it, so
	 * onPageSelected can reach the fragment of the page that just became current.
	 */
	private Map<Integer, PhotoPageFragment> fragmentMap = new HashMap<Integer, PhotoPageFragment>();

	/**
	 * Raised before a media scan starts and cleared by the scan callback. WaitForScanTask polls it
	 * from a background thread.
	 */
	boolean scanInProgress = false;

	/**
	 * Returns a content URI through FileProvider using the authority "<package name>.provider".
	 * The edit and share intents grant access to that URI instead of exposing a file path;
	 * FileProvider throws IllegalArgumentException for a file outside its configured roots.
	 */
	public Uri getFileUri(File file)
	{
		return FileProvider.getUriForFile(this, // context
				getApplicationContext().getPackageName() + ".provider", // authority
				file);
	}

	/**
	 * The handler answers only message 1536, which runs refreshState on the main thread.
	 * scheduleReload posts that message with a delay.
	 */
	void initHandler()
	{
		delayHandler = new Handler() {
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1536:
					{
						refreshState();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Removes every pending callback and message, so that no delayed refreshState runs after
	 * onDestroy, then drops the handler.
	 */
	void releaseHandler()
	{
		if (delayHandler != null)
		{
			delayHandler.removeCallbacksAndMessages(null);
			delayHandler = null;
		}
	}

	/**
	 * Slides the top bar up and the gallery container down. Each view is set to GONE only when its
	 * animation ends, so the slide stays visible instead of the view vanishing at once.
	 */
	public void hideBars()
	{
		Animation animation;

		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_hide);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				topBarLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

		});
		topBarLayout.startAnimation(animation);

		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_hide);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				recyclerContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

		});
		recyclerContainer.startAnimation(animation);

		// Updated right away, while the animations are still running.
		barVisible = false;
	}

	/**
	 * Reverse of hideBars. The views are made VISIBLE when the animation starts, because a GONE
	 * view would not show the slide-in.
	 */
	public void showBars()
	{
		Animation animation;

		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_show);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
				topBarLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

		});
		topBarLayout.startAnimation(animation);

		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
				recyclerContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

		});
		recyclerContainer.startAnimation(animation);

		barVisible = true;
	}

	/**
	 * Setup order matters: folderPath comes from the launching intent's "folder_path" extra, so
	 * getExtras must be non-null; setContentView must come before bindViews; loadPrefs must come
	 * before bindViews, which picks the row button image from numberRow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// preload the native ad
		WeatherAdUtil.preLoadFbNativeAd(this);

		// Created first so that any reload scheduled later in setup has a handler to post to.
		initHandler();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		folderPath = getIntent().getExtras().getString("folder_path");

		setContentView(R.layout.activity_photo_viewer);

		loadPrefs();

		loadEditorTime();

		bindViews();

		// The pager is set up before the gallery fragment is committed; onPageSelected and
		// refreshPager both reach into galleryFragment.
		setupPager();

		setupGallery();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Clearing paused lets refreshState retry again if the media store query fails.
		paused = false;

		if (needsReload)
		{
			needsReload = false;

			// launch the file return dialog if needed
			loadEditorTime();
			// Re-reads the launch time from preferences rather than trusting the field, because
			// the activity may have been recreated while the editor was open.
			handleEditorReturn();
		}
		else
		{
			// Resuming after a delete task skips the normal refresh, because
			// that path reloads on its own. A plain resume re-queries the media store, since
			// photos may have changed while the activity was away.
			if (deleteStarted)
				deleteStarted = false;
			else
				refreshState();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause()
	{
		// Raised before super.onPause so that a pending refreshState stops retrying from here on.
		paused = true;

		// Selection survives the pause only while a delete task is in flight, because
		// it returns to the same selection.
		if (!deleteStarted)
		{
			// always turn off selection mode when pausing
			selectionMode = false;
		}

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Persists the row setting on every destroy, including configuration changes.
		savePrefs();

		releaseHandler();
	}

	/**
	 * Back first leaves selection mode and redraws the grid; it only finishes the activity when
	 * selection mode is already off.
	 */
	@Override
	public void onBackPressed()
	{
		if (selectionMode == false)
		{
			super.onBackPressed();
		}
		else
		{
			selectionMode = false;

			updateTopBar();

			galleryFragment.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Consumes every menu item without acting on it.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 105 matches the one editPhoto uses. Both outcomes set needsReload so that
		// onResume reloads; only editSaved tells them apart.
		if (requestCode == 105)
		{
			if (resultCode == RESULT_OK)
			{
				needsReload = true;
				editSaved = true;
			}
			else
			{
				// Cancelled
				needsReload = true;
				editSaved = false;
			}
		}
	}

	private void bindViews()
	{
		topBarLayout = (RelativeLayout) findViewById(R.id.layout_top_bar);
		recyclerContainer = (LinearLayout) findViewById(R.id.recycleview_container);

		numberRowButton = (Button) findViewById(R.id.btn_number_row);

		selectAllCheckBox = (CheckBox) findViewById(R.id.cb_toggle_select_all);
		final float scale = this.getResources().getDisplayMetrics().density;
		// Adds 10 dp of left padding, converted to pixels with rounding. At density 2.0 this is
		// (int)(10 * 2.0 + 0.5) = 20 px added to the existing padding.
		int p = selectAllCheckBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f);
		selectAllCheckBox.setPadding(p, selectAllCheckBox.getPaddingTop(), selectAllCheckBox.getPaddingRight(), selectAllCheckBox.getPaddingBottom());

		editButton = (Button) findViewById(R.id.btn_edit);

		shareButton = (Button) findViewById(R.id.btn_share);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		progressLayout = (RelativeLayout) findViewById(R.id.progressBar);

		// set initial states of buttons

		if (numberRow == 3)
			ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
		else if (numberRow == 2)
			ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
		else
			ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));

		// Switch number row
		numberRowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// only while the list is not scrolling
				if (galleryFragment.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
				{
					// The row count cycles 1, then 2, then 3, then back to 1. The button image
					// shows the layout that the next tap will switch to.
					if (numberRow == 3)
						numberRow = 1;
					else if (numberRow == 2)
						numberRow = 3;
					else
						numberRow = 2;

					// Row changes are ignored while the grid is scrolling, which avoids relayout
					// in mid-fling.
					galleryFragment.setRows(numberRow);

					// scroll to the position of current photo
					mainHandler.post(new Runnable() {
						@Override
						public void run()
						{
							// Posted instead of called directly, so the scroll runs after this
							// click handler returns and keeps the current photo in view in the new
							// layout.
							galleryFragment.recyclerView.scrollToPosition(currentIndex);
						}
					});

					// The image shows the layout the next tap will switch to: at 3 rows it shows
					// the 1-row image, at 2 rows the 3-row image, and at 1 row the 2-row image.
					if (numberRow == 3)
						ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
					else if (numberRow == 2)
						ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
					else
						ButtonUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
				}
			}

		});

		// Select all button checkbox
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (selectAllCheckBox.isChecked())
				{
					for (int i = 0; i < photoList.size(); i++)
					{
						String filePath = photoList.get(i).get("display_name");
						// Compares the text after the last dot, ignoring case. "a.JPG" gets "1"
						// and "b.png" gets "-2"; a name with no dot is compared whole, since
						// lastIndexOf returns -1.
						boolean isNotJpeg = !filePath.substring(filePath.lastIndexOf('.') + 1).equalsIgnoreCase("jpg");

						if (isNotJpeg)
							selectedFlags.set(i, "-2");
						else
							selectedFlags.set(i, "1");
					}
				}
				else
				{
					// Unchecking clears every flag back to "0". Both branches end by recounting in
					// updateTopBar and redrawing the grid.
					for (int i = 0; i < photoList.size(); i++)
					{
						selectedFlags.set(i, "0");
					}
				}
				updateTopBar();

				galleryFragment.adapter.notifyDataSetChanged();
			}
		});

		// Edit button
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				editPhoto();
			}
		});

		// Share button
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				sharePhotos();
			}
		});

		// Delete button
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				confirmDelete();
			}
		});

	}

	public void loadPrefs()
	{
		// The shared prefs field is reassigned by all four load and save methods, so it holds
		// whichever preference file was opened last.
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", Context.MODE_PRIVATE);

		this.numberRow = prefs.getInt("number_row", 1);
	}

	public void savePrefs()
	{
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", Context.MODE_PRIVATE);

		Editor editor = prefs.edit();

		editor.putInt("number_row", numberRow);
		editor.commit();
	}

	public void loadEditorTime()
	{
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);

		// Defaults to 0 when nothing was saved.
		editorLaunchTime = prefs.getLong("time_for_launch_ex_editor", 0);
	}

	public void saveEditorTime()
	{
		prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);

		Editor editor = prefs.edit();

		editor.putLong("time_for_launch_ex_editor", editorLaunchTime);
		editor.commit();
	}

	void setupGallery()
	{
		galleryFragment = new PhotoGalleryFragment();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Replaces whatever fragment already sits in the placeholder container. The commit is
		// asynchronous, so galleryFragment's views exist only after the transaction runs.
		fragmentTransaction.replace(R.id.recyclerview_fake, galleryFragment);
		// Commit the transaction
		fragmentTransaction.commit();
	}

	void setupPager()
	{
		pagerAdapter = new PhotoViewerActivity.PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				currentIndex = position;
				// Keeps currentPath in step with swipes, so a later clampIndex can locate the same
				// photo after a reload.
				currentPath = photoList.get(currentIndex).get("data");

				PhotoPageFragment frag = fragmentMap.get(position);
				if (frag != null)
				{
					// Reloads the image only when the fragment has not been released and still
					// holds a bitmap.
					if (frag.isReleased == false)
						if (frag.bitmap != null)
							frag.loadImage();
				}


				// scroll the selected photo to the center position
				galleryFragment.recyclerView.scrollToPosition(currentIndex);
				// notify selected photo changed to highlight it
				galleryFragment.adapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

		});
		// Keeps one page on each side alive, so at most three page fragments hold images at once;
		// the others go through destroyItem.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * Returns 0 when photos were loaded and the index was clamped, 1 when storage is not ready, 2
	 * when the media store query returned no cursor, and 3 when the folder holds no matching
	 * photos. A successful query replaces photoList as a side effect.
	 */
	int checkStorageState()
	{
		int result = 0;

		// check if storage is ready
		if (FileUtils.isStorageReady(true))
		{
			if (queryPhotos() == false)
			{
				// query failed
				result = 2;
			}
			else if (photoList.size() == 0)
			{
				// no photo existed
				result = 3;
			}
			else
			{
				// storage is ready

				// clamp index + path
				clampIndex();

				result = 0;
			}
		}
		else
		{
			// storage not ready
			result = 1;
		}

		return result;
	}

	/**
	 * Sends message 1536, which delayHandler answers with refreshState after delayInMS
	 * milliseconds. It requires initHandler to have run.
	 */
	void scheduleReload(int delayInMS)
	{
		Message msg = delayHandler.obtainMessage();
		msg.what = 1536;
		delayHandler.sendMessageDelayed(msg, delayInMS);
	}

	/**
	 * Acts on the checkStorageState code. Code 1 finishes the activity. Code 3 refreshes the views
	 * so the adapters see the empty list, then finishes. Code 2 retries every 300 ms with the
	 * progress overlay shown until paused. Code 0 refreshes everything.
	 */
	void refreshState()
	{
		int state = checkStorageState();
		if (state == 1)
		{
			Toast.makeText(this, this.getString(R.string.StorageIsNotReady), Toast.LENGTH_LONG).show();

			finish();
		}
		else if (state == 3)
		{
			Toast.makeText(this, this.getString(R.string.PhotoNotFound), Toast.LENGTH_LONG).show();

			refreshAll();

			finish();
		}
		else if (state == 2)
		{
			// Once paused the retry chain stops, and the overlay is hidden so it is not left on
			// screen.
			if (paused == true)
			{
				progressLayout.setVisibility(View.GONE);
			}
			else
			{
				// delay the refresh state and check again
				scheduleReload(300);

				progressLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			refreshAll();

			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * In selection mode it shows an "n/total" counter, checks the select-all box only when every
	 * entry is flagged, and hides the edit button. Outside selection mode it shows share and
	 * delete and hides the box and edit.
	 */
	public void updateTopBar()
	{
		if (selectionMode)
		{
			int selectNum = 0;
			for (int i = 0; i < photoList.size(); i++)
			{
				// Counts the flags that differ from the "0" used for unselected entries, so both
				// "1" and "-2" count as selected.
				if (selectedFlags.get(i) != "0")
				{
					selectNum++;
				}
			}
			selectAllCheckBox.setVisibility(View.VISIBLE);
			selectAllCheckBox.setText(String.valueOf(selectNum) + "/" + String.valueOf(photoList.size()));

			if (selectNum == selectedFlags.size())
				selectAllCheckBox.setChecked(true);
			else
				selectAllCheckBox.setChecked(false);

			editButton.setVisibility(View.GONE);

			// Share is offered only for 1 to 20 selected photos, matching the limit that
			// sharePhotos enforces. Delete stays available for any non-zero count.
			if (selectNum == 0)
			{
				shareButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}
			else if (selectNum > 0 && selectNum <= 20)
			{
				shareButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			else
			{
				shareButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			selectAllCheckBox.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	void refreshPager()
	{
		if (photoList.size() == 0)
		{
			pagerAdapter.notifyDataSetChanged();

			galleryFragment.adapter.notifyDataSetChanged();
		}
		else
		{
			// set the current item a little later, after the pager got the new data
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					// Delayed by 100 ms so that the pager has already applied the new count from
					// notifyDataSetChanged below before the item is set.
					if (currentIndex >= 0)
						viewPager.setCurrentItem(currentIndex);

				}
			}, 100);

			pagerAdapter.notifyDataSetChanged();

			galleryFragment.adapter.notifyDataSetChanged();
		}
	}

	void refreshAll()
	{
		// Top bar first, then the pager and grid adapters.
		updateTopBar();
		// notify pager adapter to refresh all page items and counting
		refreshPager();
	}

	// Read photos
	Boolean queryPhotos()
	{
		// Finds the media store bucket of folderPath, then loads every image in that bucket,
		// newest DATE_MODIFIED first, into photoList. It returns false only when the resolver
		// returns no cursor.
		Boolean result = false;

		// Set up an array of the columns we want
		String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.ORIENTATION
		};

		File folder = new File(folderPath);
		folder.listFiles();

		long length = folder.length();

		// Now create the cursor pointing to the external image store
		Cursor cursor = null;

		String bucketId = null;

		// find bucketId - searching in folder until the file was existed in MediaStore
		for (int i = 0; i < length; i++)
		{
			// Tries the folder's files by index until MediaUtils.findBucketId recognizes one,
			// since a file unknown to the media store yields no bucket id.
			String firstFileName = FileUtils.getFileAt(folderPath, i);
			if (firstFileName != null)
			{
				bucketId = MediaUtils.findBucketId(this, firstFileName);
				if (bucketId != null)
				{
					break;
				}
			}
		}

		String whereClause = MediaStore.Images.Media.BUCKET_ID + "='" + bucketId + "'";

		// Narrows the query by MIME type according to AppConstants.imageFormats: JPEG or PNG for
		// FORMATS_JPEG_PNG, JPEG alone for any other value except FORMATS_ALL.
		if (AppConstants.imageFormats != ActivityDefaults.FORMATS_ALL)
		{
			if (AppConstants.imageFormats == ActivityDefaults.FORMATS_JPEG_PNG)
				whereClause = "( " + MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'" + " OR " + MediaStore.Images.Media.MIME_TYPE + "='image/png' ) AND " + whereClause;
			else
				whereClause = MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'" + " AND " + whereClause;
		}

		cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

		if (cursor != null)
		{
			loadCursor(cursor);

			cursor.close();

			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	private void loadCursor(Cursor cursor)
	{
		// Both lists are cleared together so that they stay index-aligned. When the cursor is
		// empty, photoList ends up empty.
		if (photoList.size() > 0)
		{
			selectedFlags.clear();

			photoList.clear();
		}

		if (cursor.getCount() > 0)
		{
			// Find columns
			int idCol = 0;
			int dataCol = 0;
			int displayNameCol = 0;
			int dateModifiedCol = 0;
			int locationCol = 0;
			int orientationCol = 0;
			if (cursor.moveToFirst())
			{
				// Find columns
				idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				displayNameCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				dateModifiedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
				locationCol = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
				orientationCol = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

				// Add rows to the list
				do
				{
					long id = cursor.getLong(idCol);
					String data = cursor.getString(dataCol);
					String displayName = cursor.getString(displayNameCol);
					String dateModified = cursor.getString(dateModifiedCol);
					String location = cursor.getString(locationCol);    // latitude of the photo
					int orientation = cursor.getInt(orientationCol);

					HashMap<String, String> rowmap = new HashMap<String, String>();
					rowmap.put("id", id + "");
					rowmap.put("data", data);
					rowmap.put("display_name", displayName);
					rowmap.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
					rowmap.put(MediaStore.Images.Media.LATITUDE, location);
					rowmap.put(MediaStore.Images.Media.ORIENTATION, orientation + "");

					// Every row starts unselected, so a reload drops any previous selection.
					selectedFlags.add("0");
					photoList.add(rowmap);
				}
				while (cursor.moveToNext());
			}
		}
	}

	/**
	 * Re-points currentIndex at currentPath after photoList changed. It searches left of the old
	 * index, then right, and falls back to index 0 with that photo's path. Each search is capped
	 * at 10000 steps.
	 */
	void clampIndex()
	{
		Boolean pathFound = false;
		int photoCount = photoList.size();

		// An empty list sets currentIndex to -1; a non-empty list starts that case at the first
		// photo.
		if (photoCount > 0 && currentIndex == -1)
		{
			// set to the first image when currentIndex is -1
			currentIndex = 0;
		}

		if (photoCount <= 0)
		{
			// empty
			currentIndex = -1;
			currentPath = "";
		}
		else if (photoCount > currentIndex)
		{
			// not clamped indexes yet

			String path = photoList.get(currentIndex).get("data");
			// Example: currentIndex 5, but a photo before it was deleted, so currentPath now sits
			// at index 4. The entry at 5 differs, the left search finds the path at 4, and
			// currentIndex becomes 4.
			if (currentPath.equals(path) == false)
			{
				if (pathFound == false)
				{
					// search to the left
					for (int i = currentIndex - 1, count = 0; count < 10000 && i >= 0; count++, i--)
					{
						path = photoList.get(i).get("data");
						if (currentPath.equals(path))
						{
							pathFound = true;
							currentIndex = i;
							break;
						}
					}
				}

				if (pathFound == false)
				{
					// search to the right
					for (int i = currentIndex + 1, count = 0; count < 10000 && i < photoCount; count++, i++)
					{
						path = photoList.get(i).get("data");
						if (currentPath.equals(path))
						{
							pathFound = true;
							currentIndex = i;
							break;
						}
					}
				}

				// Also reached after resetToFirst, which clears currentPath to "" so no entry
				// matches; index 0 and its path are then taken.
				if (pathFound == false)
				{
					// reuse the first image

					currentIndex = 0;

					path = photoList.get(currentIndex).get("data");
					currentPath = path;
				}
			}

		}
		else if (photoCount <= currentIndex)
		{
			// not clamped
			if (pathFound == false)
			{
				// search to the left
				for (int i = photoCount - 1, count = 0; count < 10000 && i >= 0; count++, i--)
				{
					// Index past the end, for example 3 photos with currentIndex 4: the search
					// runs from index 2 down to 0 looking for currentPath.
					String path = photoList.get(i).get("data");
					if (currentPath.equals(path))
					{
						pathFound = true;
						currentIndex = i;
						break;
					}
				}
			}

			if (pathFound == false)
			{
				// reuse the first image

				currentIndex = 0;

				currentPath = photoList.get(0).get("data");
			}
		}
		else
		{
			currentIndex = 0;

			currentPath = photoList.get(0).get("data");
		}
	}

	/**
	 * Hands the current photo to an external editor, launching only when some app resolves the
	 * ACTION_EDIT intent. Otherwise nothing happens and no launch time is saved.
	 */
	void editPhoto()
	{
		photoId = photoList.get(currentIndex).get("id");
		photoPath = photoList.get(currentIndex).get("data");

		Log.e("PhotoViewerActivity", photoPath);

		Uri fileUri = getFileUri(new File(photoPath));

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_EDIT);
		// The MIME type is always image/jpeg, whatever the photo's actual format.
		intent.setDataAndType(fileUri, "image/jpeg");
		// Read and write grants let the editor open the content URI and, if it chooses, write back
		// to it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		if (intent.resolveActivity(getPackageManager()) != null)
		{
			// Stored in seconds so it can be compared with the dateModified that
			// MediaUtils.queryExifData reports after the editor returns. It is saved to preferences so the value survives
			// if this activity is recreated while the editor is open.
			editorLaunchTime = System.currentTimeMillis() / 1000;       //seconds
			saveEditorTime();
			startActivityForResult(intent, 105);
		}
	}

	/**
	 * Works out where the editor's output went from the media store's latest image. Output in this
	 * folder is copied to a unique name, and the original file and its media row are removed. If
	 * the output predates the launch, nothing new was written, so the list is simply reloaded.
	 * Output elsewhere prompts Copy, Move or Cancel.
	 */
	void handleEditorReturn()
	{
		ExifData info = new ExifData();

		MediaUtils.queryExifData(this, info);
		if (info.found)
		{
			// info.path is the newest image the media store reported, which is not necessarily the
			// file that was edited.
			String pathFolder = FileUtils.getParentPath(info.path);
			if (pathFolder.equals(this.folderPath))
			{
				// the same folder we want to save
				if (editSaved == false)
				{
					// The editor was cancelled, so the list is only reloaded from the first photo.
					resetToFirst();
				}
				else
				{
					/* Copy the edited file to a unique path in the same folder, then delete the original. */

					// Now get the destination file path
					String sourcePath = this.photoPath;
					// getUniquePath is applied so the copy does not overwrite a file of the same
					// name, including the source itself.
					String destinationPath = this.folderPath + "/" + FileUtils.getFileName(sourcePath);
					destinationPath = FileUtils.getUniquePath(destinationPath);

					// Now copy the source file to the destination path
					File source = new File(sourcePath);
					File destination = new File(destinationPath);

					try
					{
						FileUtils.copyFile(source, destination);
					}
					catch (IOException e)
					{
						// The original is kept when it could not be copied.
						e.printStackTrace();
						resetToFirst();
						return;
					}

					/* Remove the original picture from media store */

					File deleteFile = new File(this.photoPath);
					// The media store row is removed only when the file delete succeeded, so a
					// failed delete leaves row and file consistent.
					if (deleteFile.delete() == true)
					{
						// remove the media file
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + photoId, null);
					}

					// remove current photo
					galleryFragment.photoStore.removeById(photoId);

					// The flag is raised before the wait task starts and before the scan begins,
					// so the task cannot miss it even if the scan callback arrives quickly.
					scanInProgress = true;

					startScanWait();

					// scan media
					String[] paths = {destinationPath};
					scanNewFiles(paths);
				}
			}
			else if (editorLaunchTime >= info.dateModified)
			{
				// A dateModified not after the launch time means the newest image existed before
				// the editor opened. Example: launched at 1000 s, newest image modified at 990 s,
				// so there is nothing to import.
				resetToFirst();
			}
			else
			{
				// another folder, launch a dialog box to get action from user

				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.photo_external_edit_return_dialog);

				// The dialog cannot be dismissed by back or an outside tap, so one of the three
				// buttons always runs and leaves the list reloaded.
				dialog.setCancelable(false);

				TextView tvDesc = (TextView) dialog.findViewById(R.id.tv_desciption);
				Button btnCopy = (Button) dialog.findViewById(R.id.btn_copy);
				Button btnMove = (Button) dialog.findViewById(R.id.btn_move);
				Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

				// Offers Move only when FileUtils.isWritablePath allows it for the editor's output folder.
				// Otherwise only Copy and Cancel are shown.
				if (FileUtils.isWritablePath(pathFolder))
				{
					tvDesc.setText(this.getString(R.string.photo_editor_save_file_to) + " " + info.path + ".\n\n" + this.getString(R.string.do_you_want_to_copy_move));
				}
				else
				{
					tvDesc.setText(this.getString(R.string.photo_editor_save_file_to) + " " + info.path + ".\n\n" + this.getString(R.string.do_you_want_to_copy));

					btnMove.setVisibility(View.GONE);
				}

				btnCopy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Now get the destination file path
						String fileName = FileUtils.getFileName(info.path);
						String destinationPath = folderPath + "/" + fileName;
						destinationPath = FileUtils.getUniquePath(destinationPath);

						// Now copy the source file to the destination path
						File source = new File(info.path);
						File destination = new File(destinationPath);

						try
						{
							// On failure the stack trace is printed and the flow still scans the
							// destination path and waits before reloading.
							FileUtils.copyFile(source, destination);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						scanInProgress = true;

						startScanWait();

						// scan new destination photo
						String[] paths = {destinationPath};
						scanNewFiles(paths);

						dialog.dismiss();
					}
				});

				btnMove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Now get the destination file path
						String fileName = FileUtils.getFileName(info.path);
						// Move uses a unique destination name in the viewer's folder, then deletes
						// the old media row by info.id so the moved image is not listed twice.
						String destinationPath = folderPath + "/" + fileName;
						destinationPath = FileUtils.getUniquePath(destinationPath);

						// move file

						FileUtils.moveFile(new File(info.path), new File(destinationPath));

						// Remove the original image from the media store database
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + info.id, null);

						scanInProgress = true;

						startScanWait();

						// scan new destination photo
						String[] paths = {destinationPath};
						scanNewFiles(paths);

						dialog.dismiss();
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Cancel leaves the editor's output where it is and just reloads from the
						// first photo.
						resetToFirst();

						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
		else
		{
			resetToFirst();
		}
	}

	/**
	 * Clears the remembered path, which makes clampIndex fall back to the first photo, then
	 * reloads. The overlay is hidden even if refreshState had shown it for a retry.
	 */
	void resetToFirst()
	{
		// always get photo list, reset the first image
		this.currentIndex = 0;
		this.currentPath = "";

		refreshState();

		progressLayout.setVisibility(View.GONE);
	}

	void startScanWait()
	{
		progressLayout.setVisibility(View.VISIBLE);

		// wait for the media scan to finish
		WaitForScanTask scanTask = new PhotoViewerActivity.WaitForScanTask();

		// From HONEYCOMB on, the task uses the thread pool, so it does not queue behind other
		// AsyncTasks such as the delete task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			scanTask.execute();
		}
	}

	private void scanNewFiles(String[] paths)
	{
		MediaScannerConnection.scanFile(this, paths, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri)
					{
						// Runs once per scanned path. Each caller passes one path, so one
						// completion ends the wait.
						scanInProgress = false;
					}
				}
		);
	}

	/**
	 * Shares through ACTION_SEND_MULTIPLE even for a single photo. Outside selection mode only the
	 * current photo is sent; in selection mode every flagged photo is sent, up to 20.
	 */
	public void sharePhotos()
	{
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND_MULTIPLE);
		share.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
		share.setType("image/jpeg");

		ArrayList<Uri> files = new ArrayList<Uri>();
		if (selectionMode == false)
		{
			files.add(getFileUri(new File(photoList.get(currentIndex).get("data"))));
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(share);
		}
		else
		{
			int selectNum = 0;
			for (int i = 0; i < photoList.size(); i++)
			{
				if (selectedFlags.get(i) != "0")
				{
					selectNum++;
				}
			}
			// Above 20 flagged photos an alert is shown and nothing is shared, matching
			// updateTopBar, which hides share past that count.
			if (selectNum > 20)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.SharePhotoExceedMaxFilesNuma)).setCancelable(false).setNegativeButton(this.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id)
							{
								dialog.cancel();
							}
						}
				);
				final AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				for (int i = 0; i < photoList.size(); i++)
				{
					if (selectedFlags.get(i) != "0")
					{
						files.add(getFileUri(new File(photoList.get(i).get("data"))));
					}
				}
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				startActivity(share);
			}
		}
	}

	public void confirmDelete()
	{
		// delete current photo

		int selectNum = 0;

		if (selectionMode == false)
		{
			selectNum = 1;
		}
		else
		{
			for (int i = 0; i < photoList.size(); i++)
			{
				if (selectedFlags.get(i) != "0")
				{
					selectNum++;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = "";
		// The singular ending is used only when exactly one photo is counted.
		if (selectNum == 1)
		{
			message = this.getString(R.string.deletefile_prefix) + " " + String.valueOf(selectNum) + " " + this.getString(R.string.deletefile_end1);
		}
		else
		{
			message = this.getString(R.string.deletefile_prefix) + " " + String.valueOf(selectNum) + " " + this.getString(R.string.deletefile_endN);
		}
		builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				if (selectionMode == false)
				{
					String pathToFile = photoList.get(currentIndex).get("data");

					File deleteFile = new File(pathToFile);
					// As in the editor path, the media row is removed only if the file itself was
					// deleted.
					if (deleteFile.delete() == true)
					{
						// remove the media file
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + photoList.get(currentIndex).get("id"), null);
					}

					// The reload is scheduled 10 ms later, where clampIndex then moves
					// currentIndex to a neighbouring photo that still exists.
					selectionMode = false;

					// reload after a short delay
					scheduleReload(10);
				}
				else
				{
					startDeletePhotos();
				}
			}
		}).setNegativeButton(this.getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@SuppressLint("NewApi")
	public void startDeletePhotos()
	{
		// Raised before the task starts, so onPause keeps the selection and the next onResume
		// skips its refresh.
		deleteStarted = true;

		// delete selected photos
		DeletePhotosTask task = new DeletePhotosTask();
		task.setActivity(this);
		task.setStartIndex(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}

	}

	/**
	 * Builds one PhotoPageFragment per photoList entry and records it in fragmentMap. Because
	 * getItemPosition always returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages
	 * from the current list.
	 */
	class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			PhotoPageFragment frag = new PhotoPageFragment(position);

			frag.setImagePath("file://" + photoList.get(position).get("data"));
			// The orientation is parsed back from the string stored by loadCursor, where it was
			// written as an int.
			int orientation = Integer.valueOf(photoList.get(position).get(MediaStore.Images.Media.ORIENTATION));
			frag.setOrientation(orientation);

			fragmentMap.put(position, frag);

			return frag;
		}

		@Override
		public int getCount()
		{
			// Tied directly to photoList, so the list must not change without notifyDataSetChanged
			// being called.
			return photoList.size();
		}

		// For notifyDataSetChanged(): position none
		@Override
		public int getItemPosition(Object object)
		{
			// Returning POSITION_NONE on every call makes notifyDataSetChanged rebuild all
			// pages. Without it, pages would keep showing stale photos after deletes or reloads
			// shift the indexes.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);

			// Removing the entry keeps fragmentMap limited to live pages. The bitmap is recycled
			// only if the fragment still holds one.
			PhotoPageFragment frag = fragmentMap.remove(position);
			if (frag != null)
			{
				if (frag.bitmap != null)
				{
					// remove the bitmap
					frag.recycleImage();

					// force to release memory
					System.gc();
				}
			}
		}

	}


	/**
	 * Polls scanInProgress every 200 ms on a background thread, then reloads from the first photo
	 * on the main thread.
	 */
	private class WaitForScanTask extends AsyncTask<Void, Void, Void> {
		int waitCount = 0;

		@Override
		protected Void doInBackground(Void... params)
		{
			for (; ; )
			{
				if (scanInProgress)
				{
					// Gives up after 10 checks. Sleeps happen only on checks 1 to 9, so the
					// longest wait is 9 × 200 = 1800 ms.
					waitCount++;

					// don't wait forever
					if (waitCount >= 10)
					{
						break;
					}

					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
					break;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}

		protected void onPostExecute(Void result)
		{
			// Runs whether the scan finished or the wait timed out.
			resetToFirst();
		}

	}

}
