package com.solrinix.gendeliverydrop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solrinix.gendeliverydrop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 53831;
  public static final String VERSION_NAME = "5.38.31";
}
