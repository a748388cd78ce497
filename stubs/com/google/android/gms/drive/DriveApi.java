/*
 * Stand-in for the Google Drive client's DriveApi (see Drive): finds folders and makes new,
 * empty file contents.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Folders resolve to directories under the root; newContents succeeds only if the client is
 * already connected.
 */
public class DriveApi {

    public interface ContentsResult extends Result {
        Contents getContents();
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new File(client.getContext().getFilesDir(), Drive.LOCAL_FOLDER), "");
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        DriveFolder root = getRootFolder(client);
        return new DriveFolder(new File(root.getDirectory(), id.getPath()), id.getPath());
    }

    public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
        final boolean connected = client.isConnected();
        final Contents contents = new Contents();
        return new PendingResult<ContentsResult>(new ContentsResult() {
            public Status getStatus() {
                return new Status(connected);
            }

            public Contents getContents() {
                return contents;
            }
        });
    }
}
