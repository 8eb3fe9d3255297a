package pl.zalnozo.pspbarcodereaderwrapper;

/**
 * Automatycznie generowana klasa z informacjami o kompilacji i flavourach
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.pspbarcodereaderwrapper";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "flavor1";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
