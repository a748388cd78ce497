/*
 * Runs the settings screen of a call recorder. It loads the preference XML, adds clickable
 * TextView rows under the list that open other activities, stores the recording folder in shared
 * preferences, and moves recordings between a visible folder and a hidden one whose path contains
 * "/.mc/". Three fields hold the folder state: chosenDir is the active folder, savedDir the
 * visible folder to return to, and hiddenDir the hidden folder; the click handlers and the
 * background copy tasks all share them. The checkbox listeners and the Back handler keep shake
 * recording and call recording from both being on, and banner and interstitial ads are loaded and
 * shown around these actions.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class CallRecorderPreference extends PreferenceActivity {
	/**
	 * Visible folder that recordings move back to when hiding is turned off; set by
	 * readChosenDirPreference and by the folder pick and reset handlers.
	 */
	String savedDir;
	/**
	 * Starts as a relative suffix. On KitKat and later it is first nested under
	 * /Android/data/<package>, then onCreate prefixes a storage root, e.g.
	 * "<root>/Android/data/<package>/.mc/".
	 */
	String hiddenDir = "/.mc/";
	/**
	 * Suffix appended to a storage root to form the default visible folder.
	 */
	String localRecPath ;
	Resources r;
	/**
	 * True when a password is already stored; it decides whether ManagePassword receives the
	 * "changePass" or the "setPass" extra.
	 */
	boolean changePassword;
	/**
	 * Active recording folder; empty until getExternal or readChosenDirPreference fills it in
	 * onCreate.
	 */
	private String chosenDir = "";
	private boolean newFolderEnabled = true;
	private AdView adView;
	/**
	 * Replaced by a new instance after each failed load or close, so handlers must read the field
	 * at call time.
	 */
	private InterstitialAd interstitial;
	TextView contactsToSave, dirChooser, dropBox, defaultDir, cloud, contactsToIgnore, currentDirectory, storageDirectoryInfo;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, and PreferenceActivity
		// sets its content in super.onCreate, so this call must come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		r = getResources();
		
		// localRecPath and hiddenDir must be built here, before getExternal and
		// readChosenDirPreference read localRecPath.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			localRecPath = "/Android/data/"+getPackageName()+getResources().getString(R.string.local_rec_path_huh);
			hiddenDir = "/Android/data/" + getPackageName() + hiddenDir;
		}else{
			localRecPath = getResources().getString(R.string.local_rec_path_huh);
		}
		// Sets chosenDir to the default visible folder; readChosenDirPreference then uses that
		// value as its fallback when no folder is stored yet.
		getExternal();
		
	
		addPreferencesFromResource(R.xml.settings);
		// These rows are plain TextViews rather than preferences; the order in which they are
		// later added as list footers sets the order they appear in.
		contactsToSave = new TextView(this);
		contactsToSave.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.blank_avatar, 0, 0, 0);
		contactsToSave.setText(r.getString(R.string.contacts_record));
		contactsToSave.setTextSize(18);
		contactsToSave.setPadding(10, 10, 10, 20);
		contactsToSave.setTextColor(Color.parseColor("#7b519d"));
		contactsToSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CallRecorderPreference.this,ContactsToSaveRec.class));
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				
			}
		});
		
		contactsToIgnore = new TextView(this);
		contactsToIgnore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_contact, 0, 0, 0);
		contactsToIgnore.setText(r.getString(R.string.contacts_ignore));
		contactsToIgnore.setTextSize(18);
		contactsToIgnore.setTextColor(Color.parseColor("#7b519d"));
		contactsToIgnore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CallRecorderPreference.this,ContactsToIgnoreRec.class));
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		});
		contactsToIgnore.setPadding(10, 10, 10, 20);

		storageDirectoryInfo = new TextView(this);
		
		storageDirectoryInfo.setText(r.getString(R.string.storage));
		storageDirectoryInfo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		storageDirectoryInfo.setPadding(10, 10, 10, 20);

		cloud = new TextView(this);
		cloud.setText(r.getString(R.string.cloud));
		cloud.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		cloud.setPadding(10, 10, 10, 20);
		cloud.setTextColor(Color.parseColor("#7b519d"));

		currentDirectory = new TextView(this);
		currentDirectory.setPadding(10,10,10,20);
		currentDirectory.setTextColor(Color.parseColor("#7b519d"));
		
		dirChooser = new TextView(this);
		dirChooser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browse, 0, 0, 0);
		dirChooser.setPadding(4, 4, 4, 20);
		dirChooser.setTextSize(18);
		dirChooser.setTextColor(Color.parseColor("#7b519d"));

		defaultDir = new TextView(this);
		defaultDir.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reset_canvas, 0, 0, 0);
		defaultDir.setPadding(0, 10, 10, 20);
		defaultDir.setTextSize(18);
		defaultDir.setTextColor(Color.parseColor("#7b519d"));

		
		
		// Replaces chosenDir with the stored folder, if there is one, and fills savedDir.
		readChosenDirPreference();

		// Any path containing "/.mc/" counts as the hidden folder, so a label is shown in place of
		// the path.
		if (chosenDir.contains("/.mc/")) {
			currentDirectory.setText(r.getString(R.string.hidden));
		} else {
			currentDirectory.setText(chosenDir);
		}

		// Replaces the padding given when currentDirectory was created.
		currentDirectory.setPadding(10, 10, 10, 10); 

		dropBox = new TextView(this);

		dropBox.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.cloud_canvas, 0, 0, 0);
		dropBox.setPadding(0, 10, 10, 20);
		dropBox.setTextSize(18);
		dropBox.setText(r.getString(R.string.cloud));
		dropBox.setTextColor(Color.parseColor("#7b519d"));
		dropBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CallRecorderPreference.this,CloudChooser.class));
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		});
		TextView requestFeature = new TextView(this);

		requestFeature.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.request_feature_canvas, 0, 0, 0);
		requestFeature.setPadding(0, 10, 10, 20);
		requestFeature.setTextSize(18);
		requestFeature.setText(r.getString(R.string.request_feature));
		requestFeature.setTextColor(Color.parseColor("#7b519d"));
		requestFeature.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CallRecorderPreference.this,FeedbackChooser.class));
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		});

		// dirChooser is added as a footer only below KitKat, so this handler can only run there.
		dirChooser.setText(r.getString(R.string.change_local_dir));
		dirChooser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
						CallRecorderPreference.this,
						new DirectoryChooserDialog.ChosenDirectoryListener() {
							@Override
							public void onChosenDir(String chosenDirArgu) {
								// A picked folder becomes both the active and the saved visible
								// folder, and hide-from-managers is stored as off.
								chosenDir = chosenDirArgu;
								if (chosenDir.contains("/.mc/")) {
									currentDirectory.setText(r
											.getString(R.string.hidden));
								} else {
									currentDirectory.setText(chosenDir);
								}
								saveChosenDirToPreferences();
								SharedPreferences sharedPrefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = sharedPrefs
										.edit();
								editor.putBoolean("prefHideFromManagers", false);
								editor.putString("prefSavedDir", chosenDir);
								editor.commit();
								savedDir = chosenDir;
								// The test uses the checkbox's own state, so recordings are pulled
								// back from the hidden folder only when hiding was on; the
								// checkbox is then unchecked to match the stored value.
								CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("prefHideFromManagers");
								if (checkPref.isChecked()) {
									checkPref.setChecked(false);
									File savedDirPath = new File(savedDir);
									// On KitKat and later mkdirs also creates missing parents;
									// mkdir below that creates only the last level and does
									// nothing if the parent is missing.
									if (!savedDirPath.exists()) {
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
											savedDirPath.mkdirs();
										}else{
											savedDirPath.mkdir();
										}
									}
									File hiddenDirPath = new File(hiddenDir);
									if (!hiddenDirPath.exists()) {
										if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
											hiddenDirPath.mkdirs();
										}else{
											hiddenDirPath.mkdir();
										}
									}
									// getRecordings creates hiddenDir if it is absent, and the
									// transfer runs only when it lists at least one entry of any
									// kind.
									if (getRecordings(hiddenDir).size() > 0) {
										transferRecsToVisibleDir();
									}
								}
							}
						});
				directoryChooserDialog.setNewFolderEnabled(newFolderEnabled);
				directoryChooserDialog
						.chooseDirectory(directoryChooserDialog.m_sdcardDirectory);
			}
		});

		defaultDir.setText(r.getString(R.string.reset_local_dir));
		defaultDir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset recomputes the default folder with getExternal, ignoring the stored one,
				// then follows the same steps as a folder pick.
				getExternal();
				saveChosenDirToPreferences();
				currentDirectory.setText(chosenDir);
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("prefHideFromManagers", false);
				editor.putString("prefSavedDir", chosenDir);
				editor.commit();
				savedDir = chosenDir;
				CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("prefHideFromManagers");
				if (checkPref.isChecked()) {
					checkPref.setChecked(false);
					File savedDirPath = new File(savedDir);
					if (!savedDirPath.exists()) {
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							savedDirPath.mkdirs();
						}else{
							savedDirPath.mkdir();
						}
					}
					File hiddenDirPath = new File(hiddenDir);
					if (!hiddenDirPath.exists()) {
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							hiddenDirPath.mkdirs();
						}else{
							hiddenDirPath.mkdir();
						}
					}
					if (getRecordings(hiddenDir).size() > 0) {
						transferRecsToVisibleDir();
					}
				}
			}
		});
		
		// Pick the banner size from the screen diagonal in inches
		AdSize adSize = AdSize.SMART_BANNER;
	    // density is a ratio to a 160 dpi baseline, so density * 160 gives pixels per inch.
	    // Example: a 1080x1920 screen at density 3 is 480 ppi, giving 2.25 by 4 inches, a diagonal
	    // of sqrt(5.0625 + 16), about 4.59, so BANNER is used. A 1600x2560 screen at density 2
	    // gives 5 by 8 inches, about 9.43, so LEADERBOARD is used.
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    double density = dm.density * 160;
	    double x = Math.pow(dm.widthPixels/density, 2);
	    double y = Math.pow(dm.heightPixels/density, 2);
	    double screenInches = Math.sqrt(x + y);

	    if (screenInches > 8){
	    	 adSize = AdSize.LEADERBOARD;
	    }else if (screenInches > 6) {
	    	 adSize = AdSize.MEDIUM_RECTANGLE;
	    }else{
	    	adSize = AdSize.BANNER;
	    }
		 
	    adView = new AdView(this);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(adSize);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		   
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener(){

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// On a failed load, a new AdView is built with the application context and
				// SMART_BANNER size, takes the old one's place at the end of the list and is
				// loaded again.
				getListView().removeFooterView(adView);
				adView = new AdView(getApplicationContext());
				adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			    adView.setAdSize(AdSize.SMART_BANNER);
				getListView().addFooterView(adView);
			    AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				
			}
			
		});
		
		// Footers appear in the order added, with the ad last. The folder pick and reset rows are
		// left out on KitKat and later.
		ListView listView = getListView();
		listView.addFooterView(contactsToSave);
		listView.addFooterView(contactsToIgnore);
		listView.addFooterView(storageDirectoryInfo);
		listView.addFooterView(currentDirectory);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			listView.addFooterView(dirChooser);
			listView.addFooterView(defaultDir);
		}
		listView.addFooterView(cloud);
		listView.addFooterView(dropBox);
		listView.addFooterView(requestFeature);
		listView.addFooterView(adView);
		
		// findPreference returns null when a key is missing from the settings XML, and the
		// setOnPreferenceClickListener calls below would then throw, so these keys must stay in
		// the XML.
		final CheckBoxPreference shakeRecorderPref = (CheckBoxPreference) findPreference("prefShakeRecord");
		final CheckBoxPreference outgoingCallPref = (CheckBoxPreference) findPreference("prefRecordOutgoing");
		final CheckBoxPreference incomingCallPref = (CheckBoxPreference) findPreference("prefRecordIncoming");

		// Shake recording and automatic call recording exclude each other
		shakeRecorderPref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// A checkbox toggles and stores its new value before this listener is called, so
				// the stored value is the state after the click.
				boolean val = sharedPrefs.getBoolean("prefShakeRecord", false);
				if(val){
					// Turning shake recording on switches off both call recording options, on the
					// screen and in the stored values.
					outgoingCallPref.setChecked(false);
					incomingCallPref.setChecked(false);
					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefRecordOutgoing", false);
					editPref.putBoolean("prefRecordIncoming", false);
					editPref.commit();
				}
				return true;
			}
			
		});

		
		outgoingCallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sharedPrefs = PreferenceManager
				        .getDefaultSharedPreferences(getApplicationContext());
				// Like the shake listener: turning outgoing recording on switches shake recording
				// off.
				boolean val = sharedPrefs.getBoolean("prefRecordOutgoing", false);
				if(val){
					shakeRecorderPref.setChecked(false);
					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefShakeRecord", false);
					editPref.commit();
				}
				return true;
			}
		});
		incomingCallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sharedPrefs = PreferenceManager
				        .getDefaultSharedPreferences(getApplicationContext());
				// Same as for outgoing calls: turning incoming recording on switches shake
				// recording off.
				boolean val = sharedPrefs.getBoolean("prefRecordIncoming", false);
				if(val){
					shakeRecorderPref.setChecked(false);
					SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editPref.putBoolean("prefShakeRecord", false);
					editPref.commit();
				}
				return true;
			}
		});

		final EditTextPreference testShakePref = (EditTextPreference) findPreference("prefShakeTest");
		testShakePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The EditTextPreference has already opened its dialog by the time this listener
				// runs, so the dialog is closed and the test activity opened in its place.
				testShakePref.getDialog().dismiss();
				startActivity(new Intent(getApplicationContext(), ShakeSensitivityTest.class));
				return true;
			}
		});
		final EditTextPreference managePassPref = (EditTextPreference) findPreference("prefEditPass");
		managePassPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				managePassPref.getDialog().dismiss();
				Intent in = new Intent(getApplicationContext(), ManagePassword.class);
				// changePassword is set near the end of onCreate, and this listener reads it at
				// click time, so it sees that value.
				if (changePassword) {
					in.putExtra("changePass", "");
				} else {
					in.putExtra("setPass", "");
				}
				startActivity(in);
				return true;
			}
		});
		final CheckBoxPreference lockAppPref = (CheckBoxPreference) findPreference("prefLockApp");
		lockAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// The app can only be locked once a password is stored; otherwise the checkbox is
				// unchecked again and a toast explains why.
				boolean checkPass = settings.getBoolean("prefSetPass", false);
				if (!checkPass) {
					lockAppPref.setChecked(false);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.set_pass_first),Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		final CheckBoxPreference hideFromPlayersPref = (CheckBoxPreference) findPreference("prefHideFromPlayers");
		hideFromPlayersPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// When checked, an empty ".nomedia" file is created in the active folder
						// so Android's media scanner skips it; when unchecked, the file is
						// deleted. createNewFile returns false without error when the file already
						// exists, and delete returns false when it is missing.
						if (hideFromPlayersPref.isChecked()) {
							File path = new File(chosenDir);
							if (!path.exists()) {
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
									path.mkdirs();
								}else{
									path.mkdir();
								}
							}
							File noMediaFile = new File(path, ".nomedia");
							try {
								noMediaFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							File path = new File(chosenDir);
							if (!path.exists()) {
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
									path.mkdirs();
								}else{
									path.mkdir();
								}
							}
							File noMediaFile = new File(path, ".nomedia");
							noMediaFile.delete();
						}
						return true;
					}
				});
		final CheckBoxPreference hideFromManagersPref = (CheckBoxPreference) findPreference("prefHideFromManagers");
		SharedPreferences sharedPrefs = PreferenceManager
		        .getDefaultSharedPreferences(getApplicationContext());
		// Resolve the hidden directory on internal or external storage
		if(sharedPrefs.getBoolean("prefInternalHidden", false)){
			// With "prefInternalHidden" set, the hidden folder always goes on primary external
			// storage.
			hiddenDir = Environment.getExternalStorageDirectory().getAbsolutePath()+hiddenDir;
		}else{
			try {

				// The mount entries are joined with no separator, and the result is used as a root
				// only if it is non-empty, contains "/" and has no "]". Example: a single entry
				// "/storage/sdcard1" gives "/storage/sdcard1" + hiddenDir; any other result falls
				// back to primary storage.
				StringBuilder sB = new StringBuilder();
				for (String item : CallRecordingsActivity.getExternalMounts()) {
					sB.append(item);
				}
				String externalHackPath = sB.toString();
				if (externalHackPath.equals("") || !externalHackPath.contains("/")||externalHackPath.contains("]")) {
					hiddenDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ hiddenDir;
				} else {
					hiddenDir = externalHackPath+hiddenDir;
				}
			} catch (Exception e) {
				// Any exception during the mount lookup also falls back to primary storage.
				hiddenDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ hiddenDir;

			}	
		}
		hideFromManagersPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// The checkbox already holds its new state here. Turning hiding on stores
						// hiddenDir as the active folder but leaves chosenDir on the visible
						// folder, because transferRecsToHiddenDir reads chosenDir as its source.
						if (hideFromManagersPref.isChecked()) {
							currentDirectory.setText(r
									.getString(R.string.hidden));
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.putString("prefChosenDir", hiddenDir);
							editor.commit();
							
							File hiddenDirPath = new File(hiddenDir);
							if (!hiddenDirPath.exists()) {
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
									hiddenDirPath.mkdirs();
								}else{
									hiddenDirPath.mkdir();
								}
							}
							// getRecordings creates chosenDir if it is missing, so the copy is
							// started only when the visible folder has entries.
							if (getRecordings(chosenDir).size() > 0) {
								transferRecsToHiddenDir();
							}
						} else {
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							// Turning hiding off makes savedDir the active folder again. Both
							// folders are created if missing before the hidden one is listed, so
							// the copy has a destination.
							editor.putString("prefChosenDir", savedDir);
							editor.commit();
							chosenDir = savedDir;
							if (savedDir.contains("/.mc/")) {
								currentDirectory.setText(r
										.getString(R.string.hidden));
							} else {
								currentDirectory.setText(savedDir);
							}
							File savedDirPath = new File(savedDir);
							if (!savedDirPath.exists()) {
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
									savedDirPath.mkdirs();
								}else{
									savedDirPath.mkdir();
								}
							}
							File hiddenDirPath = new File(hiddenDir);
							if (!hiddenDirPath.exists()) {
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
									hiddenDirPath.mkdirs();
								}else{
									hiddenDirPath.mkdir();
								}
							}
							if (getRecordings(hiddenDir).size() > 0) {
								transferRecsToVisibleDir();
							}

						}

						return true;
					}
				});

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The screen is kept on unless the preference was explicitly set to false.
		boolean screenOn = prefs.getBoolean("prefKeepScreenOn", true);
		if (screenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		boolean checkIfSetPassword = prefs.getBoolean("prefSetPass", false);
		// With a password already stored, the entry is retitled for changing it and changePassword
		// is set for its click listener.
		if (checkIfSetPassword) {
			findPreference("prefEditPass").setTitle(
					getResources().getString(R.string.change_password));
			changePassword = true;
		}
		// The first interstitial is requested here; it is shown from onResume and on Back once it
		// has loaded.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		loadInterCallBacks();
		
		AdRequest adRequest2 = new AdRequest.Builder().build();
		   
		interstitial.loadAd(adRequest2);
	
	}
	
	/**
	 * Attaches a listener to the current interstitial. After a failed load or a close, a new
	 * InterstitialAd replaces the field, gets its own listener through a recursive call, and is
	 * loaded at once, so each failure starts another request.
	 */
	private void loadInterCallBacks(){
		interstitial.setAdListener(new AdListener(){

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// The new instance uses the activity as its context; the listener must be attached
				// again because it belongs to the old instance.
				interstitial = new InterstitialAd(CallRecorderPreference.this);
				interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
				AdRequest adRequest2 = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest2);
				loadInterCallBacks();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				interstitial = new InterstitialAd(CallRecorderPreference.this);
				interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
				loadInterCallBacks();
				AdRequest adRequest2 = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest2);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				
			}
			
		});
	}

	/**
	 * Returns the names of every entry in the folder, files and subfolders alike, with no filter,
	 * creating the folder first if it is missing. It returns an empty list, never null, when the
	 * folder is empty, could not be created or cannot be listed.
	 */
	public ArrayList<String> getRecordings(String directoryPath) {
		ArrayList<String> myFiles = new ArrayList<>();
		File f = new File(directoryPath);
		if (!f.exists()) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				f.mkdirs();
			}else{
				f.mkdir();
			}
		}
		File[] files = f.listFiles();
		if ((files == null) || (files.length == 0)) {
			return myFiles;
		}
		for (int i = 0; i < files.length; i++) {
			myFiles.add(files[i].getName());
		}
		return myFiles;
	}
	/**
	 * Sets chosenDir to the default visible folder using the same mount rules as the hidden
	 * folder. Example: a mount string of "/storage/extSd" gives "/storage/extSd" + localRecPath;
	 * an empty string or any exception gives the primary storage root + localRecPath.
	 */
	private void getExternal(){
		
		try {
			StringBuilder sB = new StringBuilder();
			for (String item : CallRecordingsActivity.getExternalMounts()) {
				sB.append(item);
			}
			String externalHackPath = sB.toString();
			if (externalHackPath.equals("") || !externalHackPath.contains("/")||externalHackPath.contains("]")) {
				chosenDir = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ localRecPath;
			} else {
				chosenDir = externalHackPath+localRecPath;
			}
		} catch (Exception e) {
			chosenDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ localRecPath;

		}	

	}
	/**
	 * Shows the ad only if it has finished loading, then requests the next ad on the same object
	 * so a later resume or Back can show it.
	 */
	private void displayInterstitial() {
	  
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	    interstitial.loadAd(new AdRequest.Builder().build());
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
			
		}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			displayInterstitial();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        // The language defaults to "en". Updating the base context's configuration changes the
	        // locale used by resources loaded afterwards, and Locale.setDefault changes the locale
	        // for the whole process.
	        String lang = pref.getString("prefLanguage", "en");
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
			if (getIntent().hasExtra("player")) {
				finish();
			} else {
				startActivity(new Intent(this, CallRecordingsActivity.class));
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				finish();
				
			}
			SharedPreferences sharedPrefs = PreferenceManager
			        .getDefaultSharedPreferences(getApplicationContext());
			boolean shake = sharedPrefs.getBoolean("prefShakeRecord", false);
			if(shake){
			SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editPref.putBoolean("prefRecordOutgoing", false);
			editPref.putBoolean("prefRecordIncoming", false);
			editPref.commit();
		
			}
			// commit has already written the cleared values, so these reads see them after a
			// shake-wins reset.
			boolean rOut = sharedPrefs.getBoolean("prefRecordOutgoing", false);
			boolean rIn = sharedPrefs.getBoolean("prefRecordIncoming", false);
			if(rOut||rIn){
				SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editPref.putBoolean("prefShakeRecord", false);
				editPref.commit();
			
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores chosenDir as the active folder; commit writes synchronously, so later reads in the
	 * same handler see the new value.
	 */
	private void saveChosenDirToPreferences() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("prefChosenDir", chosenDir);
		editor.commit();
	}

	private void readChosenDirPreference() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// chosenDir still holds the getExternal default here, so on a first run, with nothing
		// stored, that default becomes the active folder.
		chosenDir = sharedPrefs.getString("prefChosenDir", chosenDir);

		// savedDir always names a visible folder. While the active folder is hidden, it is read
		// from "prefSavedDir", with the folder rebuilt from the storage rules as its fallback.
		if (!chosenDir.contains("/.mc/")) {
			// When the active folder is visible, the saved folder defaults to the active folder
			// itself.
			savedDir = sharedPrefs.getString("prefSavedDir", chosenDir);
		} else {
			try {
				StringBuilder sB = new StringBuilder();
				for (String item : CallRecordingsActivity.getExternalMounts()) {
					sB.append(item);
				}
				String externalHackPath = sB.toString();
				if (externalHackPath.equals("") || !externalHackPath.contains("/")||externalHackPath.contains("]")) {
					savedDir = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ localRecPath;
				} else {
					savedDir = externalHackPath+localRecPath;
				}
			} catch (Exception e) {
				savedDir = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ localRecPath;

			}	
			savedDir = sharedPrefs.getString("prefSavedDir", savedDir);
		}
	}

	/**
	 * This copies the visible folder into hiddenDir, then, unless the copy failed, deletes only
	 * entries whose names contain ".3gp", ".mp4" or ".amr". The progress dialog is indeterminate and
	 * stays up until onPostExecute.
	 */
	private void transferRecsToHiddenDir() {
		// onPreExecute and onPostExecute run on the main thread, where the dialog and toast must
		// be created; the copy runs in doInBackground on a worker thread.
		AsyncTask<String, Void, String> transferToHiddenTask = new AsyncTask<String, Void, String>() {
			ProgressDialog transferDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				transferDialog = ProgressDialog.show(
						CallRecorderPreference.this,
						r.getString(R.string.trans_rec_toHidden),
						r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				
				// Stores the visible folder as "prefSavedDir" before moving, so hiding can later
				// be undone; this is skipped if chosenDir is already a hidden path.
				if (!chosenDir.contains("/.mc/")) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("prefSavedDir", chosenDir);
					editor.commit();
				}
				try {
					File source = new File(chosenDir);
					File dest = new File(hiddenDir);
					try {
						// A failed copy deletes nothing: the recordings stay where they are.
						FileUtils.copyDirectory(source, dest);
					} catch (IOException e) {
						e.printStackTrace();
						return r.getString(R.string.recs_not_moved);
					}
					File f = new File(chosenDir);
					if (f.exists()) {
						String files[] = f.list();
						for (int i = 0; i < files.length; i++) {
							// Matching uses contains, so "call.mp4.bak" is also deleted, while
							// other files stay in both folders.
							if (files[i].contains(".3gp")
									|| files[i].contains(".mp4")
									|| files[i].contains(".amr")) {
								File file = new File(chosenDir + "/" + files[i]);
								file.delete();
							}
						}
					}
					// File.delete removes a folder only when it is empty, so any non-recording
					// file left behind keeps it in place.
					f.delete();
				} catch (Exception e) {

				}

				// This string, or the failure string above, is shown as a toast by onPostExecute.
				return r.getString(R.string.success_recs_transferred);
			}

			@Override
			protected void onPostExecute(String string) {
				transferDialog.dismiss();
				Toast.makeText(getApplicationContext(),string,Toast.LENGTH_SHORT).show();
			}
		};
		transferToHiddenTask.execute("");
	}

	/**
	 * Does the reverse of transferRecsToHiddenDir. It copies the hidden folder into savedDir and
	 * deletes the entries in the hidden folder whose names contain a recording extension. It then
	 * tries to remove the hidden folder, which later mkdirs or mkdir calls recreate when needed.
	 */
	private void transferRecsToVisibleDir() {
		AsyncTask<String, Void, String> transferToVisibleTask = new AsyncTask<String, Void, String>() {
			ProgressDialog transferDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				transferDialog = ProgressDialog.show(
						CallRecorderPreference.this,
						r.getString(R.string.trans_rec_toVisible),
						r.getString(R.string.please_wait), true);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					File source = new File(hiddenDir);
					// The destination is savedDir, not chosenDir, so callers set savedDir before
					// starting this task.
					File dest = new File(savedDir);
					try {
						FileUtils.copyDirectory(source, dest);
					} catch (IOException e) {
						e.printStackTrace();
						// If the copy fails, nothing in the hidden folder is deleted.
						return r.getString(R.string.recs_not_moved);
					}
					File f = new File(hiddenDir);
					if (f.exists()) {
						String files[] = f.list();
						for (int i = 0; i < files.length; i++) {
							if (files[i].contains(".3gp")
									|| files[i].contains(".mp4")
									|| files[i].contains(".amr")) {
								File file = new File(hiddenDir + "/" + files[i]);
								file.delete();
							}
						}
					}
					f.delete();
				} catch (Exception e) {

				}

				return r.getString(R.string.success_recs_transferred);
			}

			@Override
			protected void onPostExecute(String string) {
				// The dialog was opened without a cancel option, so it stays on screen until this
				// point.
				transferDialog.dismiss();
				Toast.makeText(getApplicationContext(),string,Toast.LENGTH_SHORT).show();
			}
		};
		transferToVisibleTask.execute("");
	}
}
