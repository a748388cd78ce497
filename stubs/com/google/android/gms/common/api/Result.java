/*
 * Stand-in for the Google Play services Result: every result carries a Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
