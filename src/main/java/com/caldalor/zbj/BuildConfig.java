package com.caldalor.zbj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caldalor.zbzs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zbzs";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.1.075";
}
