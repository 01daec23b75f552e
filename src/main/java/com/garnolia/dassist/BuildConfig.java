package com.garnolia.dassist;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnolia.dassistsimple";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "simple";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean HAS_DEV_LOG = false;
  public static final boolean HAS_DECLINE_TAP = false;
}
