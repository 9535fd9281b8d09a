package nl.melvinor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.melvinor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "0.1.83";
  public static final String API_BASE_URL = "https://api.example/mobile-api";
  public static final String UPDATE_CHANNEL = "private";
}
