/*
 * Hosts the main settings screen: it sets up a toolbar with an up arrow, an unbind button and a
 * firmware version line, then places a SettingsMainFragment into R.id.content. The stored device
 * address decides two things: whether the unbind button is enabled, and the enable-light flag
 * handed to the fragment. Confirming the unbind dialog broadcasts CoolerService.UNBOND_DEVICE and
 * closes the activity.
 */
package com.mivarex.toolbox.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.CoolerService;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.ToolkitApp;
import android.support.v7.app.AlertDialog;

import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class SettingsMainActivity extends AppCompatActivity {
    /**
     * Intent extra key that onCreate reads for the firmware line, so callers put the version
     * string under it.
     */
    public static final String FIRMWARE_VERSION = "firmware_version";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbox_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays false when the layout has no unbind button, so the fragment then disables its
        // light entries as well.
        boolean enableLight = false;

        View unbondButton = findViewById(R.id.unbond_button);
        if (unbondButton != null) {
            unbondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnbondDialog();
                }
            });

            String address = getApp().readBleDeviceAddress();
            // Example: if the stored address equals ToolkitApp.DeviceAddressDefault, no device
            // counts as paired, so the button is disabled and the fragment gets enableLight false.
            enableLight = !ToolkitApp.DeviceAddressDefault.equals(address);
            unbondButton.setEnabled(enableLight);
        }

        TextView firmwareVersion = findViewById(R.id.firmware_version);
        if (firmwareVersion != null) {
            String version = getIntent().getStringExtra(FIRMWARE_VERSION);
            // Only an empty string hides the line; any other value is appended directly after the
            // settings_firmware_version label.
            if ("".equals(version)) {
                firmwareVersion.setVisibility(View.GONE);
            } else {
                firmwareVersion.setText(
                        getString(R.string.settings_firmware_version) + version);
            }
        }

        // Only on first creation, because after a restore the fragment manager re-adds the saved
        // fragment with its arguments, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            SettingsMainFragment fragment = new SettingsMainFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(SettingsMainFragment.ARG_KEY_ENABLE_LIGHT, enableLight);
            fragment.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    private void showUnbondDialog() {
        // The positive button only dismisses, while the negative button labelled device_unbound
        // performs the unbind.
        new AlertDialog.Builder(this)
                .setMessage(R.string.setting_dialog_unbond_content)
                .setPositiveButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(R.string.device_unbound,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity sends the broadcast and finishes right after; the
                                // result of the unbind is not awaited here.
                                Intent intent = new Intent(CoolerService.UNBOND_DEVICE);
                                sendBroadcast(intent);
                                dialog.dismiss();
                                finish();
                            }
                        })
                .create()
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar acts exactly like Back and reports the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * The cast throws ClassCastException unless the application object is a ToolkitApp.
     */
    private ToolkitApp getApp() {
        return (ToolkitApp) getApplication();
    }
}
