/*
 * Stand-in for the Google Drive client's DriveFolder (see Drive): a directory under the stand-in's
 * Drive folder. Each result's Status says whether the folder or file really was written.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each call does its work at once, and the returned PendingResult carries only the outcome: false
 * when disconnected or writing failed.
 */
public class DriveFolder {

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult extends Result {
    }

    private final File directory;
    private final String path;

    DriveFolder(File directory, String path) {
        this.directory = directory;
        this.path = path;
    }

    File getDirectory() {
        return directory;
    }

    public DriveId getDriveId() {
        return new DriveId(path);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client,
                                                         MetadataChangeSet changeSet) {
        final DriveFolder folder = new DriveFolder(new File(directory, changeSet.title),
                path + "/" + changeSet.title);
        // An existing directory counts as created and is reused, unlike Google Drive, which makes
        // a second folder with the same title.
        final boolean made = client.isConnected()
                && (folder.directory.mkdirs() || folder.directory.isDirectory());
        return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
            public Status getStatus() {
                return new Status(made);
            }

            public DriveFolder getDriveFolder() {
                return made ? folder : null;
            }
        });
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
                                                     MetadataChangeSet changeSet, Contents contents) {
        boolean written = false;
        if (client.isConnected() && directory.isDirectory()) {
            try {
                FileOutputStream out = new FileOutputStream(new File(directory, changeSet.title));
                try {
                    out.write(contents.toByteArray());
                    written = true;
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                written = false;
            }
        }
        final boolean success = written;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            public Status getStatus() {
                return new Status(success);
            }
        });
    }
}
