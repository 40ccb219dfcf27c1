package com.rentafen.ixvera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rentafen.ixvera";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 253;
  public static final String VERSION_NAME = "2.5.3";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "32463943353844";
}
