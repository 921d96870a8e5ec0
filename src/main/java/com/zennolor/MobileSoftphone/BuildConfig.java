package com.zennolor.MobileSoftphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zennolor.MobileSoftphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "server_production";
  public static final int VERSION_CODE = 192;
  public static final String VERSION_NAME = "2.0.19";
  // Fields from product flavor: server_production
  public static final boolean isServerDebug = false;
  public static final boolean isServerProduction = true;
  public static final boolean isServerStaging = false;
}
