/*
 * Hosts a preference screen chosen from the launching intent. With no type extra it shows the main
 * settings; with the sub-settings type it builds the fragment whose class name arrives in a second
 * extra. A missing extra, an unknown type or an unusable class is logged, and the container is
 * left empty instead of closing the activity.
 */
package com.mivarex.toolbox.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivarex.toolbox.ExLog;
import com.mivarex.toolbox.R;

import journeyui.support.v14.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ExLightSettingsActivity extends AppCompatActivity {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if (intent == null) {
            ExLog.elog("ExLightSettingsActivity: intent is null.");
            return;
        }
        String type = intent.getStringExtra(Constant.Settings.INTENT_EXTRA_KEY_TYPE);
        String fragment = intent.getStringExtra(Constant.Settings.INTENT_EXTRA_KEY_FRAGMENT);
        if (TextUtils.isEmpty(type)) {
            PreferenceFragment preferenceFragment = new MainSettings();
            // commitAllowingStateLoss lets the replacement go ahead even if the activity state has
            // already been saved.
            getFragmentManager().beginTransaction().replace(R.id.fragment, preferenceFragment)
                    .commitAllowingStateLoss();
        } else if (Constant.Settings.INTENT_EXTRA_VAL_TYPE_SUB_SETTINGS.equals(type)) {
            if (TextUtils.isEmpty(fragment)) {
                ExLog.elog("ExLightSettingsActivity: fragment is empty.");
                return;
            }
            try {
                // The class is loaded without running its static initializers. isAssignableFrom
                // rejects any name that is not a PreferenceFragment before an instance is made.
                // newInstance needs an accessible no-argument constructor; if any step throws, the
                // catch below only prints the stack trace.
                Class<?> fragmentClass = Class.forName(fragment, false, getClassLoader());
                if (!PreferenceFragment.class.isAssignableFrom(fragmentClass)) {
                    ExLog.elog("ExLightSettingsActivity: fragment is not a preference fragment.");
                    return;
                }
                PreferenceFragment preferenceFragment = (PreferenceFragment) fragmentClass
                        .newInstance();
                getFragmentManager().beginTransaction().replace(R.id.fragment, preferenceFragment)
                        .commitAllowingStateLoss();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            ExLog.elog("ExLightSettingsActivity: type is unknown.");
        }
    }

    /**
     * Up navigation simply finishes this activity.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
