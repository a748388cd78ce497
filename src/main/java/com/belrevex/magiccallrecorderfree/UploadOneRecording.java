/*
 * Gets the Dropbox client, builds the list of files from the intent and uploads them in order on
 * an AsyncTask, then shows a toast with the outcome and finishes. With no linked account it opens
 * DropboxActivity instead.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads the recordings it is given ("playlist" with "recordingPath", or "filePath") to Dropbox,
 * or opens DropboxActivity when no account is linked.
 */
public class UploadOneRecording extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final DbxClientV2 client = DropboxActivity.client(this);
		if (client == null) {
			startActivity(new Intent(this, DropboxActivity.class));
			finish();
			return;
		}
		final ArrayList<File> recs = new ArrayList<File>();
		Intent in = getIntent();
		if (in.hasExtra("playlist")) {
			for (String rec : in.getStringArrayListExtra("playlist")) {
				// Each playlist name is resolved against the recordingPath folder.
				recs.add(new File(in.getStringExtra("recordingPath"), rec));
			}
		} else if (in.hasExtra("filePath")) {
			recs.add(new File(in.getStringExtra("filePath")));
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The first failing upload jumps to the catch, so later files are not sent and
					// the toast reports failure. An empty list uploads nothing and reports
					// success.
					for (File rec : recs) {
						DropboxActivity.upload(client, rec);
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean uploaded) {
				Toast.makeText(getApplicationContext(), getResources().getString(
						uploaded ? R.string.upload_done : R.string.upload_failed), Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}
}
