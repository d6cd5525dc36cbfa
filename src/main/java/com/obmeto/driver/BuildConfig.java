package com.obmeto.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obmeto.driver.test";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.4.2-test-debug";
  public static final int VERSION_CODE = 402;
  public static final String DRIVER_URL = "https://portal.driver-app.example/driver/app";
}
