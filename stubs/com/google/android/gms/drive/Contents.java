/*
 * Stand-in for the Google Drive client's Contents (see Drive): the bytes of a file to be created.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class Contents {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return bytes;
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
