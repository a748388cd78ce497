/*
 * Shows the recordings found in one storage folder as a list and plays one at a time, with a seek
 * bar, a lookup of the caller's contact and actions on one or several files. onCreate works out
 * recordingPath, fills the shared items list and, when the intent carries a filePath, starts
 * playing that file at once. A tap on a normal row rebuilds the info text, looks up the contact in
 * the background, and replaces the player with one for the tapped file. A long press puts checkbox
 * rows on the list, and the checked names go into selectedRecs for the panel buttons. Playback
 * state lives in music, playState and stopped, and mHandler re-posts mUpdateTimeTask every 100 ms
 * to move the bar.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import fr.velletro.selectablelisttutorial.ItemListAdapter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CallRecordingsPlayer extends ListActivity implements
		OnClickListener, OnSeekBarChangeListener {

	/**
	 * Item ids given to menu.add and matched again in onOptionsItemSelected.
	 */
	public final static int SORT = 1;
	public final static int MULTI_SELECT = 2;
	public final static int RECORDING_SETTINGS = 3;
	public final static int SMART_CALL_RECORDER = 4;
	public final static int GET_PRO = 5;
	public final static int REQUEST_FEATURE = 6;
	public final static int RATE = 7;
	public final static int MORE_APPS = 8;
	public final static int DELETE_ALL = 9;
	/**
	 * Read from prefPlayLoop. When true, each new player is set to loop, and mUpdateTimeTask never
	 * calls stopPlaying at the end of the bar.
	 */
	boolean loop = true;
	/**
	 * The text shown in recInfo: the file name, a blank line, then the size. It is kept in a field
	 * so onConfigurationChanged can put it back into the new layout.
	 */
	String recInfoConfig = "";
	private Handler mHandler = new Handler();
	/**
	 * Set to 1 after play or resume and to 0 after a pause. Together with stopped it decides what
	 * the play button does.
	 */
	private int playState = 1;
	/**
	 * Set to true by stopPlaying once the player is released, so the next press of play builds a
	 * new player through playMusic instead of resuming.
	 */
	boolean stopped = false;
	private InterstitialAd interstitial;
	String fileSize = "";
	String contactName = "";
	String contactNumber = "";
	/**
	 * Stays 0 unless the contact lookup found a row, and the details button does nothing while it
	 * is 0.
	 */
	long contactId = 0;
	/**
	 * Loaded from preferences, replaced by the SortRecordings result, and passed to
	 * Item.SetSortType before every sort of items.
	 */
	int sortType;
	/**
	 * One list is shared by both adapters, so either view shows the same rows. Callers clear and
	 * refill it rather than replace it, so the adapters keep their reference.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	ItemListAdapter chkLvAdapter;
	CustomAdapter lvAdapter;
	boolean order;
	/**
	 * True while chkLvAdapter is on the list. Row clicks then update the selection instead of
	 * playing.
	 */
	boolean checkBoxMode;
	ListView lv;
	/**
	 * Bare file names of the checked rows, without the folder. getSelectedItems rebuilds the list
	 * on each click.
	 */
	ArrayList<String> selectedRecs;
	private ImageButton deleteRec;
	private ImageButton deleteAllRecs;
	RelativeLayout listItems;
	TextView itemsSelected;
	private ImageButton cloud;
	private ProgressDialog deleteDialog;
	String recordingPath = "";
	/**
	 * The latest delete task, kept so that clearTasks can cancel it while it runs.
	 */
	AsyncTask<String, Void, String> wipeRecsTask;
	/**
	 * When true, Back and Home start this activity again with an empty intent, which shows the
	 * full list with nothing playing. When false they go back to CallRecordingsActivity. A search
	 * or checkbox mode sets it.
	 */
	private boolean backToMain;
	/**
	 * Wrapper for the player now loaded. Its mediaPlayer is released by stopPlaying, killerStop
	 * and playMusic.
	 */
	Music music;
	String filePath = "";
	/**
	 * PhoneLookup uri of the matched number. When it is not null, the details button is shown.
	 */
	Uri contactUri = null;
	ImageView contactIv;
	TextView contactNameT, contactNumberT;
	AsyncTask<String, Void, Bitmap> contactPhotoTask;
	private Utilities utils;
	private SeekBar songProgressBar;
	private TextView songTotalDurationLabel, songCurrentDurationLabel;
	TextView recInfo;
	ImageButton call;
	private ImageButton shareRec;
	HorizontalScrollView commandsPanel;
	EditText enterRec;
	ImageButton searchRecButton;
	ImageButton hideList;
	ImageButton restore;
	Button ignore;
	private ImageButton playRec;
	ImageButton share;
	ImageButton details;
	/**
	 * Sub-path appended to a storage root by getExternal to form recordingPath.
	 */
	String localRecPath;
	ImageButton editRec;
	ImageButton upload;
	ImageButton play;
	ImageButton stop;
	ImageButton deleteOne;
	Resources r;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below needs the layout, so setContentView has to come before any
		// findViewById.
		super.onCreate(savedInstanceState);
		r = getResources();
		setContentView(R.layout.call_recordings_player);
		// The action bar API exists only from Honeycomb on, so older devices skip the up button
		// and title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(r.getString(R.string.player));
		}

		checkBoxMode = false;
		backToMain = false;
		// From KitKat on the folder sits under this app's own directory, so the path gets an
		// "/Android/data/<package>" prefix in front of the resource part.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			localRecPath = "/Android/data/" + getPackageName()
					+ r.getString(R.string.local_rec_path_huh);
		} else {
			localRecPath = r.getString(R.string.local_rec_path_huh);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With the lock preference on, only intents marked fromRecsActivity or unlocked may open
		// the player. Any other intent is handed to UnlockApp, and no views or listeners are set
		// up on that path.
		if (prefs.getBoolean("prefLockApp", false)
				&& !getIntent().hasExtra("fromRecsActivity")
				&& !getIntent().hasExtra("unlocked")) {
			redirectToUnlock();
		} else {
			// getExternal reads localRecPath, so the branch above must run first.
			getExternal();
			AdView adView = (AdView) this.findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			lv = getListView();
			selectedRecs = new ArrayList<String>();

			recInfo = (TextView) findViewById(R.id.rec_info);

			upload = (ImageButton) findViewById(R.id.upload);
			play = (ImageButton) findViewById(R.id.play);
			stop = (ImageButton) findViewById(R.id.stop);
			call = (ImageButton) findViewById(R.id.call);
			deleteOne = (ImageButton) findViewById(R.id.delete_rec);
			share = (ImageButton) findViewById(R.id.share);
			playRec = (ImageButton) findViewById(R.id.play_rec);
			shareRec = (ImageButton) findViewById(R.id.share_rec);
			cloud = (ImageButton) findViewById(R.id.cloud);
			deleteRec = (ImageButton) findViewById(R.id.delete_sel_rec);
			deleteAllRecs = (ImageButton) findViewById(R.id.delete_all_recs);
			listItems = (RelativeLayout) findViewById(R.id.list_items);
			itemsSelected = (TextView) findViewById(R.id.items_selected);
			details = (ImageButton) findViewById(R.id.contact_details);

			songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
			songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
			songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);

			contactIv = (ImageView) findViewById(R.id.contact_image);
			contactNameT = (TextView) findViewById(R.id.contact_name);
			contactNumberT = (TextView) findViewById(R.id.contact_number);

			commandsPanel = (HorizontalScrollView) findViewById(R.id.commands_panel);
			enterRec = (EditText) findViewById(R.id.search_rec_edit);
			searchRecButton = (ImageButton) findViewById(R.id.search_rec_button);
			hideList = (ImageButton) findViewById(R.id.hide);
			restore = (ImageButton) findViewById(R.id.restore);

			ignore = (Button) findViewById(R.id.ignore);
			editRec = (ImageButton) findViewById(R.id.edit_recording);

			// initSlideObjects reads listItems and lv, so it must come after they are looked up.
			initSlideObjects();
			hideList.setOnClickListener(this);
			ignore.setOnClickListener(this);
			deleteOne.setOnClickListener(this);
			play.setOnClickListener(this);
			stop.setOnClickListener(this);
			details.setOnClickListener(this);
			share.setOnClickListener(this);
			call.setOnClickListener(this);
			editRec.setOnClickListener(this);
			upload.setOnClickListener(this);
			restore.setOnClickListener(this);
			playRec.setOnClickListener(this);
			shareRec.setOnClickListener(this);
			cloud.setOnClickListener(this);
			deleteRec.setOnClickListener(this);
			deleteAllRecs.setOnClickListener(this);
			searchRecButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!enterRec.getText().toString().equals("")) {
						searchRec();
					} else {
						Toast.makeText(getApplicationContext(),
								r.getString(R.string.enter_something),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			// The Enter key starts a search the same way as the button. The listener returns
			// false, so the EditText still gets the key.
			enterRec.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View arg0, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode != KeyEvent.KEYCODE_BACK)) {
						try {

							if (!enterRec.getText().toString().equals("")) {
								searchRec();
							} else {
								Toast.makeText(getApplicationContext(),
										r.getString(R.string.enter_something),
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
						}
					}
					return false;
				}
			});

			utils = new Utilities();
			songProgressBar.setOnSeekBarChangeListener(this);

			// sortType and order must be loaded before listRecordings sorts. setFilePath uses the
			// intent's full path, so the chosen-folder preference can replace recordingPath after
			// it.
			readPreferences();
			setFilePath();
			readChosenDirPreference();

			// Both adapters are built after recordingPath has its final value. The plain adapter
			// is shown first.
			lvAdapter = new CustomAdapter(this, items, recordingPath);
			chkLvAdapter = new ItemListAdapter(this, items, recordingPath);
			lv.setAdapter(lvAdapter);
			listRecordings();
			// The lookup searches the recInfo text that setFilePath just filled in. Without an
			// intent file the text is empty and no contact can match.
			checkAndSetContactPhoto(getApplicationContext());
			// The screen stays on unless the preference is turned off; the default is true.
			if (prefs.getBoolean("prefKeepScreenOn", true)) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// Loaded here. displayInterstitial in onResume shows it only once it reports itself
			// loaded.
			interstitial = new InterstitialAd(this);

			interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			AdRequest adRequest2 = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest2);

		}
	}

	/**
	 * One GestureDetector is shared by six views. Each listener passes the event to it and then
	 * returns false, so the touch is never consumed and scrolling and row clicks keep working.
	 */
	private void initSlideObjects() {
		final GestureDetector gestureDetector = new GestureDetector(
				new MyGestureDetector());

		// Listeners are attached only when the list panel is not GONE at the time of setup.
		if (listItems.getVisibility() != View.GONE) {
			findViewById(R.id.base_layout).setOnTouchListener(
					new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (gestureDetector.onTouchEvent(event)) {
								return false;
							}
							return false;
						}
					});
			findViewById(R.id.scroller).setOnTouchListener(
					new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (gestureDetector.onTouchEvent(event)) {
								return false;
							}
							return false;
						}
					});
			findViewById(R.id.browse).setOnTouchListener(
					new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (gestureDetector.onTouchEvent(event)) {
								return false;
							}
							return false;
						}
					});
			findViewById(R.id.panel).setOnTouchListener(
					new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if (gestureDetector.onTouchEvent(event)) {
								return false;
							}
							return false;
						}
					});
			listItems.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						return false;
					}
					return false;
				}
			});
			lv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (gestureDetector.onTouchEvent(event)) {
						return false;
					}
					return false;
				}
			});
		}
	}

	/**
	 * The filePath and file extras are passed on, so the recording can be reopened after
	 * unlocking.
	 */
	private void redirectToUnlock() {
		Intent inThatStarted = getIntent();
		Intent in = new Intent(this, UnlockApp.class);
		if (inThatStarted.hasExtra("filePath")) {
			in.putExtra("filePath", inThatStarted.getStringExtra("filePath"));
			in.putExtra("file", inThatStarted.getStringExtra("file"));
		}
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		// Finishing keeps the locked player off the back stack.
		finish();
	}

	/**
	 * Matches each file name in recordingPath against the search text as a substring, ignoring
	 * case, on a worker thread. The results replace items.
	 */
	private void searchRec() {
		final ProgressDialog progDialog = ProgressDialog
				.show(this, r.getString(R.string.searching_recs),
						r.getString(R.string.please_wait), true);

		progDialog.setCancelable(true);

		AsyncTask<String, Integer, ArrayList<String>> asyn = new AsyncTask<String, Integer, ArrayList<String>>() {
			// The text is read when the task is created on the UI thread, not inside
			// doInBackground.
			String searchFor = enterRec.getText().toString();

			@Override
			protected ArrayList<String> doInBackground(String... params) {

				ArrayList<String> myFiles = new ArrayList<String>();

				File f = new File(recordingPath);
				// The folder is created when missing so that listFiles has a directory to read.
				// mkdirs also creates missing parents.
				if (!f.exists()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						f.mkdirs();
					} else {
						f.mkdir();
					}
				}
				// Names are not filtered by extension here, so any file whose name contains the
				// text is listed, not only recordings.
				File file[] = f.listFiles();
				if (file.length != 0) {
					for (int i = 0; i < file.length; i++) {
						if (file[i].getName().toLowerCase(Locale.getDefault())
								.contains(searchFor.toLowerCase(Locale.getDefault()))) {
							myFiles.add(file[i].getName());
						}
					}
					return myFiles;
				} else {
					return myFiles;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				super.onPostExecute(result);

				// The results are shown in the plain list. Checkbox mode is dropped first so the
				// rows cannot keep stale checks.
				if (result.size() != 0) {
					items.clear();
					for (int i = 0; i < result.size(); i++) {
						items.add(new Item(getApplicationContext(), result
								.get(i), ""));
					}
					if (checkBoxMode) {
						clearSelections();
						lv.setAdapter(lvAdapter);
						lv.setItemsCanFocus(true);
						checkBoxMode = false;
					}
					// Sorting uses the current sortType and order, the same as the full list.
					Item.SetSortType(sortType, order, recordingPath);
					Collections.sort(items);
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();

					// After a search, Back rebuilds the full list instead of leaving the player.
					backToMain = true;

					// In a filtered list a tap does not play in place. It opens a new player with
					// fromRecsActivity, which skips the lock, and the file extras, and setFilePath
					// there starts playback.
					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							if (checkBoxMode == false) {
								String filePath = recordingPath
										+ "/"
										+ items.get(position).getItemName();
								Intent in = new Intent(
										CallRecordingsPlayer.this,
										CallRecordingsPlayer.class);

								in.putExtra("fromRecsActivity", "");
								in.putExtra("filePath", filePath);
								in.putExtra("file", items.get(position)
										.getItemName());
								startActivity(in);
								overridePendingTransition(
										R.anim.slide_in_right,
										R.anim.slide_out_left);
								finish();
							} else {
								getSelectedItems();
							}
						}
					});

				} else {
					// No match leaves a single row holding the no_result text. Its click listener
					// does nothing, so the placeholder can never be played.
					items.clear();
					items.add(new Item(getApplicationContext(), r
							.getString(R.string.no_result), ""));
					if (checkBoxMode) {
						clearSelections();
						lv.setAdapter(lvAdapter);
						lv.setItemsCanFocus(true);
						checkBoxMode = false;
					}
					lvAdapter.notifyDataSetChanged();
					progDialog.dismiss();

					backToMain = true;

					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
						}
					});
				}
				// Long press enters checkbox mode both with and without results.
				lv.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						activateCheckBoxMode();
						return true;
					}
				});
			}
		};
		asyn.execute("");
	}

	/**
	 * Only runs when the intent carries filePath. The size is shown as kb, dividing by 1024, below
	 * 1000000 bytes, and as mb, dividing by 1000000, from there up. For example, 512000 bytes
	 * gives 500.00kb and 2500000 gives 2.50mb.
	 */
	private void setFilePath() {
		Intent in = getIntent();
		if (in.hasExtra("filePath")) {
			filePath = in.getStringExtra("filePath");
			File f = new File(filePath);
			if (f.length() < 1000000) {
				fileSize = new DecimalFormat("####0.00").format(f.length() / (1024.0))
						+ "kb";
			} else {
				fileSize = new DecimalFormat("####0.00").format(f.length() / (1000000.0))
						+ "mb";
			}
			// recInfo becomes "name", a blank line, then "File size: x". checkAndSetContactPhoto
			// later looks for phone numbers inside this text.
			recInfoConfig = in.getStringExtra("file") + "\n \n"
					+ r.getString(R.string.file_size) + ": " + fileSize;
			recInfo.setText(recInfoConfig);

			// The player is built from the stream's FileDescriptor, and the stream is closed right
			// after Music is constructed, before play.
			try {
				FileInputStream fis = new FileInputStream(new File(filePath));
				FileDescriptor fileDescriptor = fis.getFD();

				music = new Music(fileDescriptor);
				fis.close();

				music.play();

				// Starts the 100 ms polling that moves the bar and the time labels.
				updateProgressBar();

				if (loop) {
					music.setLooping(true);
				}
				play.setEnabled(true);
				stop.setEnabled(true);
				play.setImageResource(R.drawable.pause);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(),
						r.getString(R.string.rec_unavailable), Toast.LENGTH_LONG)
						.show();

			}
		}
	}

	/**
	 * Joins every mount from CallRecordingsActivity.getExternalMounts into one string with no
	 * separator. The result is used as the root only if it is not empty, holds a '/' and holds no
	 * ']'. For example, a single "/storage/sdcard1" gives "/storage/sdcard1" plus localRecPath.
	 * Anything else, or any exception, falls back to the primary external storage directory.
	 */
	private void getExternal() {
		try {

			StringBuilder sB = new StringBuilder();
			for (String item : CallRecordingsActivity.getExternalMounts()) {
				sB.append(item);
			}
			String externalHackPath = sB.toString();

			if (!externalHackPath.equals("")
					&& externalHackPath.contains("/")
					&& !externalHackPath.contains("]")) {
				recordingPath = externalHackPath + localRecPath;
			} else {
				recordingPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + localRecPath;
			}
		} catch (Exception e) {
			recordingPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + localRecPath;
		}
	}

	/**
	 * A folder chosen in the settings replaces the computed path. When nothing was chosen, the
	 * computed path is kept as the default.
	 */
	private void readChosenDirPreference() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		recordingPath = sharedPrefs.getString("prefChosenDir", recordingPath);
	}

	/**
	 * Nothing happens until the ad is loaded. After showing it, a new request is sent so a later
	 * resume has an ad ready.
	 */
	private void displayInterstitial() {
		if (interstitial != null) {
			if (interstitial.isLoaded()) {
				interstitial.show();
				interstitial
						.loadAd(new AdRequest.Builder().build());
			}
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();

		displayInterstitial();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pausing sets playState to 0, so play resumes from the same point. The player is released
		// only when the activity is finishing.
		try {
			if (music != null && music.mediaPlayer != null && filePath != null) {
				music.pause();
				playState = 0;

				if (isFinishing()) {
					music.stop();
					music.mediaPlayer.release();
				}

				play.setImageResource(R.drawable.quick_play);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sorts, then swaps in the checkbox adapter. setItemsCanFocus(false) lets row clicks reach the
	 * list, so rows toggle checks. The selected counter is shown, and backToMain makes Back leave
	 * this mode by rebuilding the activity.
	 */
	private void activateCheckBoxMode() {
		checkBoxMode = true;

		Item.SetSortType(sortType, order, recordingPath);
		Collections.sort(items);

		lv.setAdapter(chkLvAdapter);
		lv.setItemsCanFocus(false);

		chkLvAdapter.notifyDataSetChanged();

		backToMain = true;
		itemsSelected.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs finishUp, which finishes this instance and starts the next screen. The super
		// call then still handles the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			finishUp();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the bar polling first so it cannot touch a player that is about to be released. It
	 * pauses playback, releases only when finishing, and cancels any running delete or contact
	 * task. Callers use it before opening another screen.
	 */
	private void clearTasks() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		try {
			if (music != null && music.mediaPlayer != null) {
				music.pause();

				if (isFinishing()) {
					music.stop();
					music.mediaPlayer.release();
				}
			}
		} catch (Exception e) {
		}

		if (wipeRecsTask != null && wipeRecsTask.getStatus() == Status.RUNNING) {
			wipeRecsTask.cancel(true);
		}

		if (contactPhotoTask != null
				&& contactPhotoTask.getStatus() == Status.RUNNING) {
			contactPhotoTask.cancel(true);
		}
	}

	/**
	 * Leaves checkbox mode and clears the selection, stops all work, then starts either a fresh
	 * player or the recordings screen depending on backToMain, and finishes.
	 */
	private void finishUp() {
		checkBoxMode = false;
		clearSelections();

		clearTasks();

		if (backToMain) {
			startActivity(new Intent(this, CallRecordingsPlayer.class));
		} else {
			startActivity(new Intent(this, CallRecordingsActivity.class));
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}

		this.finish();
	}

	/**
	 * Builds one file Uri per selected name, resolved against recordingPath, and sends them all
	 * through a chooser with ACTION_SEND_MULTIPLE. If no app can take them, a toast is shown
	 * instead.
	 */
	private void shareSelected() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		i.setType("audio/rfc822");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, r
				.getString(R.string.app_name));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int j = 0; j < selectedRecs.size(); j++) {
			uris.add(Uri.fromFile(new File(
					recordingPath, selectedRecs.get(j))));
		}
		i.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		i.putExtra(android.content.Intent.EXTRA_TEXT,
				"http://play.google.com/store/apps/details?id=com.belrevex.magiccallrecorderfree");

		try {
			startActivity(Intent.createChooser(i, r.getString(R.string.send_rec)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					r.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// The switch handles the buttons of the selection panel. The if chain below handles the
		// player buttons. None of the ids overlap, so each click runs only one branch.
		switch (v.getId()) {
		case R.id.play_rec: // play selected recordings
			if (selectedRecs.size() > 0) {
				// Playback here is paused before the other screen takes the selected names and the
				// folder.
				clearTasks();

				Intent in = new Intent(this, MiniPlayer.class);
				in.putStringArrayListExtra("playlist", selectedRecs);
				in.putExtra("recordingPath", recordingPath);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.cloud: // upload selected recordings
			if (selectedRecs.size() > 0) {
				clearTasks();

				Intent in = new Intent(this, CloudChooser.class);
				in.putStringArrayListExtra("playlist", selectedRecs);
				in.putExtra("recordingPath", recordingPath);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.share_rec: // share selected recordings
			shareSelected();
			break;
		case R.id.delete_sel_rec: // delete selected recordings
			deleteSelectedRecs();
			break;
		default:
			break;
		}

		if (v.getId() == R.id.delete_all_recs) { // delete all recordings
			deleteAllRecs();
		} else if (v.getId() == R.id.hide) { // show/hide list of recordings
												// in list mode
			listItems.setVisibility(View.GONE);
			restore.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.restore) { // show/hide list of recordings
												// in list mode
			listItems.setVisibility(View.VISIBLE);
			restore.setVisibility(View.GONE);
		} else if (v == play) { // play & pause mechanism
			if (getRecordings(recordingPath).size() != 0) {
				try {
					if (playState == 1 && stopped == false) {
						if (music.mediaPlayer != null) {
							try {
								music.pause();
							} catch (Exception e) {
							}

							playState = 0;
							play.setImageResource(R.drawable.quick_play);

							songProgressBar.setProgress(0);
							songProgressBar.setMax(100);

							updateProgressBar();
						}
					} else if (playState == 0 && stopped == false) {
						playState = 1;
						play.setImageResource(R.drawable.pause);
						music.play();

						if (loop) {
							music.setLooping(true);
						}
					} else if (stopped == true) {
						playState = 1;
						stopped = false;
						playMusic();
					}
				} catch (Exception e) {
				}
			}
		} else if (v == play && playState == 0 && stopped == false) {
			playState = 1;
			play.setImageResource(R.drawable.pause);
			try {
				music.play();
				music.setLooping(true);
			} catch (Exception e) {
			}
		} else if (v == play && stopped == true) {
			Intent in = new Intent(this, CallRecordingsPlayer.class);
			in.putExtra("filePath", filePath);
			in.putExtra("file", recInfo.getText().toString());
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
		} else if (v == stop) { // stop playing
			stopPlaying();
		} else if (v == deleteOne) { // delete the displayed recording
			deleteRec();
		} else if (v == details) { // view contact details
			// contactId is not 0 only after a lookup matched. The contacts app is asked to show or
			// create an entry for the number with all whitespace removed, so "12 34 56" becomes
			// "123456".
			if (contactId != 0) {
				Intent i = new Intent();
				i.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
				i.setData(Uri.fromParts("tel",
						contactNumber.replaceAll("\\s+", ""), null)); // remove
																		// all
																		// white
																		// spaces
				startActivity(i);
			}
		} else if (v == share) { // share the displayed recording
			// Sharing needs a loaded recording, shown by a non-empty recInfo, and a connected
			// active network.
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						r.getString(R.string.select_share), Toast.LENGTH_LONG).show();
			} else {
				ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					share();
				} else {
					Toast.makeText(getApplicationContext(),
							r.getString(R.string.connect_internet_share),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (v == call) { // call the contact
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			if (!contactNumber.equals("")) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + contactNumber));
				startActivity(callIntent);
			}
		} else if (v == ignore) { // ignore the contact
			// The call button is visible only when the lookup found a number, so its visibility
			// tells whether contactNumber is usable here.
			if (!recInfo.getText().toString().equals("")) {
				if (call.getVisibility() == View.VISIBLE) {
					ignoreContact();
				} else {
					Toast.makeText(getApplicationContext(),
							r.getString(R.string.number_not_saved),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (v == editRec) { // Edit Recording
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						r.getString(R.string.select_edit), Toast.LENGTH_LONG)
						.show();
			} else {
				// Started with request code 2. onActivityResult reopens the player on whatever
				// file the editor returns.
				Intent in = new Intent(this, EditRecording.class);
				in.putExtra("filePath", filePath);
				in.putExtra("recordingPath", recordingPath);
				in.putExtra("file", recInfo.getText().toString());
				startActivityForResult(in, 2);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		} else if (v == upload) { // upload recording
			if (recInfo.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						r.getString(R.string.select_upload), Toast.LENGTH_LONG)
						.show();
			} else {
				Intent in = new Intent(this, CloudChooser.class);
				in.putExtra("filePath", filePath);
				in.putExtra("file", recInfo.getText().toString());
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		}
	}

	public void updateProgressBar() {
		// One update task at a time: a task still scheduled is replaced, not joined by a second.
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The first run comes after 100 ms, and from then on the task re-posts itself.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Reads the duration and position in ms, writes both labels, and sets the bar to a percentage
	 * computed by utils, then posts itself again after 100 ms. Any exception, such as from a
	 * released player, ends the chain, because nothing re-posts it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			try {
				long totalDuration = music.mediaPlayer.getDuration();
				long currentDuration = music.mediaPlayer
						.getCurrentPosition();

				// With looping off, reaching the bar's maximum stops and releases the player. With
				// looping on, this check never fires.
				if (loop == false
						&& songProgressBar.getProgress() == songProgressBar
								.getMax()) {
					stopPlaying();
				} else {
					songTotalDurationLabel.setText(""
							+ utils.milliSecondsToTimer(totalDuration));
					songCurrentDurationLabel.setText(""
							+ utils.milliSecondsToTimer(currentDuration));

					int progress = utils.getProgressPercentage(
							currentDuration, totalDuration);

					songProgressBar.setProgress(progress);
					mHandler.postDelayed(this, 100);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Both values are cut to whole seconds before dividing. For example, 12500 of 30000 ms gives
	 * 12 / 30 = 0.4, and so 40.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = 0.0;

		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		return percentage.intValue();
	}

	/**
	 * The reverse of the percentage: for example, progress 40 with 30500 ms gives 30 s, then 12 s,
	 * then 12000 ms. Both steps truncate, so the result is always a whole number of seconds.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		return currentDuration * 1000;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progressValue,
			boolean fromTouch) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Polling stops while the user drags, so the task cannot move the thumb under the finger.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Converts the dropped bar position to ms with utils, seeks the player there, and restarts
		// polling from the new position.
		try {
			mHandler.removeCallbacks(mUpdateTimeTask);
			int totalDuration = music.mediaPlayer.getDuration();
			int currentPosition = utils.progressToTimer(
					seekBar.getProgress(), totalDuration);

			music.mediaPlayer.seekTo(currentPosition);

			updateProgressBar();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns every file name in the folder, in listFiles order, with no extension filter, so
	 * hidden files such as .nomedia are included. A missing folder is created first. Callers use
	 * the size only to test for an empty folder, or filter the names themselves.
	 */
	public ArrayList<String> getRecordings(String directory) {
		ArrayList<String> myFiles = new ArrayList<String>();

		File f = new File(directory);
		if (!f.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				f.mkdirs();
			} else {
				f.mkdir();
			}
		}
		File file[] = f.listFiles();

		if (file.length != 0) {
			for (int i = 0; i < file.length; i++) {
				myFiles.add(file[i].getName());
			}
		}

		return myFiles;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Stays null unless the list panel is visible, so every later use of it repeats the same
		// visibility test.
		MenuItem itemMultiSelect = null;
		MenuItem itemSort = menu.add(0, SORT, 0, r.getString(R.string.sort));
		if (listItems.getVisibility() != View.GONE) {
			itemMultiSelect = menu.add(0, MULTI_SELECT, 0,
					r.getString(R.string.multi_select));
		}
		MenuItem itemDeleteAll = menu.add(0, DELETE_ALL, 0,
				r.getString(R.string.delete_recs_title));
		MenuItem itemRecSettings = menu.add(0, RECORDING_SETTINGS, 0,
				r.getString(R.string.settings));

		MenuItem itemGetPro = menu.add(0, GET_PRO, 0, r.getString(R.string.go_pro));
		MenuItem itemRequest = menu.add(0, REQUEST_FEATURE, 0, r.getString(R.string.request_feature));
		if(listItems.getVisibility() != View.GONE) {
			itemMultiSelect.setIcon(R.drawable.cursor);
		}
		itemSort.setIcon(R.drawable.sort);
		itemRecSettings.setIcon(R.drawable.preferences);
		itemRequest.setIcon(R.drawable.request_feature);
		itemGetPro.setIcon(R.drawable.pro_version);
		itemDeleteAll.setIcon(R.drawable.trash);
		
		// SHOW_AS_ACTION_NEVER keeps these items in the overflow menu. The API exists only from
		// Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (listItems.getVisibility() != View.GONE) {
				itemMultiSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			itemSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			itemRequest.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			itemGetPro.setIcon(R.drawable.pro_version);
			itemDeleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case SORT:
			// Playback is paused before SortRecordings opens with request code 1. Its result is
			// applied in onActivityResult.
			clearTasks();

			Intent sort = new Intent(this, SortRecordings.class);
			startActivityForResult(sort, 1);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			return true;
		case MULTI_SELECT:
			activateCheckBoxMode();
			return true;
		case RECORDING_SETTINGS:
			Intent settings = new Intent(this,
					CallRecorderPreference.class);
			settings.putExtra("player", "");
			startActivity(settings);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			return true;
		case SMART_CALL_RECORDER:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id=com.belrevex.crazyvoicerecorderfree")));
			return true;
		case GET_PRO:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id=com.belrevex.magiccallrecorder")));
			return true;
		case REQUEST_FEATURE:
			Intent request = new Intent(this, FeedbackChooser.class);
			startActivity(request);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		case RATE:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id=com.belrevex.magiccallrecorderfree")));
			return true;
		case MORE_APPS:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
			return true;
		case DELETE_ALL:
			deleteAllRecs();
			return true;
		// The up arrow behaves like Back.
		case android.R.id.home:
			finishUp();
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Appends to items without clearing it, so callers must clear first. It keeps names containing
	 * .3gp, .mp4 or .amr anywhere, so "a.mp4.bak" passes, then sorts and binds new click
	 * listeners, replacing those set by searchRec.
	 */
	private void listRecordings() {
		ArrayList<String> recordingsInFolder = getRecordings(recordingPath);

		if (recordingsInFolder.size() > 0) {
			for (int i = 0; i < recordingsInFolder.size(); i++) {
				if (recordingsInFolder.get(i).contains(".3gp")
						|| recordingsInFolder.get(i).contains(".mp4")
						|| recordingsInFolder.get(i).contains(".amr")) {
					items.add(new Item(getApplicationContext(),
							recordingsInFolder.get(i), ""));
				}
			}

			Item.SetSortType(sortType, order, recordingPath);
			Collections.sort(items);

			// Callers may already be in checkbox mode, so the checkbox adapter is put back as
			// well.
			if (checkBoxMode) {
				lv.setAdapter(chkLvAdapter);

				chkLvAdapter.notifyDataSetChanged();
			} else {
				lvAdapter.notifyDataSetChanged();
			}

			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The contact panel is reset to the blank avatar before the background lookup,
					// so the previous caller's details are not shown for the new file.
					if (checkBoxMode == false) {
						contactIv.setImageResource(R.drawable.blank_avatar);
						contactNameT.setText("");
						contactNameT.setVisibility(View.GONE);
						contactNumberT.setText("");
						contactNumberT.setVisibility(View.GONE);
						call.setVisibility(View.GONE);
						details.setVisibility(View.GONE);
						recInfoConfig = items.get(position).getItemName();
						File f = new File(recordingPath + "/" + recInfoConfig);
						if (f.length() < 1000000) {
							fileSize = new DecimalFormat("####0.00").format(f.length() / (1024.0))
									+ "kb";
						} else {
							fileSize = new DecimalFormat("####0.00").format(f.length() / (1000000.0))
									+ "mb";
						}
						recInfoConfig += "\n \n"
								+ r.getString(R.string.file_size) + ": "
								+ fileSize;
						recInfo.setText(recInfoConfig);

						// Check if the phone number of the recording's name is
						// stored in phone (not
						// necessarily with contact name too)
						checkAndSetContactPhoto(getApplicationContext());

						// The folder is checked to be non-empty, then any running player is
						// stopped and a new one built for the tapped file.
						if (getRecordings(recordingPath).size() != 0) {
							filePath = recordingPath
									+ "/"
									+ items.get(position).getItemName();

							killerStop();
							playMusic();
						}
					} else {
						getSelectedItems();
					}
				}
			});

			lv.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					activateCheckBoxMode();
					return true;
				}
			});

		} else {
			lvAdapter.notifyDataSetChanged();
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
				}
			});

			enterRec.setEnabled(false);
			searchRecButton.setEnabled(false);
		}
	}

	/**
	 * Asks for confirmation first. Only Yes runs the delete.
	 */
	private void deleteSelectedRecs() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle(r.getString(R.string.delete_sel_recs_title));
		d.setMessage(r.getString(R.string.delete_sel_recs));
		d.setPositiveButton(r.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						deleteSelectedRecordings(recordingPath,
								getApplicationContext());
					}
				});
		d.setNegativeButton(r.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
					}
				});

		d.show();
	}

	/**
	 * Deletes on a worker thread each selected name that carries a recording extension, joined to
	 * recPath. Failures are ignored. Afterwards the list is rebuilt from disk and the selection
	 * panel is hidden.
	 */
	private void deleteSelectedRecordings(final String recPath,
			final Context context) {
		wipeRecsTask = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				deleteDialog = ProgressDialog.show(
						CallRecordingsPlayer.this,
						r.getString(R.string.deleting_sel_recs),
						r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				for (int i = 0; i < selectedRecs.size(); i++) {
					if (selectedRecs.get(i).contains(".3gp")
							|| selectedRecs.get(i).contains(".mp4")
							|| selectedRecs.get(i).contains(".amr")) {
						File file = new File(recPath + "/"
								+ selectedRecs.get(i));
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				}

				return "";
			}

			@Override
			protected void onPostExecute(String string) {
				deleteDialog.dismiss();

				Toast.makeText(context,
						r.getString(R.string.success_recs_deleted), Toast.LENGTH_SHORT)
						.show();

				// This first rebuild only decides whether any recordings remain. The list is then
				// cleared and filled again by listRecordings.
				items.clear();

				ArrayList<String> recordingsInFolder = getRecordings(recordingPath);
				if (recordingsInFolder.size() > 0) {
					for (int i = 0; i < recordingsInFolder.size(); i++) {
						if (recordingsInFolder.get(i).contains(".3gp")
								|| recordingsInFolder.get(i).contains(".mp4")
								|| recordingsInFolder.get(i).contains(".amr")) {
							items.add(new Item(getApplicationContext(),
									recordingsInFolder.get(i), ""));
						}
					}
				}

				Collections.sort(items);

				// If recordings remain, checkbox mode stays with a zero count. Otherwise it ends
				// and the plain adapter returns.
				if (items.size() > 0) {
					itemsSelected.setText(r.getString(R.string.zero_selected));
					selectedRecs.clear();
				} else {
					checkBoxMode = false;
					clearSelections();
					lv.setAdapter(lvAdapter);
					backToMain = false;
				}

				items.clear();
				listRecordings();
				commandsPanel.setVisibility(View.GONE);
			}
		};
		wipeRecsTask.execute("");
	}

	private void deleteAllRecs() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle(r.getString(R.string.delete_recs_title));
		d.setMessage(r.getString(R.string.delete_all_recs));
		d.setPositiveButton(r.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						deleteRecordings(recordingPath, getApplicationContext());
					}
				});
		d.setNegativeButton(r.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
					}
				});

		d.show();
	}

	/**
	 * Removes every file in recPath whose name holds a recording extension, leaving other files
	 * such as .nomedia. Then it stops polling and returns to CallRecordingsActivity, finishing
	 * this player.
	 */
	private void deleteRecordings(final String recPath, final Context context) {
		wipeRecsTask = new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				deleteDialog = ProgressDialog.show(
						CallRecordingsPlayer.this,
						r.getString(R.string.deleting_recs),
						r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					File f = new File(recPath);
					if (f.exists()) {
						String[] files = f.list();

						for (int i = 0; i < files.length; i++) {
							if (files[i].contains(".3gp")
									|| files[i].contains(".mp4")
									|| files[i].contains(".amr")) {
								File file = new File(recPath + "/" + files[i]);
								file.delete();
							}
						}
					}
					return "";
				} catch (Exception e) {
					return "";
				}
			}

			@Override
			protected void onPostExecute(String string) {
				deleteDialog.dismiss();

				Toast.makeText(context,
						r.getString(R.string.success_recs_deleted),
						Toast.LENGTH_SHORT).show();

				mHandler.removeCallbacks(mUpdateTimeTask);

				startActivity(new Intent(CallRecordingsPlayer.this, CallRecordingsActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
			}
		};
		wipeRecsTask.execute("");
	}

	/**
	 * Deletes the file at filePath after confirmation and then picks the next one to show. If only
	 * .nomedia remains, or nothing usable is found, it returns to CallRecordingsActivity.
	 * Otherwise the chosen file is loaded paused through playPause.
	 */
	private void deleteRec() {
		if (recInfo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					r.getString(R.string.select_delete), Toast.LENGTH_LONG)
					.show();
		} else {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle(r.getString(R.string.delete_this_rec));
			d.setMessage(r.getString(R.string.delete_one_rec));
			d.setPositiveButton(r.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {

							String mFileName = ""; // to display the first
													// recording in the list

							File f = new File(filePath);
							// If the file is already gone, nothing happens: no toast and no change
							// to the list.
							if (f.exists()) {
								f.delete();

								Toast.makeText(
										getApplicationContext(),
										r.getString(R.string.success_one_rec_deleted),
										Toast.LENGTH_SHORT).show();
								mHandler.removeCallbacks(mUpdateTimeTask);

								try {
									if (music != null
											&& music.mediaPlayer != null) {
										music.pause();

										if (isFinishing()) {
											music.stop();
											music.mediaPlayer.release();
										}
									}
								} catch (Exception e) {
								}

								ArrayList<String> recordingsInFolder = getRecordings(recordingPath);
								if (recordingsInFolder.size() > 0) {
									// Depends on listFiles order: .nomedia is skipped only when it
									// is the first name, and then only the second name is tried.
									if (recordingsInFolder.get(0).contains(
											"nomedia")
											&& recordingsInFolder.size() == 1) {
										startActivity(new Intent(
												CallRecordingsPlayer.this,
												CallRecordingsActivity.class));
										overridePendingTransition(
												R.anim.slide_in_left,
												R.anim.slide_out_right);
										finish();
									} else {
										if (recordingsInFolder.get(0).contains(
												"nomedia")
												&& recordingsInFolder.size() > 1) {
											if (recordingsInFolder.get(1).contains(
													".3gp")
													|| recordingsInFolder
															.get(1).contains(
																	".mp4")
													|| recordingsInFolder
															.get(1).contains(
																	".amr")) {
												mFileName = recordingsInFolder
														.get(1);
											}
										} else if (recordingsInFolder.get(0)
												.contains(".3gp")
												|| recordingsInFolder.get(0)
														.contains(".mp4")
												|| recordingsInFolder.get(0)
														.contains(".amr")) {
											mFileName = recordingsInFolder
													.get(0);
										} else {
											startActivity(new Intent(
													CallRecordingsPlayer.this,
													CallRecordingsActivity.class));
											overridePendingTransition(
													R.anim.slide_in_left,
													R.anim.slide_out_right);
											finish();
											return;
										}
										contactIv
												.setImageResource(R.drawable.blank_avatar);
										contactNameT.setVisibility(View.GONE);
										contactNumberT.setVisibility(View.GONE);
										call.setVisibility(View.GONE);
										details.setVisibility(View.GONE);
										File file = new File(recordingPath + "/"
												+ mFileName);
										if (file.length() < 1000000) {
											fileSize = new DecimalFormat("####0.00").format(file.length() / (1024.0))
													+ "kb";
										} else {
											fileSize = new DecimalFormat("####0.00").format(file
													.length() / (1000000.0))
													+ "mb";
										}
										String pFileName = mFileName
												+ "\n \n"
												+ r.getString(R.string.file_size)
												+ ": " + fileSize;
										recInfo.setText(pFileName);

										checkAndSetContactPhoto(getApplicationContext());

										// filePath must point at the new file before playPause
										// opens it.
										filePath = recordingPath + "/"
												+ mFileName;
										items.clear();
										listRecordings();
										lvAdapter.notifyDataSetChanged();

										playPause();
									}
								} else {
									startActivity(new Intent(
											CallRecordingsPlayer.this,
											CallRecordingsActivity.class));
									overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_right);
									finish();
								}
							}
						}
					});
			d.setNegativeButton(r.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
						}
					});

			d.show();
		}
	}

	/**
	 * Hides the counter and the command panel and empties selectedRecs.
	 */
	private void clearSelections() {
		itemsSelected.setVisibility(View.GONE);
		commandsPanel.setVisibility(View.GONE);
		selectedRecs.clear();
	}

	/**
	 * Sends the loaded file through a chooser, with the recInfo text plus a fixed suffix as the
	 * subject.
	 */
	private void share() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("audio/rfc822");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,
				recInfo.getText().toString()
						+ " using Automatic Call Recording Android App");
		i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		i.putExtra(android.content.Intent.EXTRA_TEXT,
				"http://play.google.com/store/apps/details?id=com.belrevex.magiccallrecorderfree");

		try {
			startActivity(Intent.createChooser(i, r.getString(R.string.send_rec)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					r.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets the contact fields, then on a worker thread checks every phone number in the contacts
	 * against the recInfo text. A number of at least 4 characters that appears verbatim counts as
	 * a match. "5551234" matches a name holding 5551234, but "555 1234" does not. Each match
	 * overwrites the last.
	 */
	private void checkAndSetContactPhoto(final Context context) {
		contactName = "";
		contactNumber = "";
		contactUri = null;
		contactId = 0;
		contactPhotoTask = new AsyncTask<String, Void, Bitmap>() {
			String[] projection = new String[] { Phone.NUMBER };
			Bitmap bitmap = null;
			InputStream input;
			String contactNo = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Bitmap doInBackground(String... arg0) {
				Cursor cursor = context.getContentResolver().query(
						Phone.CONTENT_URI, projection, null, null, null);

				while (cursor.moveToNext()) {
					contactNo = cursor
							.getString(cursor.getColumnIndex(Phone.NUMBER));
					if (recInfo.getText().toString().contains(contactNo)
							&& contactNo.length() >= 4) {
						Uri contactPhotoUri;
						contactUri = Uri.withAppendedPath(
								PhoneLookup.CONTENT_FILTER_URI,
								Uri.encode(contactNo));
						Cursor contact = context.getContentResolver().query(
								contactUri,
								new String[] { ContactsContract.Contacts._ID,
										Phone.DISPLAY_NAME, PhoneLookup.NUMBER },
								null, null, null);
						if (contact.moveToFirst()) {
							contactId = contact
									.getLong(contact
											.getColumnIndex(ContactsContract.Contacts._ID));
							contactPhotoUri = ContentUris
									.withAppendedId(
											ContactsContract.Contacts.CONTENT_URI,
											contactId);
							contactName = contact
									.getString(contact
											.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							contactNumber = contact
									.getString(contact
											.getColumnIndex(PhoneLookup.NUMBER));
							input = ContactsContract.Contacts
									.openContactPhotoInputStream(
											context.getContentResolver(),
											contactPhotoUri);
							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
							// A sample size of 1 decodes the photo at full size.
							bmOptions.inSampleSize = 1;
							bitmap = BitmapFactory.decodeStream(input, null,
									bmOptions);
						}
						contact.close();
					}
				}
				cursor.close();
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Each piece is shown only if the lookup found it. With no photo, the blank avatar
				// set before the lookup stays.
				if (bitmap != null) {
					contactIv.setImageBitmap(bitmap);
				}

				if (!contactName.equals("")) {
					contactNameT.setVisibility(View.VISIBLE);
					contactNameT.setText(contactName);
				}

				if (!contactNumber.equals("")) {
					contactNumberT.setVisibility(View.VISIBLE);
					contactNumberT.setText(contactNumber);
					call.setVisibility(View.VISIBLE);
				}

				if (contactUri != null) {
					details.setVisibility(View.VISIBLE);
				}
			}
		};
		contactPhotoTask.execute("");
	}

	/**
	 * Uses contactNumber and contactName from the last lookup. If the number is already ignored,
	 * it only reports so. If it is in the save list, that entry is switched to ignore. Otherwise a
	 * new ignore row is inserted. The message is shown as a toast.
	 */
	private void ignoreContact() {
		AsyncTask<String, Integer, String> asyn = new AsyncTask<String, Integer, String>() {
			DatabaseConnector dbConnector = new DatabaseConnector(
					CallRecordingsPlayer.this);
			String saveInfo = "";
			boolean contactAlreadyAdded = false;

			@Override
			protected String doInBackground(String... params) {

				dbConnector.open();

				Cursor cursor;
				cursor = dbConnector
						.getContactToIgnoreRecByNumber(contactNumber);
				if (cursor.getCount() > 0) {
					saveInfo = r.getString(R.string.contact_already_ignored);
					contactAlreadyAdded = true;
				} else {

					cursor.close();
					cursor = dbConnector
							.getContactToSaveRecByNumber(contactNumber);
					if (cursor.getCount() > 0) {
						dbConnector.updateSaveToIgnore(contactNumber);
						saveInfo = r.getString(R.string.contact_record_toIgnore);
					} else {
						dbConnector.insertContactToSaveOrIgnore(contactName,
								contactNumber, "ignore");
						saveInfo = r.getString(R.string.contact_wont_recorded);
					}
				}

				cursor.close();
				dbConnector.close();

				return saveInfo;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (contactAlreadyAdded) {
					Toast.makeText(getApplicationContext(), saveInfo,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), saveInfo,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		// With no loaded recording there is nothing to ignore, so the task is not started.
		if (recInfo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					r.getString(R.string.select_delete), Toast.LENGTH_LONG)
					.show();
		} else {
			asyn.execute("");
		}
	}

	/**
	 * Defaults: loop on, sort type 0, ascending order.
	 */
	private void readPreferences() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		loop = sharedPrefs.getBoolean("prefPlayLoop", true);
		sortType = sharedPrefs.getInt("prefSortType", 0);
		order = sharedPrefs.getBoolean("prefAscend", true);
	}

	private void playMusic() {
		try {
			// Does nothing when no file has been chosen. If the file cannot be opened, only a
			// toast is shown and the state is left as it was.
			if (!filePath.equals("")) {
				FileInputStream fis = new FileInputStream(new File(filePath));
				FileDescriptor fileDescriptor = fis.getFD();

				Music played = music;
				music = new Music(fileDescriptor);
				fis.close();
				// A paused player of the recording selected before is released too.
				if (played != null) {
					played.mediaPlayer.release();
				}

				music.play();

				updateProgressBar();

				if (loop) {
					music.setLooping(true);
				}
				play.setEnabled(true);
				stop.setEnabled(true);
				play.setImageResource(R.drawable.pause);
				// Played after the stop button, it is no longer stopped: play pauses it.
				playState = 1;
				stopped = false;
			}
		} catch (IOException e) {
			Toast.makeText(getBaseContext(),
					r.getString(R.string.rec_unavailable), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Acts when paused or playing. It clears the bar and labels to 0:00, stops and releases the
	 * player, and sets stopped, so the next press of play calls playMusic.
	 */
	private void stopPlaying() {
		try {
			if (music != null) {
				if (playState == 0
						|| (music.mediaPlayer != null && music.mediaPlayer
								.isPlaying())) {
					mHandler.removeCallbacks(mUpdateTimeTask);
					songProgressBar.setProgress(0);
					songTotalDurationLabel.setText("0:00");
					songCurrentDurationLabel.setText("0:00");

					music.stop();
					stopped = true;
					play.setImageResource(R.drawable.quick_play);
					music.mediaPlayer.release();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only while playing. It stops and releases the player and ends with playState 1 and
	 * stopped false, so the playMusic call that follows is treated as ordinary playback.
	 */
	private void killerStop() {
		try {
			if (music != null && music.mediaPlayer != null
					&& music.mediaPlayer.isPlaying()) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				music.stop();
				stopped = true;
				play.setImageResource(R.drawable.quick_play);
				music.mediaPlayer.release();

				playState = 1;
				stopped = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens filePath, starts and at once pauses it, so the player is ready at the start and
	 * polling can show the duration. playState 0 makes the next press of play resume.
	 */
	private void playPause() {
		try {
			FileInputStream fis = new FileInputStream(new File(filePath));
			FileDescriptor fileDescriptor = fis.getFD();

			music = new Music(fileDescriptor);
			fis.close();

			music.play();

			music.pause();
			updateProgressBar();

			if (loop) {
				music.setLooping(true);
			}
			play.setEnabled(true);
			stop.setEnabled(true);
			playState = 0;
			play.setImageResource(R.drawable.quick_play);
		} catch (IOException e) {
			Toast.makeText(getBaseContext(),
					r.getString(R.string.rec_unavailable), Toast.LENGTH_LONG)
					.show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The lines below largely mirror the setup in onCreate, but keep the
		// existing "items" list instead of reading the intent's file.

		setContentView(R.layout.call_recordings_player);
		// A new layout replaces every view, so each field is looked up again and every listener
		// attached again. The player in music is not touched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(r.getString(R.string.player));
		}

		interstitial = new InterstitialAd(this);

		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);

		AdView adView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Checkbox mode ends and selectedRecs is recreated empty, so any selection is lost when
		// the configuration changes.
		checkBoxMode = false;
		backToMain = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			localRecPath = "/Android/data/" + getPackageName()
					+ r.getString(R.string.local_rec_path_huh);
		} else {
			localRecPath = r.getString(R.string.local_rec_path_huh);
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("prefLockApp", false)
				&& !getIntent().hasExtra("fromRecsActivity")
				&& !getIntent().hasExtra("unlocked")) {
			redirectToUnlock();
		} else {

			getExternal();

			lv = getListView();
			selectedRecs = new ArrayList<String>();

			recInfo = (TextView) findViewById(R.id.rec_info);

			upload = (ImageButton) findViewById(R.id.upload);
			play = (ImageButton) findViewById(R.id.play);
			stop = (ImageButton) findViewById(R.id.stop);
			call = (ImageButton) findViewById(R.id.call);
			deleteOne = (ImageButton) findViewById(R.id.delete_rec);
			share = (ImageButton) findViewById(R.id.share);
			playRec = (ImageButton) findViewById(R.id.play_rec);
			shareRec = (ImageButton) findViewById(R.id.share_rec);
			cloud = (ImageButton) findViewById(R.id.cloud);
			deleteRec = (ImageButton) findViewById(R.id.delete_sel_rec);
			deleteAllRecs = (ImageButton) findViewById(R.id.delete_all_recs);
			listItems = (RelativeLayout) findViewById(R.id.list_items);
			itemsSelected = (TextView) findViewById(R.id.items_selected);
			details = (ImageButton) findViewById(R.id.contact_details);

			songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
			songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
			songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);

			contactIv = (ImageView) findViewById(R.id.contact_image);
			contactNameT = (TextView) findViewById(R.id.contact_name);
			contactNumberT = (TextView) findViewById(R.id.contact_number);

			commandsPanel = (HorizontalScrollView) findViewById(R.id.commands_panel);
			enterRec = (EditText) findViewById(R.id.search_rec_edit);
			searchRecButton = (ImageButton) findViewById(R.id.search_rec_button);
			hideList = (ImageButton) findViewById(R.id.hide);
			restore = (ImageButton) findViewById(R.id.restore);

			ignore = (Button) findViewById(R.id.ignore);
			editRec = (ImageButton) findViewById(R.id.edit_recording);

			initSlideObjects();
			hideList.setOnClickListener(this);
			ignore.setOnClickListener(this);
			deleteOne.setOnClickListener(this);
			play.setOnClickListener(this);
			stop.setOnClickListener(this);
			details.setOnClickListener(this);
			share.setOnClickListener(this);
			call.setOnClickListener(this);
			editRec.setOnClickListener(this);
			upload.setOnClickListener(this);
			restore.setOnClickListener(this);
			playRec.setOnClickListener(this);
			shareRec.setOnClickListener(this);
			cloud.setOnClickListener(this);
			deleteRec.setOnClickListener(this);
			deleteAllRecs.setOnClickListener(this);
			searchRecButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!enterRec.getText().toString().equals("")) {
						searchRec();
					} else {
						Toast.makeText(getApplicationContext(),
								r.getString(R.string.enter_something),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			enterRec.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View arg0, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode != KeyEvent.KEYCODE_BACK)) {
						try {

							if (!enterRec.getText().toString().equals("")) {
								searchRec();
							} else {
								Toast.makeText(getApplicationContext(),
										r.getString(R.string.enter_something),
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
						}
					}
					return false;
				}
			});

			utils = new Utilities();
			songProgressBar.setOnSeekBarChangeListener(this);

			readPreferences();

			// The file's text is restored from recInfoConfig. The play icon shows pause only if
			// the player is still playing.
			recInfo.setText(recInfoConfig);
			try {
				if (music != null && music.mediaPlayer != null
						&& music.mediaPlayer.isPlaying()) {
					play.setImageResource(R.drawable.pause);
				}
			} catch (Exception e) {
			}

			readChosenDirPreference();

			lvAdapter = new CustomAdapter(this, items, recordingPath);
			chkLvAdapter = new ItemListAdapter(this, items, recordingPath);
			lv.setAdapter(lvAdapter);
			// Keeps the current items, re-sorting and re-binding them instead of reading the
			// folder into the list again.
			listConfigChangedRecordings();
			checkAndSetContactPhoto(getApplicationContext());
			if (prefs.getBoolean("prefKeepScreenOn", true)) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Like listRecordings, but sorts the existing items instead of appending. On an empty folder
	 * it adds a no_rec placeholder row whose clicks do nothing.
	 */
	private void listConfigChangedRecordings() {
		ArrayList<String> recordingsInFolder = getRecordings(recordingPath);

		if (recordingsInFolder.size() > 0) {

			Item.SetSortType(sortType, order, recordingPath);

			Collections.sort(items);

			if (checkBoxMode) {
				lv.setAdapter(chkLvAdapter);

				chkLvAdapter.notifyDataSetChanged();
			} else {
				lvAdapter.notifyDataSetChanged();
			}

			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (checkBoxMode == false) {
						contactIv.setImageResource(R.drawable.blank_avatar);
						contactNameT.setText("");
						contactNameT.setVisibility(View.GONE);
						contactNumberT.setText("");
						contactNumberT.setVisibility(View.GONE);
						call.setVisibility(View.GONE);
						details.setVisibility(View.GONE);
						recInfoConfig = items.get(position).getItemName();
						File f = new File(recordingPath + "/" + recInfoConfig);
						if (f.length() < 1000000) {
							fileSize = new DecimalFormat("####0.00").format(f.length() / (1024.0))
									+ "kb";
						} else {
							fileSize = new DecimalFormat("####0.00").format(f.length() / (1000000.0))
									+ "mb";
						}
						recInfoConfig += "\n \n"
								+ r.getString(R.string.file_size) + ": "
								+ fileSize;
						recInfo.setText(recInfoConfig);

						// Check if the phone number of the recording's name is
						// stored in phone (not
						// necessarily with contact name too)
						checkAndSetContactPhoto(getApplicationContext());

						if (getRecordings(recordingPath).size() != 0) {
							filePath = recordingPath
									+ "/"
									+ items.get(position).getItemName();

							killerStop();
							playMusic();
						}
					} else {
						getSelectedItems();
					}
				}
			});

			lv.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					activateCheckBoxMode();
					return true;
				}
			});

		} else {
			items.add(new Item(getApplicationContext(), r.getString(R.string.no_rec), ""));

			lvAdapter.notifyDataSetChanged();
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
				}
			});

			enterRec.setEnabled(false);
			searchRecButton.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			// Request 1 comes from SortRecordings: the new sort is applied and whichever adapter
			// is showing is refreshed.
			if (requestCode == 1 && data.hasExtra("sortType")) {
				sortType = data.getIntExtra("sortType", 0);
				order = data.getBooleanExtra("ascend", true);
				Item.SetSortType(sortType, order, recordingPath);
				Collections.sort(items);

				if (checkBoxMode) {
					lv.setAdapter(chkLvAdapter);
					lv.setItemsCanFocus(false);
					chkLvAdapter.notifyDataSetChanged();
				} else {
					lvAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 2 && data.hasExtra("filePath")) {
				Intent in = new Intent(this, CallRecordingsPlayer.class);
				in.putExtra("filePath", data.getStringExtra("filePath"));
				in.putExtra("file", data.getStringExtra("file"));
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds selectedRecs from the list's checked positions. An entry can be present with false,
	 * hence the remove branch. The counter and panel are updated for each entry, so the final
	 * state follows the last one. For example, {2:true, 5:false, 7:true} gives two names, "2
	 * selected" and a visible panel.
	 */
	private void getSelectedItems() {
		selectedRecs.clear();
		SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
		if (checkedItems != null) {
			for (int i = 0; i < checkedItems.size(); i++) {
				int position = checkedItems.keyAt(i);
				boolean isChecked = checkedItems.valueAt(i);
				if (isChecked == true) {
					selectedRecs.add(items.get(position).getItemName());
				} else {
					selectedRecs.remove(items.get(position).getItemName());
				}
				itemsSelected.setText(String.valueOf(selectedRecs.size()) + " "
						+ r.getString(R.string.selected));

				if (selectedRecs.size() > 0) {
					commandsPanel.setVisibility(View.VISIBLE);
				} else {
					commandsPanel.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Treats a fit of more than 20 px, with a speed over 20, within 45 degrees of horizontal as a
	 * swipe. Right to left hides the list and shows the restore button; left to right brings the
	 * list back.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean handled = false;
			try {
				// For example, from (300,100) to (100,140), the slope is -40/200 = -0.2, about
				// -11.3 degrees, so the list hides. With no horizontal movement the float division
				// gives infinity, atan gives 90 degrees, and the fling is ignored.
				float slope = (e1.getY() - e2.getY()) / (e1.getX() - e2.getX());
				float angle = (float) Math.atan(slope);
				float angleInDegree = (float) Math.toDegrees(angle);
				if (e1.getX() - e2.getX() > 20
						&& Math.abs(velocityX) > 20) {
					if (angleInDegree < 45 && angleInDegree > -45) {
						listItems.setVisibility(View.GONE);
						restore.setVisibility(View.VISIBLE);
					}
				} else if (e2.getX() - e1.getX() > 20
						&& Math.abs(velocityX) > 20) {
					if (angleInDegree < 45 && angleInDegree > -45) {
						listItems.setVisibility(View.VISIBLE);
						restore.setVisibility(View.GONE);
					}
				}
				// Any fling that throws nothing counts as handled, but the touch listeners in
				// initSlideObjects return false either way.
				handled = true;
			} catch (Exception e) {
			}
			return handled;
		}
	}
}
