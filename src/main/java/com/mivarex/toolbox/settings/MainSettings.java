/*
 * Builds the top-level settings screen, with one preference per lighting scene, and fills in each
 * entry's summary and enabled state from values stored through the shared SQLite helper. Creation
 * inflates the XML, installs a custom action bar and caches the scene preferences. Every resume
 * then re-reads the database, so changes made on other screens show up when the user returns. A
 * master on/off value in the database sets the enabled state of every cached scene entry.
 */
package com.mivarex.toolbox.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.ExLog;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;

import journeyui.support.v14.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceScreen;

public class MainSettings extends PreferenceFragment {
    private ExLightSQLiteOpenHelper mSQLHelper;
    private PreferenceScreen mRoot;
    private TextView mActionBarTitle;
    private TextView mActionBarMore;
    private Preference mLogoSceneLogo;
    private Preference mBasicSceneBoot;
    private Preference mBasicSceneInComingCall;
    private Preference mBasicSceneNotification;
    private Preference mBasicSceneAlarm;
    private Preference mBasicSceneCharging;
    private Preference mAmusementSceneMusic;
    private Preference mGameSceneSharkMode;
    private Preference mGameSceneGamePadKey;

    private Preference mAmusementSceneCamera;
    private Preference mMorePreference;

    /**
     * Each scene key must match an entry in the XML screen, because the sync code uses the
     * looked-up preference without a null check.
     */
    private static final String KEY_LOGO_SCENE = "logo_scene";
    private static final String KEY_BASIC_SCENE = "basic_scene";
    private static final String KEY_AMUSEMENT_SCENE = "amusement_scene";
    private static final String KEY_GAME_SCENE = "game_scene";
    private static final String KEY_MORE = "more";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_BOOT = "boot";
    private static final String KEY_IN_COMING_CALL = "incomingcall";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_ALARM = "alarm";
    private static final String KEY_CHARGING = "charging";
    private static final String KEY_MUSIC = "music";
    private static final String KEY_SHARK_MODE = "shark_space";
    private static final String KEY_GAME_PAD_KEY = "game_pad_key";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.exlight_main_settings);
        initPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        syncPreference();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    protected void initPreference() {
        mSQLHelper = ExLightSQLiteOpenHelper.instance();
        // This must run while the fragment is attached, because initActionBar dereferences
        // getActivity().
        initActionBar(getActivity());

        mRoot = getPreferenceScreen();
        mLogoSceneLogo = mRoot.findPreference(KEY_LOGO);
        mBasicSceneBoot = mRoot.findPreference(KEY_BOOT);
        mBasicSceneInComingCall = mRoot.findPreference(KEY_IN_COMING_CALL);
        mBasicSceneNotification = mRoot.findPreference(KEY_NOTIFICATION);
        mBasicSceneAlarm = mRoot.findPreference(KEY_ALARM);
        mBasicSceneCharging = mRoot.findPreference(KEY_CHARGING);
        mAmusementSceneMusic = mRoot.findPreference(KEY_MUSIC);
        mGameSceneSharkMode = mRoot.findPreference(KEY_SHARK_MODE);
        mGameSceneGamePadKey = mRoot.findPreference(KEY_GAME_PAD_KEY);
    }

    private void initActionBar(Activity activity) {
        View customView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);

        mActionBarTitle = customView.findViewById(R.id.actionBarTitle);
        mActionBarTitle.setText(R.string.exlight_anim_type);

        mActionBarMore = customView.findViewById(R.id.extraButton);
        mActionBarMore.setText(R.string.setting_more);
        mActionBarMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            }
        });

        // The cast assumes the host is an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity appcompatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = appcompatActivity.getSupportActionBar();

        // Without a support action bar, the inflated view is dropped and the default title stays.
        if (actionBar == null) {
            ExLog.elog("actionBar is null.");
            return;
        }

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Called only from onResume, so everything is recomputed each time the screen comes back. The
     * boot entry gets only its enabled state, while the other eight entries get both summary and
     * enabled state.
     */
    private void syncPreference() {
        setPreferenceSummary(mLogoSceneLogo, Constant.DB.KEY_BOL_LOGO_ON_OFF, Constant.DB.VAL_LOGO_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_LOGO_ANIM_NAME, Constant.DB.VAL_LOGO_DEFAULT_ANIM_NAME);
        syncBootPreference();
        setPreferenceSummary(mBasicSceneInComingCall, Constant.DB.KEY_BOL_INCOMING_CALL_ON_OFF, Constant.DB.VAL_INCOMING_CALL_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_INCOMING_CALL_ANIM_NAME, Constant.DB.VAL_INCOMING_CALL_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mBasicSceneNotification, Constant.DB.KEY_BOL_NOTIFICATION_ON_OFF, Constant.DB.VAL_NOTIFICATION_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_NOTIFICATION_ANIM_NAME, Constant.DB.VAL_NOTIFICATION_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mBasicSceneAlarm, Constant.DB.KEY_BOL_ALARM_ON_OFF, Constant.DB.VAL_ALARM_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_ALARM_ANIM_NAME, Constant.DB.VAL_ALARM_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mBasicSceneCharging, Constant.DB.KEY_BOL_CHARGING_ON_OFF, Constant.DB.VAL_CHARGING_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_CHARGING_ANIM_NAME, Constant.DB.VAL_CHARGING_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mAmusementSceneMusic, Constant.DB.KEY_BOL_MUSIC_ON_OFF, Constant.DB.VAL_MUSIC_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_MUSIC_ANIM_NAME, Constant.DB.VAL_MUSIC_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mGameSceneSharkMode, Constant.DB.KEY_BOL_SHARKSPACE_ON_OFF, Constant.DB.VAL_SHARKSPACE_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_SHARKSPACE_ANIM_NAME, Constant.DB.VAL_SHARKSPACE_DEFAULT_ANIM_NAME);
        setPreferenceSummary(mGameSceneGamePadKey, Constant.DB.KEY_BOL_GAMEPAD_KEY_ON_OFF, Constant.DB.VAL_GAMEPAD_KEY_DEFAULT_ON_OFF,
                Constant.DB.KEY_STR_GAMEPAD_KEY_ANIM_NAME, Constant.DB.VAL_GAMEPAD_KEY_DEFAULT_ANIM_NAME);
    }

    /**
     * Only the enabled state is set here, from the master switch, so the boot entry keeps whatever
     * summary the XML gives it.
     */
    private void syncBootPreference() {
        ExLightSQLiteOpenHelper sQLHelper = ExLightSQLiteOpenHelper.instance();
        boolean isExLightOn = sQLHelper.getBoolValue(Constant.DB.KEY_EXLIGHT_ON_OFF, Constant.DB.KEY_EXLIGHT_DEFAULT_ON_OFF);
        mBasicSceneBoot.setEnabled(isExLightOn);

    }

    /**
     * If the scene's flag is off, the summary is the off string. If it is on, the summary is the
     * display name of the stored animation id from AbsSubSettings, unless checkScene selects the
     * plain on string. For example, notification turned on shows its animation's name, while
     * charging turned on shows the on string whatever id is stored.
     */
    private void setPreferenceSummary(Preference preference, String keyOn, boolean defValueOn, String keyAnim, String defValueAnim) {
        ExLightSQLiteOpenHelper sQLHelper = ExLightSQLiteOpenHelper.instance();
        boolean on = sQLHelper.getBoolValue(keyOn, defValueOn);
        String summary = getActivity().getString(R.string.exlight_off);
        if (on) {
            String animId = sQLHelper.getStrValue(keyAnim, defValueAnim);
            summary = AbsSubSettings.getAnimNameForAnimID(getActivity(), animId);
            if (checkScene(preference)) {
                summary = getActivity().getString(R.string.exlight_on);
            }
        }
        preference.setSummary(summary);
        // Enabled state follows the master switch, not the scene's own flag, so a scene that is
        // off stays tappable while the master switch is on.
        preference.setEnabled(sQLHelper.getBoolValue(Constant.DB.KEY_EXLIGHT_ON_OFF, Constant.DB.KEY_EXLIGHT_DEFAULT_ON_OFF));
    }

    /**
     * True for charging, shark space, game pad key and boot, whose summaries show on/off instead
     * of an animation name. Every preference passed in must have a non-null key.
     */
    private boolean checkScene(Preference preference) {
        return preference.getKey().equals(KEY_CHARGING) || preference.getKey().equals(KEY_SHARK_MODE)
                || preference.getKey().equals(KEY_GAME_PAD_KEY) || preference.getKey().equals(KEY_BOOT);
    }
}
