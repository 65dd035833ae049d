package com.talsafen.pmtappfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
