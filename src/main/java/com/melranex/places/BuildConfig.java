package com.melranex.places;

/**
 * What the Android build would generate; Maven has no build types, so this is the debug one.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
