// Stand-in for the DFU SDK's file log (WriteLog), as OTAManager installs it: ZLogger's lines of
// the given priority or higher are appended to <files dir>/<dirName>/dfu.log.
package com.realsil.sdk.core.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WriteLog {
    private static final String TAG = "WriteLog";

    private static File sLogFile;
    private static int sLevel;

    public static void install(Context context, String dirName, int level) {
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        sLogFile = new File(dir, "dfu.log");
        sLevel = level;
    }

    static void write(int priority, String line) {
        if (sLogFile == null || priority < sLevel) {
            return;
        }
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e);
        }
    }
}
