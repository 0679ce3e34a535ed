package com.norvevia.zdzf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
