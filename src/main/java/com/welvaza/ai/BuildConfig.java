package com.welvaza.ai;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.welvaza.ai";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "website";

  public static final String VERSION_NAME = "1.0.3";

  public static final int VERSION_CODE = 4;

  public static final String API_BASE_URL = "https://api-host.example/api/";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String BILLING_MODE = "external";
}
