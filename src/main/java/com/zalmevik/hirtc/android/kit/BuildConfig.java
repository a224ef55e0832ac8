package com.zalmevik.hirtc.android.kit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zalmevik.hirtc.android.kit";
  public static final String TAG_VERSION = "1.1.9_MultiStream";
  public static final String FLAVOR = "unified";
  public static final boolean SNAP_SHOT = false;
  public static final String BUILD_TIME = "2025-09-29 05:53:39";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_COMMIT = "19a44136";
  public static final String VERSION_NAME = "1.1.9_MultiStream";
}
