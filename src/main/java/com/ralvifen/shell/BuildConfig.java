package com.ralvifen.shell;

public final class BuildConfig {
  
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sitepool.xx588";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xx588";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.0-test14";
  public static final String SITE_ID = "xx588";
  public static final String POOL_KEY_ID = "pool-xx588-2026-10";
  public static final int SITE_PORT_START = 2500;
  public static final int SITE_PORT_END = 2699;
  public static final String SAFETY_EXTRA_RANGES = "";
  public static final String SAFETY_PAGE_URL = "https://203.0.113.10:2500/";
}
