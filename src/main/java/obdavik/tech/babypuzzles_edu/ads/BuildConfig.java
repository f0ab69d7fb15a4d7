package obdavik.tech.babypuzzles_edu.ads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "obdavik.tech.babypuzzles_edu.ads";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.6.2";
}
