package com.dorderex.TinyColoroad;

public final class AppConstants {
  public static final boolean IS_DEBUG = false;

  public static final String PACKAGE_NAME = "com.dorderex.TinyColoroad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";

  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1";

  /**
   * Same value as DordeRexSDK.CHANNEL_GOOGLE; it is passed to the SDK config at startup.
   */
  public static final String CHANNEL_ID = "000001";

}
