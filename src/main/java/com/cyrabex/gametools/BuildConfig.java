package com.cyrabex.gametools;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cyrabex.talktalk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "talktalk";
    public static final int VERSION_CODE = 188;
    public static final String VERSION_NAME = "1.8.8";
    public static final String SERVER_PROPERTIES = "talktalk";
}
