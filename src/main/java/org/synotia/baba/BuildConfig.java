package org.synotia.baba;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.synotia.baba";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 181;
  public static final String VERSION_NAME = "181.0";
}
