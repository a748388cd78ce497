/*
 * Uploads the file named by the start intent's path to the linked Dropbox account on an AsyncTask,
 * off the main thread, and stops the service when that task ends, whatever the outcome. Without a
 * path or a linked client it stops at once.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

/**
 * Uploads the recording a call has just saved ("filePath") to the linked Dropbox account, off the
 * main thread, then stops.
 */
public class AutoSaveDropboxService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final DbxClientV2 client = DropboxActivity.client(this);
		if (intent == null || !intent.hasExtra("filePath") || client == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final File rec = new File(intent.getStringExtra("filePath"));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					DropboxActivity.upload(client, rec);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Passing startId stops the service only if no later start has arrived, so an
				// upload still running for a newer call keeps it alive.
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
