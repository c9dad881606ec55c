package com.dornefen.audiofield;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
