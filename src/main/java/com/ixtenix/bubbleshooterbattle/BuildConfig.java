package com.ixtenix.bubbleshooterbattle;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean RC = true;
    public final static boolean DEBUG = false;
    public final static int VERSION_CODE = 23;
    public final static String VERSION_NAME = "1.2.0.1000";
    public final static String APPLICATION_ID = "com.ixtenix.bubbleshooterbattle";
    public final static String BUILD_TYPE = "rc";
    public final static String FLAVOR = "googleFreeURelease";
    public final static String FLAVOR_freePro = "free";
    public final static String FLAVOR_unity = "uRelease";
    public final static String FLAVOR_vendor = "google";
}
