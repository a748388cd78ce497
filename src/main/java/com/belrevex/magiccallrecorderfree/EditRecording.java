/*
 * Reads the old path, folder and displayed name from the intent and splits off the extension so
 * only the base name is edited. On OK it renames the file within the same folder and appends the
 * old extension. A failed or blocked rename shows a toast and keeps the screen open; success
 * returns the new path and name with RESULT_OK. An ad banner loads on create, and the screen stays
 * on unless prefKeepScreenOn is off.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Renames the player's recording ("filePath") inside its folder ("recordingPath"), keeping its
 * extension, and returns the new "filePath" and "file" for the player to open.
 */
public class EditRecording extends Activity implements OnClickListener {
	Resources resources;
	Button ok, cancel;
	EditText newName;
	String filePath, recordingPath, extension;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resources = getResources();
		setContentView(R.layout.edit_recording);
		AdView adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		recordingPath = intent.getStringExtra("recordingPath");
		// "file" is the player's info text; its first line is the file name.
		String name = intent.getStringExtra("file").split("\n")[0];
		int dot = name.lastIndexOf('.');
		// The last dot starts the extension. "call.3gp" gives ".3gp" and the field shows "call",
		// and "a.b.amr" shows "a.b". A name without a dot gives an empty extension and is shown
		// whole.
		extension = dot < 0 ? "" : name.substring(dot);
		newName = (EditText) findViewById(R.id.new_name);
		newName.setText(name.substring(0, name.length() - extension.length()));
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			String name = newName.getText().toString();
			if (name.equals("")) {
				Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
				break;
			}
			// recordingPath is the folder, so only the base name changes and the extension is
			// always re-added; for example "meeting" becomes "meeting.3gp".
			File renamed = new File(recordingPath, name + extension);
			// renameTo would replace a file that already has the new name.
			if (!renamed.exists() && new File(filePath).renameTo(renamed)) {
				Intent result = new Intent();
				result.putExtra("filePath", renamed.getAbsolutePath());
				// Only the bare file name is returned, not the multi-line info text this screen
				// received.
				result.putExtra("file", renamed.getName());
				setResult(RESULT_OK, result);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), resources.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
