/*
 * Stand-in for Google Mobile Ads' AdSize, which is not served here: the banner sizes that the
 * app picks from, as plain markers.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();

    private AdSize() {
    }
}
