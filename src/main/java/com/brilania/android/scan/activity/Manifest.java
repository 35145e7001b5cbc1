/*
 * Holds the name of the app's custom JPush message permission as a constant.
 */
package com.brilania.android.scan.activity;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brilania.android.scan.activity.permission.JPUSH_MESSAGE";
    }
}
