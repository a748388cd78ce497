/*
 * Collects the paths to upload from the intent, then connects a GoogleApiClient with file scope;
 * everything else runs in callbacks after onConnected. That callback either creates the app-named
 * folder at the Drive root and stores its id, or decodes the stored one, and then starts uploadRec
 * at index 0. Each upload fetches new contents, writes the file's bytes into them and creates the
 * file in the folder. Its result callback starts the next index, so uploads run strictly one after
 * another. uploaded shows the outcome and finishes the activity.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Uploads the recordings it is given ("playlist" with "recordingPath", or "filePath") one after
 * the other into the app's Drive folder, the one AutoSaveDriveService keeps under prefFolderId.
 * With no recording it only connects, which links the account.
 */
public class GDriveUploader extends Activity implements
		GoogleApiClient.ConnectionCallbacks {

	/**
	 * Set before the first uploadRec call, either from the newly created folder or decoded from
	 * prefFolderId.
	 */
	DriveId dFolderId;
	GoogleApiClient mGoogleApiClient;
	ArrayList<String> filePaths = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		if (in.hasExtra("playlist")) {
			for (String rec : in.getStringArrayListExtra("playlist")) {
				// Playlist entries are bare file names joined to the folder, so "/sdcard/Recs" and
				// "a.3gp" give "/sdcard/Recs/a.3gp".
				filePaths.add(in.getStringExtra("recordingPath") + "/" + rec);
			}
		} else if (in.hasExtra("filePath")) {
			filePaths.add(in.getStringExtra("filePath"));
		}
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).build();
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// With nothing to upload, the connection alone has been made, so the activity just closes.
		if (filePaths.isEmpty()) {
			finish();
			return;
		}
		// Same folder as AutoSaveDriveService: "tweaaa" marks that none is stored yet
		String folderId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("prefFolderId", "tweaaa");
		if (folderId.equals("tweaaa")) {
			MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
					.setTitle(getResources().getString(R.string.app_name)).build();
			Drive.DriveApi.getRootFolder(mGoogleApiClient)
					.createFolder(mGoogleApiClient, changeSet)
					.setResultCallback(createFolderCallback);
		} else {
			dFolderId = DriveId.decodeFromString(folderId);
			uploadRec(0);
		}
	}

	final ResultCallback<DriveFolder.DriveFolderResult> createFolderCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {
		@Override
		public void onResult(DriveFolder.DriveFolderResult result) {
			if (result.getStatus().isSuccess()) {
				dFolderId = result.getDriveFolder().getDriveId();
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext()).edit();
				// Stored so later runs reuse this folder instead of creating a new one.
				editor.putString("prefFolderId", String.valueOf(dFolderId));
				editor.commit();
				uploadRec(0);
			} else {
				uploaded(false);
			}
		}
	};

	/* uploads recording i, then the next one once Drive has it */
	private void uploadRec(final int i) {
		Drive.DriveApi.newContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
			@Override
			public void onResult(DriveApi.ContentsResult result) {
				File rec = new File(filePaths.get(i));
				String name = rec.getName();
				MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(name)
						.setMimeType("audio/" + name.substring(name.lastIndexOf('.') + 1)).build();
				try {
					if (!result.getStatus().isSuccess())
						throw new IOException("No contents");
					result.getContents().getOutputStream().write(FileUtils.readFileToByteArray(rec));
				} catch (IOException e) {
					uploaded(false);
					return;
				}
				Drive.DriveApi.getFolder(mGoogleApiClient, dFolderId)
						.createFile(mGoogleApiClient, changeSet, result.getContents())
						.setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
							@Override
							public void onResult(DriveFolder.DriveFileResult result) {
								// Any failed step ends the chain with a failure toast and leaves
								// the later recordings unsent. With three files the calls go 0, 1,
								// 2 and then uploaded(true).
								if (!result.getStatus().isSuccess())
									uploaded(false);
								else if (i + 1 < filePaths.size())
									uploadRec(i + 1);
								else
									uploaded(true);
							}
						});
			}
		});
	}

	private void uploaded(boolean success) {
		Toast.makeText(getApplicationContext(), getResources().getString(
				success ? R.string.upload_done : R.string.upload_failed), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
