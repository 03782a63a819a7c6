// Stand-in for the DFU SDK's logger (ZLogger), as OTAManager sets it up: the SDK's own lines go
// to android.util.Log under the given tag, and to the file WriteLog installed, if any.
package com.realsil.sdk.core.logger;

import android.util.Log;

public class ZLogger {
    private static String sTag = "DFU";
    private static boolean sDebug;

    public static void initialize(String tag, boolean debug) {
        sTag = tag;
        sDebug = debug;
    }

    public static void d(String message) {
        if (sDebug) {
            Log.d(sTag, message);
        }
        WriteLog.write(Log.DEBUG, sTag + ": " + message);
    }
}
