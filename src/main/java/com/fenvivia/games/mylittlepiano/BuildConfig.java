package com.fenvivia.games.mylittlepiano;

/**
 * Build constants (the Gradle-generated class, written by hand for this build).
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
