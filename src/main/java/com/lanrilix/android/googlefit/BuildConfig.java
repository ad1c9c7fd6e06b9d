package com.lanrilix.android.googlefit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanrilix.android.googlefit";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL_API = "https://api.fitness-app.example/appv2/";
  public static final String ApiVer = "2.0.7";
  public static final String AppVer = "CONQAPP; android; 10.5.0-and777-ios8";
}
