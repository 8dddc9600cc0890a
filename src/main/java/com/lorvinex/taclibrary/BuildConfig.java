package com.lorvinex.taclibrary;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvinex.taclibrary";
  public static final String BUILD_TYPE = "debug";
}
