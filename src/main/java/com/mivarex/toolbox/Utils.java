/*
 * Two app helpers: one reads this package's version name, the other opens a stored APK in the
 * system installer.
 */
package com.mivarex.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class Utils {
    private static final String TAG = "Utils";
    private static final String FILE_PROVIDER_AUTHORITY = "com.mivarex.toolbox.fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionName failed", e);
            // A package that can't find itself yields an empty string rather than an exception.
            return "";
        }
    }

    /**
     * Hands the APK at path to the system installer through the app's FileProvider.
     */
    public static void installApkByPath(Context context, String path) {
        // The authority must match the provider declared for the app, and the file must lie under
        // that provider's configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "installApkByPath " + uri);
        context.startActivity(intent);
    }
}
