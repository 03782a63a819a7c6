package com.mivarex.toolbox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivarex.toolbox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "main";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.2.1";
  // Fields from product flavor: main
  public static final String channel_id = "main";
}
