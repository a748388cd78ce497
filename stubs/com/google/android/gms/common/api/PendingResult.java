/*
 * Stand-in for the Google Play services PendingResult. The Drive stand-in does its work before it
 * returns one, so the callback gets the result at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
