package ly.img.android.pesdk.backend.video_core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ly.img.android.pesdk.backend.video_core";
  @Deprecated
  public static final String APPLICATION_ID = "ly.img.android.pesdk.backend.video_core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8002000;
  public static final String VERSION_NAME = "8.2.0";
}
