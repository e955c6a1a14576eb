package com.garribex.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.goodchat.im";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "1.0.7";
  public static final boolean LOG_ENABLED = false;
  public static final String FLAVOR = "chat";
  public static final String FLAVOR_DIMENSION = "";
  public static final String BASE_URL = "https://www.messenger.example";
  public static final String PORT = "443";
  public static final String API_KEY = "";
  public static final boolean CRASH_REPORTING = false;
  public static final String SIGNING_KEY = "";
  public static final String CLIENT_SECRET = "";
  public static final String ACCESS_TOKEN = "";
  public static final String CLIENT_ID = "";
  public static final String PUSH_SENDER_ID = "";
  public static final String MAP_KEY = "";
  public static final String APP_NUMBER = "YOUR_APP_ID";
  public static final String RELEASE_CHANNEL = "stable";
  public static final String SERVER_KEY = "";
  public static final String BUILD_DATE = "-20261115";
  public static final String SALT = "";
  public static final String REGION = "";
  public static final String LICENSE_KEY = "";
  public static final Integer BUILD_NUMBER = 0;
}
