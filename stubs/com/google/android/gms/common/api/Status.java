/*
 * Stand-in for the Google Play services Status: whether the work behind a result really happened.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
