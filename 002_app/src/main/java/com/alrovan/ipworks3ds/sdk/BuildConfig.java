package com.alrovan.ipworks3ds.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "";
  @Deprecated
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8277;
  public static final String VERSION_NAME = "";
}
