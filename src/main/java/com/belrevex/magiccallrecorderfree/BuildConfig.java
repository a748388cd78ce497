package com.belrevex.magiccallrecorderfree;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
