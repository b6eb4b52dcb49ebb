/*
 * Holds fixed build constants for this release, non-debug build of the USHOW flavor, including its
 * application id and version.
 */
package com.example.eshowmedia;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.USHOW";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "USHOW";
  public static final int VERSION_CODE = 66;
  public static final String VERSION_NAME = "1.6.0";
}
