package com.jallalin.schoolbuslive;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
