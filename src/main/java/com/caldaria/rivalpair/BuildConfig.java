package com.caldaria.rivalpair;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caldaria.rivalpair";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.3";
  public static final int VERSION_CODE = 8;
}
