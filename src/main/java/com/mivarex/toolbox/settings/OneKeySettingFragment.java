/*
 * Mirrors three feedback switches (sound, vibration and light) onto boolean values held by the
 * shared SQLite helper. The values are loaded when the screen is built and again on every resume.
 * A user toggle is not written in onPreferenceChange; instead it is posted as a message whose
 * handler later reads the switch's checked state and stores it under the matching database key.
 */
package com.mivarex.toolbox.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivarex.toolbox.R;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;

import journeyui.support.v14.preference.SwitchPreference;
import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceFragmentCompat;
import journeyui.support.v7.preference.PreferenceScreen;

public class OneKeySettingFragment extends PreferenceFragmentCompat 
        implements Preference.OnPreferenceChangeListener {
    private SwitchPreference mSoundFeedbackPreference;
    private SwitchPreference mVibrationFeedbackPreference;
    private SwitchPreference mExlightFeedbackPreference;

    private static final String KEY_SOUND_FEEDBACK = "key_sound_feedback";
    private static final String KEY_VIBRATION_FEEDBACK = "key_vibration_feedback";
    private static final String KEY_EXLIGHT_FEEDBACK = "key_exlight_feedback";

    private static final int MSG_PREFERENCE_UPDATED = 0;

    private ExLightSQLiteOpenHelper mSQLHelper;

    @Override
    public void onResume() {
        super.onResume();
        onSyncPreference(mSQLHelper);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.setting_one_key_preference);
        initPreference();
    }

    private void initPreference() {
        // The helper must be set before onSyncPreference below and before onResume, which passes
        // this field along.
        mSQLHelper = ExLightSQLiteOpenHelper.instance();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mSoundFeedbackPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_SOUND_FEEDBACK);
        mVibrationFeedbackPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_VIBRATION_FEEDBACK);
        mExlightFeedbackPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_EXLIGHT_FEEDBACK);

        // One listener serves all three switches; onPreferenceUpdated tells them apart by key.
        mSoundFeedbackPreference.setOnPreferenceChangeListener(this);
        mVibrationFeedbackPreference.setOnPreferenceChangeListener(this);
        mExlightFeedbackPreference.setOnPreferenceChangeListener(this);

        onSyncPreference(mSQLHelper);
    }

    /**
     * Maps each switch key to its database key and writes the switch's current checked state, not
     * the value given to onPreferenceChange. A preference with any other key writes nothing.
     */
    protected void onPreferenceUpdated(ExLightSQLiteOpenHelper sQLHelper, Preference preference) {
        if (preference.getKey().equals(KEY_SOUND_FEEDBACK)) {
            sQLHelper.putBoolValue(Constant.DB.KEY_SOUND_FEEDBACK_VALUE,
                    mSoundFeedbackPreference.isChecked());
        } else if (preference.getKey().equals(KEY_VIBRATION_FEEDBACK)) {
            sQLHelper.putBoolValue(Constant.DB.KEY_VIBRATION_FEEDBACK_VALUE,
                    mVibrationFeedbackPreference.isChecked());
        } else if (preference.getKey().equals(KEY_EXLIGHT_FEEDBACK)) {
            sQLHelper.putBoolValue(Constant.DB.KEY_EXLIGHT_FEEDBACK_VALUE,
                    mExlightFeedbackPreference.isChecked());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The new value is stored after a short delay, once the switch state has been updated.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREFERENCE_UPDATED,
                preference), 200);
        // Returning true lets the switch accept the new state, which the delayed message then
        // reads back.
        return true;
    }

    protected void onSyncPreference(ExLightSQLiteOpenHelper sQLHelper) {
        // All three switches share the same default when read from the database.
        mSoundFeedbackPreference.setChecked(sQLHelper.getBoolValue(
                Constant.DB.KEY_SOUND_FEEDBACK_VALUE, Constant.DB.VAL_ONE_KEY_EFFECT_DEFAULT_VALUE));
        mVibrationFeedbackPreference.setChecked(sQLHelper.getBoolValue(
                Constant.DB.KEY_VIBRATION_FEEDBACK_VALUE, Constant.DB.VAL_ONE_KEY_EFFECT_DEFAULT_VALUE));
        mExlightFeedbackPreference.setChecked(sQLHelper.getBoolValue(
                Constant.DB.KEY_EXLIGHT_FEEDBACK_VALUE, Constant.DB.VAL_ONE_KEY_EFFECT_DEFAULT_VALUE));
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PREFERENCE_UPDATED) {
                onPreferenceUpdated(mSQLHelper, (Preference) msg.obj);
            }
        }
    };
}
