/*
 * Shows a chooser between Google Drive and Dropbox uploads and forwards the recording details from
 * its launching intent to the chosen screen. A playlist with its folder, or a single file path, is
 * passed on. Each choice, including cancel, finishes the chooser.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CloudChooser extends Activity implements View.OnClickListener{
	Resources resources;
	TextView drive ;
	TextView dropbox ;
	TextView cancel;
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, so it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resources = getResources();
		setContentView(R.layout.cloud_chooser);
		AdView adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		drive = (TextView) findViewById(R.id.drive);
		dropbox = (TextView) findViewById(R.id.dropBox);
		cancel = (TextView) findViewById(R.id.cancel);
		drive.setOnClickListener(this);
		dropbox.setOnClickListener(this);
		cancel.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The screen stays on unless "prefKeepScreenOn" is false; a missing key counts as on.
		boolean screenon = (prefs.getBoolean("prefKeepScreenOn", true));
		if(screenon){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = getIntent();
		switch(v.getId()){
			// Drive receives either the whole playlist with its folder or the file's path. When the
			// launching intent has neither extra, GDriveUploader starts with no file.
			case R.id.drive:						
				Intent myIntent = new Intent(this, GDriveUploader.class);
				if(intent.hasExtra("playlist")){
					myIntent.putStringArrayListExtra("playlist", intent.getStringArrayListExtra("playlist"));
					myIntent.putExtra("recordingPath", intent.getStringExtra("recordingPath"));
				}else if(intent.hasExtra("filePath")){
					myIntent.putExtra("filePath", intent.getStringExtra("filePath"));
				}
				startActivity(myIntent);
				// Finishing means Back from the uploader does not return to this chooser.
				finish();					
				break;

			// A playlist or a single file goes to UploadOneRecording; with neither extra,
			// DropboxActivity opens instead.
			case R.id.dropBox:
				Intent in;
				if(intent.hasExtra("playlist")){
						in = new Intent(this, UploadOneRecording.class);
						in.putStringArrayListExtra("playlist", intent.getStringArrayListExtra("playlist"));
						in.putExtra("recordingPath", intent.getStringExtra("recordingPath"));
						startActivity(in);		
				}else if(intent.hasExtra("filePath")){
						in = new Intent(this,UploadOneRecording.class);
						in.putExtra("filePath", intent.getStringExtra("filePath"));
						// "file" carries the bare file name alongside its full path.
						in.putExtra("file", intent.getStringExtra("file"));
						startActivity(in);					
				}else{
					Intent i = new Intent(this, DropboxActivity.class);
					startActivity(i);					
				}
				finish();
				break;
			case R.id.cancel:
				finish();
				break;
			}
		}
}
