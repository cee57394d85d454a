package com.raldefen.mail.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.raldefen.mail.android.preview";
  public static final String BUILD_TYPE = "previewRelease";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.1.9";
  public static final boolean PREVIEW_UPDATES = true;
  public static final boolean PUSH_CONFIGURED = true;
}
