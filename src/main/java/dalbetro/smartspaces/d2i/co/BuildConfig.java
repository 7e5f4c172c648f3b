package dalbetro.smartspaces.d2i.co;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dalbetro.smartspaces.d2i.co";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20489;
  public static final String VERSION_NAME = "3.1.28";
}
