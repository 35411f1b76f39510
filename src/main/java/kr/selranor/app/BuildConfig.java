package kr.selranor.app;

/** Build settings. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "kr.selranor.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String UPDATE_URL = "https://app.dev.example";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 29867323;
}
