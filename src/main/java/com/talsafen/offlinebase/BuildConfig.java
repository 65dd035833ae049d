package com.talsafen.offlinebase;

/** Automatic generated file, do not modify */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talsafen.pmtappfree";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oneProduction";
    public static final String FLAVOR_type = "one";
    public static final String FLAVOR_dev = "production";
    public static final int VERSION_CODE = 346;
    public static final String VERSION_NAME = "24.04.346";
	public static final String RetailId = "";
	public static final boolean IS_Y_RETAIL = false;
	public static final boolean IS_Y_RETAIL_S = false;
	public static final boolean IS_LOG = false;
	public static final boolean IS_TESSERACT_ENABLED = true;
	public static final boolean IS_DEVELOPER_VER = false;
}
