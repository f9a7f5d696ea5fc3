package net.fennetro.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.fennetro.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Brand";
  public static final int VERSION_CODE = 3016;
  public static final String VERSION_NAME = "";
  public static final int OEM_SERVER_DEFAULT_PORT = 3410;
  public static final String OEM_SERVER_DEFAULT_IP = "gateway.example";
}
