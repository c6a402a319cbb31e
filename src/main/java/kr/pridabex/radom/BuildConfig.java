package kr.pridabex.radom;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "kr.pridabex.radom";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.2.6";
  public static final int BUILD_TARGET = 1;
  public static final int BUILD_NUMBER = 10;
  public static final Date BUILD_TIME = new Date(1744257462807L);
}
