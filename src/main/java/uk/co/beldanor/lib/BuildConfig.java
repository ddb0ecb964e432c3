package uk.co.beldanor.lib;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.example.taxiapp";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "taxiapp";
    public final static int VERSION_CODE = 10000;
    public final static String VERSION_NAME = "1.0.0";
}
