package com.belvobex.pos;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.3.4";
  public static final String APPLICATION_ID = "com.belvobex.pos";
  public static final String DEFAULT_POS_URL = "https://pos-app.example/";
  // Sentry crash reporting DSN.
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
}
