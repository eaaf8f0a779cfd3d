package com.example.avisonettop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.avisonet.cl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 178677489;
  public static final String VERSION_NAME = "1.2.3";
  public static final String APP_DISTRIBUTION = "web";
  public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.avisonet.cl";
  public static final boolean ENABLE_DIRECT_UPDATES = true;
}
