package com.quavotro.launcher.grandlauncher.oem;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quavotro.launcher.grandlauncher.oem";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.4.346";
  public static final int VERSION_CODE = 346;
  public static final int MIN_VERSION_CODE_GRAND_SMS = 44;
  public static final int MIN_VERSION_CODE_GRAND_PHONE = 42;
  public static final int MIN_VERSION_VOICE_ASSISTANT = 30;
  public static final boolean BETA = false;
  public static final String PROTOCOL = "https://";
  public static final String DOMAIN = "launcher-vendor.example";
}
