package org.telderia.geek.bdviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.telderia.geek.bdviewer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64Free";
  public static final int VERSION_CODE = 30003005;
  public static final String VERSION_NAME = "3.00.30.arm64-v8a";
  // Fields from product flavor: arm64
  public static final String FLAVOR_abi = "arm64";
  // Fields from product flavor: free
  public static final String FLAVOR_mode = "free";
}
