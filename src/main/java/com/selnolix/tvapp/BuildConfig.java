package com.selnolix.tvapp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selnolix.tvapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
  // Fields from product flavor: product. The system property selnolix.host (the meeting server's
  // host, e.g. localhost) replaces them and feeds the API classes; unset, those keep their own.
  public static final String HOST_SETTING = System.getProperty("selnolix.host");
  public static final String BASE_HOST = HOST_SETTING != null ? HOST_SETTING : "app.example";
  public static final String FILESERVE = HOST_SETTING != null ? "https://" + HOST_SETTING : "https://files.example";
}
