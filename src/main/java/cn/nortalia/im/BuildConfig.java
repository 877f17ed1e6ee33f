package cn.nortalia.im;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.nortalia.im";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.2.1";
  public static final int VERSION_CODE = 2021093005;
}
