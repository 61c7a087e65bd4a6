package com.garnoria.HeadBasketball;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnoria.HeadBasketball";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.6.3";
  public static final int VERSION_CODE = 470;
}
