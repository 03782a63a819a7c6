/*
 * Builds the main preference list, binds to CoolerService while the fragment is attached, and
 * handles taps on three entries. The light and one-key entries are enabled from the activity's
 * argument. When tapped, they ask the bound service whether the peripheral is connected and show a
 * toast if it is not. The upgrade entry runs an asynchronous app version check, which can lead to
 * an update prompt and then a download dialog. It installs the downloaded APK only if size,
 * package and signature checks pass, and failures end in a simple message dialog.
 */
package com.mivarex.toolbox.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.mivarex.toolbox.CoolerService;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.ToolkitApp;
import com.mivarex.toolbox.Utils;
import com.mivarex.toolbox.ota.AppUpdateDialog;
import com.mivarex.toolbox.ota.FirmwareUpdateDialog;
import com.mivarex.toolbox.ota.VersionChecker;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceFragmentCompat;
import journeyui.support.v7.preference.PreferenceScreen;

public class SettingsMainFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SettingsMainFragment";
    /**
     * These keys must match the keys in setting_main_preference, since onCreatePreferences calls
     * methods directly on what findPreference returns.
     */
    private static final String KEY_UPGRADE_SETTING = "key_upgrade_setting";
    private static final String KEY_LIGHT_SETTING = "key_logo";
    private static final String KEY_ONE_KEY_SETTING = "key_fast_cold_setting";
    /**
     * Bundle key set by SettingsMainActivity; when it is absent, onCreatePreferences falls back to
     * false.
     */
    public static final String ARG_KEY_ENABLE_LIGHT = "enable_light";
    /**
     * Set and cleared only by the connection callbacks, so it is null before binding completes and
     * after a disconnect, and every use checks for null first.
     */
    private CoolerService mCoolerService;

    private Preference mVersionUpgradePreference;
    private ServiceConnection mCoolerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            mCoolerService = ((CoolerService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            mCoolerService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.setting_main_preference);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mVersionUpgradePreference = preferenceScreen.findPreference(KEY_UPGRADE_SETTING);
        String versionName = Utils.getAppVersionName(getContext());
        // The summary is the label text followed directly by the version name, for example the
        // label plus "1.2.0".
        String appVersion = getString(R.string.setting_upgrade_summary) +
                versionName;
        mVersionUpgradePreference.setSummary(appVersion);

        // getArguments() is dereferenced directly, so the fragment must be created with arguments,
        // as SettingsMainActivity does.
        boolean enableLight = getArguments().
                getBoolean(ARG_KEY_ENABLE_LIGHT, false);
        preferenceScreen.findPreference(KEY_LIGHT_SETTING).setEnabled(enableLight);
        preferenceScreen.findPreference(KEY_ONE_KEY_SETTING).setEnabled(enableLight);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binding here and unbinding in onDetach pairs the calls over the attach lifetime. Flag 0
        // (no BIND_AUTO_CREATE) means the bind does not start the service, so mCoolerService stays
        // null unless the service is already running.
        bindCoolerService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindCoolerService();
    }

    private void bindCoolerService() {
        Intent intent = new Intent(getContext(), CoolerService.class);
        getContext().bindService(intent, mCoolerServiceConnection, 0);
    }

    private void unbindCoolerService() {
        // Uses the same connection object registered in bindCoolerService, so Android can match
        // the unbind to that binding.
        getContext().unbindService(mCoolerServiceConnection);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey().equals(KEY_LIGHT_SETTING)) {
            // Returning true marks the tap as handled and skips the base handling. When the
            // peripheral is connected, this branch falls through to super instead.
            if (mCoolerService == null || !mCoolerService.isPeripheralConnected()) {
                Toast.makeText(getContext(), R.string.cooler_light_not_connected,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (preference.getKey().equals(KEY_ONE_KEY_SETTING)) {
            if (mCoolerService == null || !mCoolerService.isPeripheralConnected()) {
                Toast.makeText(getContext(), R.string.cooler_fastkey_not_connected,
                        Toast.LENGTH_SHORT).show();
                return true;
            } else {
                // The one-key activity is started here, and control then still reaches the base
                // handling at the end.
                Intent intent = new Intent(getContext(), OneKeySettingActivity.class);
                startActivity(intent);
            }
        } else if (preference.getKey().equals(KEY_UPGRADE_SETTING)) {
            // The "APP" prefix puts the local version in the same form as version.version, which
            // is compared below; for example, version name 1.2.0 gives "APP1.2.0".
            String localVersion = "APP" + Utils.getAppVersionName(getContext());
            Log.i(TAG, "localVersion:" + localVersion);
            // The entry stays disabled while the check is running, so repeated taps cannot start
            // parallel checks; both listener callbacks re-enable it.
            preference.setEnabled(false);

            // Passes the application context, so the checker does not hold on to the activity.
            VersionChecker versionChecker = new VersionChecker(getContext().getApplicationContext(),
                    VersionChecker.VersionType.APP);
            versionChecker.check(localVersion, new VersionChecker.Listener() {
                @Override
                public void onNewVersionFound(final VersionChecker.FirmwareVersion version) {
                    // Re-enabled before the attachment check, so the entry becomes usable again
                    // even when no dialog can be shown.
                    if (mVersionUpgradePreference != null) {
                        mVersionUpgradePreference.setEnabled(true);
                    }

                    // The check is asynchronous and may finish after the fragment left its
                    // activity or saved its state. The dialogs below need a fragment manager that
                    // can still commit.
                    if (!isAdded() || isStateSaved()) {
                        Log.i(TAG, "SettingsMainFragment detach onNewVersionFound");
                        return;
                    }

                    Log.i(TAG, "onNewVersionFound newVersion:" + version.toString());

                    // Equal strings mean the server reports the installed version; any other value
                    // leads to the update prompt.
                    if (localVersion.equals(version.version)) {
                        Toast.makeText(ToolkitApp.context(), R.string.no_new_app_version ,
                                Toast.LENGTH_SHORT).show();
                        if (mVersionUpgradePreference != null) {
                            mVersionUpgradePreference.setEnabled(true);
                        }
                    } else {
                        // A prompt that is still showing is dismissed first, so only one
                        // ask_app_update dialog is on screen. State loss is allowed because that
                        // dismissal does not need to survive a restore.
                        if (mAppUpdateDialog != null && mAppUpdateDialog.isAdded()) {
                            mAppUpdateDialog.dismissAllowingStateLoss();
                        }
                        mAppUpdateDialog = AppUpdateDialog.newInstance(version,
                            new AppUpdateDialog.Listener() {
                                @Override
                                public void onUpdate() {
                                    // Accepting the prompt opens a TYPE_APP download dialog, and
                                    // its listener decides whether the downloaded file gets
                                    // installed.
                                    FirmwareUpdateDialog upgradeDialog = FirmwareUpdateDialog.newInstance(
                                            version, "", FirmwareUpdateDialog.TYPE_APP);
                                    upgradeDialog.setDownloadListener(
                                            new FirmwareUpdateDialog.DownloadListener() {
                                                public void onDownloadSucceed(String apkfile) {
                                                    File apk = new File(apkfile);
                                                    // A missing file, or one under 3,000,000 bytes such
                                                    // as a 2.5 MB partial download, is reported as a
                                                    // failed download and is never installed.
                                                    if (!apk.exists() || apk.length() < 3*1000*1000) {
                                                        Log.i(TAG, "onDownloadSucceed apkfile.length too " +
                                                                "small or not exist");
                                                        showMessageDialog(R.string.download_fail, R
                                                                .string.download_check_network);
                                                        return;
                                                    }
                                                    // Second gate: the archive must declare this app's
                                                    // package name and carry the same signing
                                                    // certificates as the installed app.
                                                    if (!isSignedUpdateOfThisApp(ToolkitApp
                                                            .context(), apkfile)) {
                                                        Log.i(TAG, "onDownloadSucceed apkfile package " +
                                                                "or signature does not match");
                                                        showMessageDialog(R.string.download_fail, R
                                                                .string.download_check_network);
                                                        return;
                                                    }
                                                    // Reached only after both checks above have passed.
                                                    Utils.installApkByPath(ToolkitApp
                                                            .context(), apkfile);
                                                }

                                                public void onDownloadError() {
                                                    showMessageDialog(R.string.download_fail, R
                                                            .string.download_check_network);
                                                }
                                            });
                                    upgradeDialog.show(getFragmentManager(), "app_update");
                                }

                                @Override
                                public void onDismiss() {
                                    // Cleared when the prompt closes, so the next check does not
                                    // try to dismiss a dialog that is already gone.
                                    mAppUpdateDialog = null;
                                }
                            });
                        mAppUpdateDialog.show(getFragmentManager(), "ask_app_update");
                    }
                }

                @Override
                public void onDownloadError() {
                    // On a failed check, the entry is re-enabled and the message dialog is shown;
                    // showMessageDialog itself does nothing once the fragment has no context.
                    if (mVersionUpgradePreference != null) {
                        mVersionUpgradePreference.setEnabled(true);
                    }
                    showMessageDialog(R.string.download_fail, R.string.download_check_network);
                }
            });
        }
        // Every path that did not return early ends here, including the light tap with the
        // peripheral connected and the one-key launch.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Holds the update prompt currently shown, or null. It is set when the prompt is created and
     * cleared by the prompt's onDismiss callback.
     */
    private AppUpdateDialog mAppUpdateDialog;

    private boolean isSignedUpdateOfThisApp(Context context, String apkfile) {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as a package, and that
        // counts as no match.
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile, PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Sets make the comparison ignore order and duplicates but require the very same
            // certificates; for example, an installed set {A} against an archive set {A, B} fails.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the result is treated as no match.
            return false;
        }
    }

    private void showMessageDialog(int titleId, int messageId) {
        Context context = getContext();
        // getContext() is null after detach, and download or check callbacks can arrive then, so
        // no dialog is built.
        if (context == null) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

}
