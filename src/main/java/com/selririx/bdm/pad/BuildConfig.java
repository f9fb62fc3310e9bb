package com.selririx.bdm.pad;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selririx.bdm.pad";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.5.1";
  public static final int VERSION_CODE = 405010;
}
