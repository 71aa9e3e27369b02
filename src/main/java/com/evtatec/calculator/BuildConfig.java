package com.evtatec.calculator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtatec.calculator.huawei";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "huawei";
  public static final int VERSION_CODE = 967;
  public static final String VERSION_NAME = "2.1.2";
  public static final int BUILD_NUMBER = 967;
}
