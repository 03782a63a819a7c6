/*
 * Asks whether to update the device firmware to a given version, which is named in the message.
 * The listener is kept only in a field. onCreateDialog closes any instance that lacks one, so the
 * positive button can call it without a check. Closing by either button or by cancelling reaches
 * onDismiss, which forwards to the listener when one is set.
 */
package com.mivarex.toolbox.ota;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mivarex.toolbox.R;
import android.support.v7.app.AlertDialog;

import android.support.v4.app.DialogFragment;

public class AskForFirmwareUpdateDialog extends DialogFragment {
    static final String ARG_NEW_VERSION = "new_version";
    private Listener mListener;
    public interface Listener {
        void onUpdate();
        void onDismiss();
    }

    public static AskForFirmwareUpdateDialog newInstance(VersionChecker.FirmwareVersion version, Listener listener) {
        AskForFirmwareUpdateDialog dialog = new AskForFirmwareUpdateDialog();
        dialog.mListener = listener;

        Bundle args = new Bundle();
        args.putString(ARG_NEW_VERSION, version.version);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String newVersion = getArguments().getString(ARG_NEW_VERSION);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.update_device_firmware)
                .setMessage(getString(R.string.update_firmware_message, newVersion))
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener also receives onDismiss, through the fragment's dismissal
                        // callback, in addition to this onUpdate.
                        dialog.dismiss();
                        mListener.onUpdate();
                    }
                })
                .setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Recreated by the system, the dialog has lost its listener; the activity asks again.
        if (mListener == null) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss would throw if state
            // was already saved.
            dismissAllowingStateLoss();
        }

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
