/*
 * Configures the logo lighting subscreen on top of AbsSubSettings. It fills the animation and
 * color type lists, installs a custom action bar title, and registers policies that show only the
 * controls relevant to the selected animation type. onSyncPreference loads the values from
 * ExLightSQLiteOpenHelper. Each change writes every value back and then broadcasts either an LED
 * update or a shutdown to CoolerService. onPreview starts a logo preview, which onStop ends.
 */
package com.mivarex.toolbox.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.CoolerService;
import com.mivarex.toolbox.ExLog;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.ToolkitApp;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import journeyui.support.v7.preference.Preference;

public class SubLogo extends AbsSubSettings {

    /**
     * Title view inside the inflated custom action bar layout.
     */
    private TextView mActionBarTitle;
    private TextView mActionBarMore;

    @Override
    public void onStop() {
        super.onStop();
        // Ends the logo preview started in onPreview once the screen is no longer visible.
        PreviewEvent.Logo.stop();
    }

    @Override
    protected void onInitPreferenceDone() {
        getActivity().setTitle(R.string.exlight_anim_type);
        mOnOffComment.setSummary(R.string.exlight_logo_scene_logo_comment);

        Context context = getContext();
        // Only keep-on and breath are offered. Entries and values must stay in the same order,
        // because the list pairs them by index.
        CharSequence[] entries = new CharSequence[] {
                getAnimNameForAnimID(context, Constant.Animator.ID_LOGO_KEEP_ON),
                getAnimNameForAnimID(context, Constant.Animator.ID_LOGO_BREATH),
        };
        mAnimType.setEntries(entries);

        CharSequence[] entriesValues = new CharSequence[] {
                Constant.Animator.ID_LOGO_KEEP_ON,
                Constant.Animator.ID_LOGO_BREATH,
        };
        mAnimType.setEntryValues(entriesValues);

        entries = new CharSequence[] {
                getContext().getString(R.string.exlight_color_type_mono),
                getContext().getString(R.string.exlight_color_type_colorful),
        };
        mColorType.setEntries(entries);

        // Same index pairing as the labels above: mono first, then colorful.
        entriesValues = new CharSequence[] {
                Constant.Settings.VAL_COLOR_TYPE_MONO,
                Constant.Settings.VAL_COLOR_TYPE_COLORFUL
        };
        mColorType.setEntryValues(entriesValues);
    }

    @Override
    protected void initPreference() {
        super.initPreference();

        initActionBar(getActivity());
    }

    private void initActionBar(Activity activity) {
        // Inflated with no parent; setCustomView attaches it to the action bar below.
        View actionBarView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);

