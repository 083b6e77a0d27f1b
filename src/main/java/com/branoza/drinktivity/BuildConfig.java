package com.branoza.drinktivity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.branoza.drinktivity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "univ";
  public static final int VERSION_CODE = 1210;
  public static final String VERSION_NAME = "1.2.1";
}
