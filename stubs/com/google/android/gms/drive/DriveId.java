/*
 * Stand-in for the Google Drive client's DriveId (see Drive): names a folder by its path under the
 * stand-in's Drive folder, and survives String.valueOf and decodeFromString.
 */
package com.google.android.gms.drive;

public final class DriveId {
    private static final String PREFIX = "DriveId:";

    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not a DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    @Override
    public String toString() {
        return PREFIX + path;
    }
}