        mActionBarTitle = actionBarView.findViewById(R.id.actionBarTitle);
        mActionBarTitle.setText(R.string.exlight_anim_type);

        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        // Without a support action bar, the custom title is not installed and only a log line
        // records that.
        if (actionBar == null) {
            ExLog.elog("actionBar is null.");
            return;
        }

        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onInitPrefsPolicies(PrefsPoliciesManager manager) {
        super.onInitPrefsPolicies(manager);
        PrefsPoliciesManager.PrefsPolicy prefsPolicy;

        // Each policy pairs a rule on mAnimType's value with visibility actions. Keep-on hides
        // color type and cycle duration and shows only the arc picker.
        prefsPolicy = new PrefsPoliciesManager.UniquePrefsPolicy("anim type logo keep on");
        prefsPolicy.addPrefRule(new PrefsPoliciesImpl.RuleListPrefValueEquals(mAnimType,
                Constant.Animator.ID_LOGO_KEEP_ON));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorType, false));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mCycDuration, false));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorPickerArc, true));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorPickerGradientBar, false));
        manager.addPolicy(prefsPolicy);

        // Rainbow hides all four controls. It is not among the offered entries, so this policy can
        // only match a rainbow value loaded from the store.
        prefsPolicy = new PrefsPoliciesManager.UniquePrefsPolicy("anim type logo rainbow");
        prefsPolicy.addPrefRule(new PrefsPoliciesImpl.RuleListPrefValueEquals(mAnimType,
                Constant.Animator.ID_LOGO_RAINBOW));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorType, false));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mCycDuration, false));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorPickerArc, false));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorPickerGradientBar, false));
        manager.addPolicy(prefsPolicy);

        // Breath shows color type and cycle duration and sets no visibility for either picker.
        prefsPolicy = new PrefsPoliciesManager.UniquePrefsPolicy("anim type logo breath");
        prefsPolicy.addPrefRule(new PrefsPoliciesImpl.RuleListPrefValueEquals(mAnimType,
                Constant.Animator.ID_LOGO_BREATH));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mColorType, true));
        prefsPolicy.addPrefAction(new PrefsPoliciesImpl.ActionPrefVisible(mCycDuration, true));
        manager.addPolicy(prefsPolicy);
    }

    @Override
    protected void onSyncPreference(ExLightSQLiteOpenHelper client) {
        // Each read passes the matching default constant as its second argument.
        mOnOffSwitch.setChecked(client.getBoolValue(Constant.DB.KEY_BOL_LOGO_ON_OFF, Constant.DB.VAL_LOGO_DEFAULT_ON_OFF));

        String value = client.getStrValue(Constant.DB.KEY_STR_LOGO_ANIM_NAME,
                Constant.DB.VAL_LOGO_DEFAULT_ANIM_NAME);
        mAnimType.setValue(value);
        // The summary shows the label paired with the stored value. If the value is not among the
        // entries, getEntry() returns null and the summary is empty.
        mAnimType.setSummary(mAnimType.getEntry());

        value = client.getStrValue(Constant.DB.KEY_STR_LOGO_COLOR_TYPE, Constant.DB.VAL_LOGO_DEFAULT_COLOR_TYPE);
        mColorType.setValue(value);
        mColorType.setSummary(mColorType.getEntry());

        int intVal = client.getIntValue(Constant.DB.KEY_INT_LOGO_CYCLE_DUR_LV, Constant.DB.VAL_LOGO_DEFAULT_CYCLE_DUR_LV);
        mCycDuration.setValue(intVal);

        value = client.getStrValue(Constant.DB.KEY_STR_LOGO_COLOR_ARC_VAL,
                Constant.DB.VAL_LOGO_DEFAULT_COLOR_VAL);
        mColorPickerArc.setValue(value);

        value = client.getStrValue(Constant.DB.KEY_STR_LOGO_COLOR_GRADIENT_VAL,
                Constant.DB.VAL_LOGO_DEFAULT_COLOR_VAL);
        mColorPickerGradientBar.setValue(value);
    }

    @Override
    protected void onPreferenceUpdated(ExLightSQLiteOpenHelper client, Preference preference) {
        super.onPreferenceUpdated(client, preference);

        // Every change rewrites all six fields, not only the preference that changed.
        client.putBoolValue(Constant.DB.KEY_BOL_LOGO_ON_OFF, mOnOffSwitch.isChecked());
        client.putStrValue(Constant.DB.KEY_STR_LOGO_ANIM_NAME, mAnimType.getValue());
        client.putStrValue(Constant.DB.KEY_STR_LOGO_COLOR_TYPE, mColorType.getValue());
        client.putIntValue(Constant.DB.KEY_INT_LOGO_CYCLE_DUR_LV, mCycDuration.getValue());
        client.putStrValue(Constant.DB.KEY_STR_LOGO_COLOR_ARC_VAL, mColorPickerArc.getValue());
        client.putStrValue(Constant.DB.KEY_STR_LOGO_COLOR_GRADIENT_VAL, mColorPickerGradientBar.getValue());

        // The shared color key takes the arc value when the arc picker is visible (keep-on),
        // otherwise the gradient value if that picker is visible. If neither is visible, the key
        // keeps its earlier value.
        if(mColorPickerArc.isVisible()) {
            client.putStrValue(Constant.DB.KEY_STR_LOGO_COLOR_VAL, mColorPickerArc.getValue());
        } else if(mColorPickerGradientBar.isVisible()) {
            client.putStrValue(Constant.DB.KEY_STR_LOGO_COLOR_VAL, mColorPickerGradientBar.getValue());
        }

        Intent intent = new Intent();
        // When switched on, the broadcast carries anim type, color type, cycle level and arc
        // color; the gradient color is not part of the bundle.
        if(mOnOffSwitch.isChecked()) {
            intent.setAction(CoolerService.UPDATE_LED_PARAM_ACTION);

            Bundle param = new Bundle();
            param.putString("anim_type", mAnimType.getValue());
            param.putString("color_type", mColorType.getValue());
            param.putInt("cyc_duration", mCycDuration.getValue());
            param.putString("picker_arc", mColorPickerArc.getValue());
            intent.putExtra("led_param", param);
        } else {
            // When switched off, only the shutdown action is sent, with no extras.
            intent.setAction(CoolerService.SHUTDOWN_LED_ACTION);
        }

        // Sent through the application context, so it does not depend on this fragment's activity.
        ToolkitApp.context().sendBroadcast(intent);
    }

    @Override
    protected void onPreview(ExLightSQLiteOpenHelper client) {
        // Starts the logo preview for the logo preference query; onStop ends it.
        PreviewEvent.Logo.start(Constant.Settings.VAL_QUERY_PREFERENCE_LOGO);
    }

}
