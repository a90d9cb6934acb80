package com.fenbedor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.securenetmonitoring.sydneycloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartlink";
  public static final int VERSION_CODE = 1900453;
  public static final String VERSION_NAME = "4.5.3";
}
