/*
 * Stand-in for the Google Drive client (com.google.android.gms.drive), which is not served here.
 * A small working replacement: the user's Drive is the folder LOCAL_FOLDER under the app's files
 * folder; a Drive folder is a directory there and a Drive file a file written from its Contents.
 */
package com.google.android.gms.drive;

public final class Drive {
    /** The folder under Context.getFilesDir() that holds the stand-in's Drive. */
    public static final String LOCAL_FOLDER = "drive";

    public static final Object API = new Object();
    public static final Object SCOPE_FILE = new Object();
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
