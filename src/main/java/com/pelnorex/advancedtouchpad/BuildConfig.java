package com.pelnorex.advancedtouchpad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
