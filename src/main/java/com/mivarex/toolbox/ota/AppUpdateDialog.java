/*
 * Shows a cancelable prompt for a newly found app version, with its size and description taken
 * from the version object. The listener is kept only in a field, not in the arguments bundle, so
 * an instance the system recreates has none; that is why every listener call is null-checked.
 * Pressing download calls onUpdate. Every way the dialog closes, including after either button,
 * ends in onDismiss, which notifies the listener as well.
 */
package com.mivarex.toolbox.ota;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mivarex.toolbox.R;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AppUpdateDialog extends DialogFragment {
    static final String ARG_NEW_VERSION = "new_version";
    static final String ARG_NEW_VERSION_INFO = "new_version_info";
    static final String ARG_NEW_VERSION_SIZE = "new_version_size";
    private Listener mListener;

    public interface Listener {
        void onUpdate();

        void onDismiss();
    }

    /**
     * Expects a non-null version; its fields are copied into the arguments so they survive
     * recreation.
     */
    public static AppUpdateDialog newInstance(VersionChecker.FirmwareVersion version, Listener listener) {
        AppUpdateDialog dialog = new AppUpdateDialog();
        dialog.mListener = listener;

        Bundle args = new Bundle();
        args.putString(ARG_NEW_VERSION, version.version);
        args.putString(ARG_NEW_VERSION_INFO, version.description);
        args.putInt(ARG_NEW_VERSION_SIZE, version.fileSize);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String newVersion = getArguments().getString(ARG_NEW_VERSION);
        String newVersionInfo = getArguments().getString(ARG_NEW_VERSION_INFO);
        int newVersionSize = getArguments().getInt(ARG_NEW_VERSION_SIZE);

        // Bytes are divided by 1,000,000 as a float, so a fileSize of 2,500,000 is formatted as
        // 2.5 through the file_size string.
        String sizeMessage = getString(R.string.file_size, ((float)newVersionSize) / (1000 * 1000));
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.check_found_new_version)
                .setMessage(sizeMessage + "\n" + newVersionInfo)
                .setCancelable(true)
                .setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onUpdate();
                        }
                    }
                })
                .setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing goes through the fragment's onDismiss, which notifies the
                        // listener.
                        AppUpdateDialog.this.dismiss();
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}
