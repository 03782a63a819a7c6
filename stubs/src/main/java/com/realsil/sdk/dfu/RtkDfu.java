// Stand-in for the DFU SDK's entry point (RtkDfu): initialize only notes the app it runs in.
package com.realsil.sdk.dfu;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

public class RtkDfu {
    public static void initialize(Context context) {
        ZLogger.d("RtkDfu initialized for " + context.getPackageName());
    }
}
