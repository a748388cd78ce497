/*
 * Uploads one recorded file to Google Drive each time the service is started with a "fileName"
 * extra. onStartCommand stores the file name, path and format in fields and connects a new
 * GoogleApiClient. When the client connects, saveToGoogleDrive either creates a folder named after
 * the app in the Drive root and saves its id under "prefFolderId", or decodes the id saved
 * earlier. Both paths request new Drive contents, and uploadRecs copies the local file into them
 * on a background task and creates the file in that folder. The steps share state only through the
 * fields, so each callback reads what the step before it set.
 */
package com.belrevex.magiccallrecorderfree;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AutoSaveDriveService extends Service implements
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Target folder for the upload, set by saveToGoogleDrive from preferences or by
     * createFolderCallback after creation, and read later on the background task.
     */
    DriveId dFolderId;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Every start command that carries a file name overwrites these fields.
     */
    private String fileName, filePath;
    private String fileFormat, folderId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without "fileName", starts no upload; the method only returns
        // START_STICKY.
        if (intent != null) {
            if (intent.hasExtra("fileName")) {
                try {

                    fileName = intent.getStringExtra("fileName");
                    filePath = intent.getStringExtra("filePath");
                    // fileFormat needs at least one leading character before the type name,
                    // because uploadRecs drops the first character to build the MIME type.
                    fileFormat = intent.getStringExtra("fileFormat");

                    // Each command builds a new client, and connect() returns before the
                    // connection is made, so the upload starts from onConnected rather than here.
                    mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API)
                            .addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).build();
                    if (!mGoogleApiClient.isConnected())
                        mGoogleApiClient.connect();
                } catch (Exception x) {
                }
            }
        }
        // The system may restart a sticky service with a null intent. The null check above handles
        // that case.
        return START_STICKY;
    }

    /* reuse the stored Drive folder, or create it first if none is stored yet */
    private void saveToGoogleDrive() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The default value marks that no folder id has been stored yet.
            folderId = prefs.getString("prefFolderId", "tweaaa");

            // With no stored id, a folder titled with the app name is created in the Drive root,
            // and its callback saves the id and continues the upload.
            if (folderId.equals("tweaaa")) {
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(
                                getResources().getString(
                                        R.string.app_name)).build();
                Drive.DriveApi.getRootFolder(mGoogleApiClient)
                        .createFolder(mGoogleApiClient, changeSet)
                        .setResultCallback(createFolderCallback);
            } else {
                // The string saved by createFolderCallback is turned back into a DriveId here, so
                // later uploads go into that same folder.
                dFolderId = DriveId.decodeFromString(folderId);
                Drive.DriveApi.newContents(mGoogleApiClient).setResultCallback(
                        contentsResult);

            }
        }
    }

    /**
     * Saves the new folder's id for later uploads and then requests contents. On a failed status
     * it asks again to create the folder with the same title, using this same callback.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> createFolderCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            try {
                if (result.getStatus().isSuccess()) {
                    dFolderId = result.getDriveFolder().getDriveId();
                    folderId = String.valueOf(dFolderId);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("prefFolderId", folderId);
                    // commit() writes the id before newContents is requested.
                    editor.commit();

                    Drive.DriveApi.newContents(mGoogleApiClient).setResultCallback(
                            contentsResult);
                } else {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(
                                    getResources().getString(
                                            R.string.app_name)).build();
                    Drive.DriveApi.getRootFolder(mGoogleApiClient)
                            .createFolder(mGoogleApiClient, changeSet)
                            .setResultCallback(createFolderCallback);
                }
            } catch (Exception e) {

            }
        }
    };

    private final ResultCallback<DriveApi.ContentsResult> contentsResult = new ResultCallback<DriveApi.ContentsResult>() {
        @Override
        public void onResult(DriveApi.ContentsResult result) {

            // The upload runs only when the contents were created and both a file name and a path
            // were given.
            if (result.getStatus().isSuccess() && fileName != null
                    && filePath != null) {
                try {

                    uploadRecs(result);

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Reads the whole local file into memory, writes it into the Drive contents, and then creates
     * a file titled fileName in dFolderId.
     */
    private void uploadRecs(final DriveApi.ContentsResult result) {
        // The task keeps this upload's own values; a later start command replaces the fields.
        final String fileName = this.fileName, filePath = this.filePath, fileFormat = this.fileFormat;
        final GoogleApiClient mGoogleApiClient = this.mGoogleApiClient;
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                OutputStream outputStream = result.getContents()
                        .getOutputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The MIME type drops the first character of the format, so a format of ".amr"
                // gives "audio/amr".
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(fileName).setMimeType("audio/" + fileFormat.substring(1))
                        .build();

                // write content to DriveContents
                InputStream inputStream = null;

                try {
                    inputStream = new FileInputStream(new File(filePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file ends the task at once: no Drive file is created, but
                    // onPostExecute still runs and stops the service.
                    return "";
                }
                int read;

                try {

                    // Copies one byte per read until read() returns -1 at the end of the stream.
                    while ((read = inputStream.read()) != -1) {
                        byteArrayOutputStream.write(read);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    outputStream.write(byteArrayOutputStream.toByteArray());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // dFolderId is read from the field when the task runs and is not captured like the
                // other values.
                DriveFolder driveFolder = Drive.DriveApi.getFolder(mGoogleApiClient, dFolderId);


                // The file is created asynchronously, and the result arrives in
                // createFilesCallback.
                driveFolder.createFile(mGoogleApiClient, changeSet,
                        result.getContents()).setResultCallback(
                        createFilesCallback);


                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread after doInBackground returns, on every path through it.
                stopSelf();
            }
        };
        task.execute("");
    }


    private final ResultCallback<DriveFolder.DriveFileResult> createFilesCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if (!result.getStatus().isSuccess()) {
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onConnected(Bundle arg0) {
        // The upload begins only once the client has connected.
        saveToGoogleDrive();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }
}
