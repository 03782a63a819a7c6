package com.mivarex.toolbox;

import android.util.Log;

/**
 * Log helpers for the ExLight settings, all under one tag.
 */
public class ExLog {
    private static final String TAG = "ExLight";

    public static void dlog(String msg) {
        Log.d(TAG, msg);
    }

    public static void elog(String msg) {
        Log.e(TAG, msg);
    }
}
