package com.brilania.android.scan.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
