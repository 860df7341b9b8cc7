/*
 * Writes debug and error messages to the Android log under one tag, gated by a constant flag.
 */
package com.soltelin.xdownloader;

import android.util.Log;


public class Trace {

    public static final boolean DEBUG = true;
    public static final String TAG = "xd";

    public static void d(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void e(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
