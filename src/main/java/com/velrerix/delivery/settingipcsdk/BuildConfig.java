package com.velrerix.delivery.settingipcsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.velrerix.delivery.settingipcsdk";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_NAME = "settingipcsdk";
  public static final String SDK_VERSION_NAME = "1.0.1";
}
