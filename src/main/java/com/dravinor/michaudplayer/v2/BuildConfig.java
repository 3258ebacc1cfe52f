package com.dravinor.michaudplayer.v2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.mediaplayer.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "mobileProdDirect";
    public static final boolean IS_HERMES_ENABLED = true;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.0.2";
}
