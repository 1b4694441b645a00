package com.lannonia.lightdj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannonia.lightdj.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 168;
  public static final String VERSION_NAME = "4.2.0-demo";
  // Fields from the variant
  public static final Boolean DEMO = true;
  public static final Boolean FULL = false;
}
