/*
 * Shows the light settings screen by adding its preferences from an XML resource in onCreate,
 * while the base class builds the view and both lifecycle steps are only logged.
 */
package com.mivarex.toolbox.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivarex.toolbox.R;

import journeyui.support.v7.preference.PreferenceFragmentCompat;

public class SettingLightFragment  extends PreferenceFragmentCompat {

    private static final String TAG = "SettingLightFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_light_preference);
        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Left empty because onCreate already adds the preference resource, and the base class
     * declares this method, so the override has to exist.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
