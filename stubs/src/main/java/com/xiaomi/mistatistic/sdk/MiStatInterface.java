// Stand-in for the analytics SDK's MiStatInterface (ToolkitApp, MainActivity): it logs what it
// is given and sends nothing anywhere.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Each call only writes a log line; recordPageStart keeps the page name so that the next
 * recordPageEnd can log it, and recordPageEnd then clears it.
 */
public class MiStatInterface {
    private static final String TAG = "MiStatInterface";

    private static String sCurrentPage;

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize appId:" + appId + " channel:" + channel + " package:" + context.getPackageName());
    }

    public static void setUploadPolicy(int policy, long interval) {
        Log.i(TAG, "setUploadPolicy policy:" + policy + " interval:" + interval);
    }

    public static void enableLog() {
        Log.i(TAG, "enableLog");
    }

    public static void enableExceptionCatcher(boolean enable) {
        Log.i(TAG, "enableExceptionCatcher " + enable);
    }

    public static void recordPageStart(Context context, String pageName) {
        sCurrentPage = pageName;
        Log.i(TAG, "recordPageStart " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "recordPageEnd " + sCurrentPage);
        sCurrentPage = null;
    }

    public static void recordCountEvent(String category, String key) {
        Log.i(TAG, "recordCountEvent category:" + category + " key:" + key);
    }
}
