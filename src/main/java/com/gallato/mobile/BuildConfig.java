package com.gallato.mobile;

/**
 * The build's constants that the code reads (a Gradle build would generate this class).
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.gallato.mobile";

    private BuildConfig() {
    }
}
