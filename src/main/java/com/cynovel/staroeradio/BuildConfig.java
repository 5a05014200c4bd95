package com.cynovel.staroeradio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynovel.staroeradio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v14";
  public static final int VERSION_CODE = 2189;
  public static final String VERSION_NAME = "2.6.31";
}
