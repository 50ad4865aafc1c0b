package com.zenvifen.vpn;

public final class BuildConfig {
  /** Application id. */
  public static final String APPLICATION_ID = "com.zenvifen.vpn.app";
  /** Build Type name. */
  public static final String BUILD_TYPE = "release";
  /** Build flavor */
  public static final String FLAVOR = "direct";
  /** Application distribution store. */
  public static final String STORE = "direct";
  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;
  /** Application version code */
  public static final int VERSION_CODE = 75;
  /** Application version name */
  public static final String VERSION_NAME = "6.0.15";
}
