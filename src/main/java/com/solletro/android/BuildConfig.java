package com.solletro.android;

/**
 * The build's constants, as the Android build would generate them. VERSION_CODE and VERSION_NAME
 * are the ones src/main/AndroidManifest.xml declares; keep the two in step (the update screens
 * compare update manifests with VERSION_CODE).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solletro.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 114;
    public static final String VERSION_NAME = "0.2.109";
    /** Sideloaded APK updates (check, download, install) from the update server are offered. */
    public static final boolean ENABLE_SIDELOADED_APP_UPDATES = true;

    private BuildConfig() {}
}
