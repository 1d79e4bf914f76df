package com.solmetro.patient;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.solmetro.patient";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.5.70-phase5";
    public static final int VERSION_CODE = 75;
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String API_BASE_URL = System.getProperty("sehat.api_base_url", "https://app-host.example/sehat-api");
    public static final String UPDATE_MANIFEST_URL = System.getProperty("sehat.update_manifest_url", "https://app-host.example/downloads/sehat-version.json");
    public static final String UPDATE_APK_URL = System.getProperty("sehat.update_apk_url", "https://app-host.example/downloads/Sehat-Phase1-debug.apk");

    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_APPLICATION_ID = "";
    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_GCM_SENDER_ID = "";
}
