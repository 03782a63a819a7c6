/*
 * Base preference fragment for one lighting sub-settings screen. It inflates a preference XML,
 * finds a fixed set of preferences by key, and sends every change through a main-thread Handler. A
 * change first queues a policy pass, which enables or shows dependent preferences based on the
 * on/off switch, animation type and color type. About 200 ms later it calls onPreferenceUpdated
 * and then queues a preview. Subclasses load initial values in onSyncPreference, which runs on
 * each resume before the policy pass, and finish setup in onInitPreferenceDone. initPreference
 * must run before onResume, because the handler, the listeners and the policies all use the fields
 * it assigns.
 */
package com.mivarex.toolbox.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mivarex.toolbox.ExLog;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.ActionPrefEnable;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.ActionPrefVisible;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.RuleListPrefValueEquals;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.RulePrefCheckedOrNot;
import com.mivarex.toolbox.settings.PrefsPoliciesManager.CommonPrefsPolicy;
import com.mivarex.toolbox.settings.PrefsPoliciesManager.PrefsPolicy;
import com.mivarex.toolbox.settings.PrefsPoliciesManager.UniquePrefsPolicy;
import com.mivarex.toolbox.settings.component.ColorPickArcPreference;
import com.mivarex.toolbox.settings.component.ColorPickGradientBarPreference;
import com.mivarex.toolbox.settings.component.CommentPreference;

import journeyui.support.v14.preference.PreferenceFragment;
import journeyui.support.v14.preference.SwitchPreference;
import journeyui.support.v7.preference.ListPreference;
import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceCategory;
import journeyui.support.v7.preference.PreferenceScreen;

/**
 * Subclasses choose the XML through onGetPreferencesFromResource, can replace the policy set
 * through onInitPrefsPolicies, and react to edits through onPreferenceUpdated and onPreview.
 */
public abstract class AbsSubSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Handler message codes. The handler's switch relies on these three values being distinct.
     */
    private static final int MSG_APPLY_POLICIES = 0;
    private static final int MSG_PREFERENCE_UPDATED = 1;
    private static final int MSG_PREVIEW = 2;

    /**
     * Keys looked up in the inflated XML. Any resource returned by onGetPreferencesFromResource
     * must define all of them, because initPreference casts and dereferences each lookup without a
     * null check.
     */
    private static final String KEY_ON_OFF = "on_off";
    private static final String KEY_ON_OFF_COMMENT = "on_off_comment";
    private static final String KEY_ON_OFF_SECOND = "on_off_second";
    private static final String KEY_ON_OFF_COMMENT_SECOND = "on_off_comment_second";
    private static final String KEY_MODE_CATEGORY = "mode_category";
    private static final String KEY_ANIM_TYPE = "anim_type";
    private static final String KEY_COLOR_TYPE = "color_type";
    private static final String KEY_CYCLE_DURATION = "cycle_duration";
    private static final String KEY_COLOR_PICK_CATEGORY = "color_pick_category";
    private static final String KEY_COLOR_PICKER_ARC = "color_picker_arc";
    private static final String KEY_COLOR_PICKER_GRADIENT_BAR = "color_picker_gradient_bar";
    private static final String KEY_SPECIAL_CATEGORY = "special_category";
    private static final String KEY_SPECIAL_APP = "special_app";

    /**
     * Shared helper taken from ExLightSQLiteOpenHelper.instance(). It is passed to every subclass
     * hook so they can read or write stored settings.
     */
    private ExLightSQLiteOpenHelper mSQLHelper;
    /**
     * Holds the rule/action policies built in onInitPrefsPolicies. MSG_APPLY_POLICIES re-runs them
     * against the current preference state.
     */
    private PrefsPoliciesManager mPrefsPoliciesManager;

    /**
     * Protected so subclasses can reach the preferences directly. They stay null until
     * initPreference runs, so subclass code that uses them must run after onCreatePreferences.
     */
    protected PreferenceScreen mRoot;
    protected SwitchPreference mOnOffSwitch;
    protected CommentPreference mOnOffComment;
    protected SwitchPreference mOnOffSecondSwitch;
    protected CommentPreference mOnOffCommentSecond;
    protected PreferenceCategory mModeCategory;
    protected ListPreference mAnimType;
    protected ListPreference mColorType;
    protected CycleDurationPreference mCycDuration;
    protected PreferenceCategory mColorPickCategory;
    protected ColorPickArcPreference mColorPickerArc;
    protected ColorPickGradientBarPreference mColorPickerGradientBar;
    protected PreferenceCategory mSpecialCategory;
    protected Preference mSpecialApp;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. Messages run one at a time in queue order, which keeps the policy,
     * update and preview steps ordered.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_APPLY_POLICIES:
                    mPrefsPoliciesManager.applyPolicies();
                    break;
                case MSG_PREFERENCE_UPDATED:
                    // msg.obj carries the preference that changed, set by obtainMessage in
                    // onPreferenceChange.
                    onPreferenceUpdated(mSQLHelper, (Preference) msg.obj);
                    // A preview is queued after every update, so the preview always runs after the
                    // subclass has handled the new value.
                    sendEmptyMessage(MSG_PREVIEW);
                    break;
                case MSG_PREVIEW:
                    onPreview(mSQLHelper);
                    break;
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflation has to come before initPreference, which looks the preferences up by key in
        // the resulting screen.
        addPreferencesFromResource(onGetPreferencesFromResource());
        initPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs synchronously, so subclasses can load stored values into the preferences before the
        // queued policy and preview messages read them.
        onSyncPreference(mSQLHelper);
        // Both messages are queued rather than run inline, so they run after onResume returns.
        // Policies go first so that visibility and enablement match the synced values before the
        // preview.
        mHandler.sendEmptyMessage(MSG_APPLY_POLICIES);
        mHandler.sendEmptyMessage(MSG_PREVIEW);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        mHandler.sendEmptyMessage(MSG_APPLY_POLICIES);
        // Every change queues its own delayed update, and earlier ones are not removed. For
        // example, two changes 50 ms apart produce two updates, at about 200 ms and 250 ms, each
        // followed by its own preview.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREFERENCE_UPDATED, preference), 200);
        return true;
    }

    /**
     * Builds the default dependency rules. Each policy pairs one or more rules about current
     * preference values with actions that enable or show other preferences. The same preferences
     * are targeted by several policies.
     */
    protected void onInitPrefsPolicies(PrefsPoliciesManager prefsPoliciesManager) {
        PrefsPolicy policy;

        // The "switch on" and "switch off" policies test opposite states of mOnOffSwitch, so for a
        // given switch state only one of the pair matches. Together they enable or disable the
        // animation, color, duration and picker preferences as a group.
        policy = new CommonPrefsPolicy("switch on");
        policy.addPrefRule(new RulePrefCheckedOrNot(mOnOffSwitch, true));
        policy.addPrefAction(new ActionPrefEnable(mAnimType, true));
        policy.addPrefAction(new ActionPrefEnable(mColorType, true));
        policy.addPrefAction(new ActionPrefEnable(mCycDuration, true));
        policy.addPrefAction(new ActionPrefEnable(mColorPickerArc, true));
        policy.addPrefAction(new ActionPrefEnable(mColorPickerGradientBar, true));
        prefsPoliciesManager.addPolicy(policy);

        policy = new CommonPrefsPolicy("switch off");
        policy.addPrefRule(new RulePrefCheckedOrNot(mOnOffSwitch, false));
        policy.addPrefAction(new ActionPrefEnable(mAnimType, false));
        policy.addPrefAction(new ActionPrefEnable(mColorType, false));
        policy.addPrefAction(new ActionPrefEnable(mCycDuration, false));
        policy.addPrefAction(new ActionPrefEnable(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefEnable(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        // The color-type policies choose which picker is shown: mono shows the arc picker,
        // gradient shows the gradient bar, and colorful shows neither.
        policy = new CommonPrefsPolicy("color type mono");
        policy.addPrefRule(new RuleListPrefValueEquals(mColorType, Constant.Settings.VAL_COLOR_TYPE_MONO));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new CommonPrefsPolicy("color type colorful");
        policy.addPrefRule(new RuleListPrefValueEquals(mColorType, Constant.Settings.VAL_COLOR_TYPE_COLORFUL));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new CommonPrefsPolicy("color type gradient");
        policy.addPrefRule(new RuleListPrefValueEquals(mColorType, Constant.Settings.VAL_COLOR_TYPE_GRADIENT));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, true));
        prefsPoliciesManager.addPolicy(policy);

        // The animation-type policies are UniquePrefsPolicy, unlike the color-type ones above.
        // Each sets the visibility of the color-type list, the cycle duration and both pickers for
        // one animation id.
        policy = new UniquePrefsPolicy("anim type sides rainbow");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_RAINBOW));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides flow");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_FLOW));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        prefsPoliciesManager.addPolicy(policy);

        // This policy has two rules, animation type and color type. With rhythm and mono, it shows
        // the color list, the duration and the arc picker.
        policy = new UniquePrefsPolicy("anim type sides rhythm");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_RHYTHM));
        policy.addPrefRule(new RuleListPrefValueEquals(mColorType, Constant.Settings.VAL_COLOR_TYPE_MONO));
        policy.addPrefAction(new ActionPrefVisible(mColorType, true));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        // Shares its name with the previous policy but requires colorful instead of mono. It hides
        // both pickers while keeping the color list and the duration visible.
        policy = new UniquePrefsPolicy("anim type sides rhythm");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_RHYTHM));
        policy.addPrefRule(new RuleListPrefValueEquals(mColorType, Constant.Settings.VAL_COLOR_TYPE_COLORFUL));
        policy.addPrefAction(new ActionPrefVisible(mColorType, true));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides bothflow");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_FLOW_BOTH_WAY));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides spread");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_SPREAD));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides gather");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_GATHER));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        prefsPoliciesManager.addPolicy(policy);

        // Fireworks, fastspeed, fulse and exchange all hide the color list, the duration and both
        // pickers, so these animations show none of those controls.
        policy = new UniquePrefsPolicy("anim type sides fireworks");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_FIREWORKS));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides fastspeed");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_FASTSPEED));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides fulse");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_FULSE));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        policy = new UniquePrefsPolicy("anim type sides exchange");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_EXCHANGE));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);

        // Keep-on hides the duration but shows the arc picker.
        policy = new UniquePrefsPolicy("anim type sides keep on");
        policy.addPrefRule(new RuleListPrefValueEquals(mAnimType, Constant.Animator.ID_SIDES_KEEP_ON));
        policy.addPrefAction(new ActionPrefVisible(mColorType, false));
        policy.addPrefAction(new ActionPrefVisible(mCycDuration, false));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerArc, true));
        policy.addPrefAction(new ActionPrefVisible(mColorPickerGradientBar, false));
        prefsPoliciesManager.addPolicy(policy);
    }

    /**
     * Runs on the handler about 200 ms after a change, by which time the preference holds its new
     * value. The on/off switch retitles itself from isChecked(). The two lists take the label of
     * their current selection from getEntry() as their summary. The duration and picker branches
     * leave the preference unchanged, and any other preference falls through untouched.
     */
    protected void onPreferenceUpdated(ExLightSQLiteOpenHelper helper, Preference preference) {
        if (mOnOffSwitch == preference) {
            preference.setTitle(mOnOffSwitch.isChecked() ? R.string.exlight_on : R.string.exlight_off);
        } else if (mAnimType == preference) {
            preference.setSummary(mAnimType.getEntry());
        } else if (mColorType == preference) {
            preference.setSummary(mColorType.getEntry());
        } else if (mCycDuration == preference) {
            // nothing to update here
        } else if (mColorPickerArc == preference) {
            // nothing to update here
        } else if (mColorPickerGradientBar == preference) {
            // nothing to update here
        }
    }

    /**
     * Default layout. An override must still supply every key that initPreference looks up.
     */
    protected int onGetPreferencesFromResource() {
        return R.xml.skywalker_sub_settings_common;
    }

    protected void initPreference() {
        // Helper and manager are created first, so they exist before the policies are built and
        // before any handler message can use them.
        mSQLHelper = ExLightSQLiteOpenHelper.instance();
        mPrefsPoliciesManager = new PrefsPoliciesManager();

        mRoot = getPreferenceScreen();
        mOnOffSwitch = (SwitchPreference) mRoot.findPreference(KEY_ON_OFF);
        mOnOffComment = (CommentPreference) mRoot.findPreference(KEY_ON_OFF_COMMENT);
        mOnOffSecondSwitch = (SwitchPreference) mRoot.findPreference(KEY_ON_OFF_SECOND);
        // The second switch and its comment start hidden here. A subclass can call
        // setVisible(true) on them in onInitPreferenceDone.
        mOnOffSecondSwitch.setVisible(false);
        mOnOffCommentSecond = (CommentPreference) mRoot.findPreference(KEY_ON_OFF_COMMENT_SECOND);
        mOnOffCommentSecond.setVisible(false);
        mModeCategory = (PreferenceCategory) mRoot.findPreference(KEY_MODE_CATEGORY);
        mAnimType = (ListPreference) mRoot.findPreference(KEY_ANIM_TYPE);
        mColorType = (ListPreference) mRoot.findPreference(KEY_COLOR_TYPE);
        mCycDuration = (CycleDurationPreference) mRoot.findPreference(KEY_CYCLE_DURATION);
        mColorPickCategory = (PreferenceCategory) mRoot.findPreference(KEY_COLOR_PICK_CATEGORY);
        mColorPickerArc = (ColorPickArcPreference) mRoot.findPreference(KEY_COLOR_PICKER_ARC);
        mColorPickerGradientBar = (ColorPickGradientBarPreference) mRoot.findPreference(KEY_COLOR_PICKER_GRADIENT_BAR);

        // Only these seven preferences route changes into the handler pipeline. The comments and
        // categories are not listened to.
        mOnOffSwitch.setOnPreferenceChangeListener(this);
        mOnOffSecondSwitch.setOnPreferenceChangeListener(this);
        mAnimType.setOnPreferenceChangeListener(this);
        mColorType.setOnPreferenceChangeListener(this);
        mCycDuration.setOnPreferenceChangeListener(this);
        mColorPickerArc.setOnPreferenceChangeListener(this);
        mColorPickerGradientBar.setOnPreferenceChangeListener(this);

        // Policies are built after the lookups because the rules and actions capture these
        // preference references. Building them earlier would capture nulls.
        onInitPrefsPolicies(mPrefsPoliciesManager);
        // Called last, so subclasses see fully initialized fields and policies.
        onInitPreferenceDone();
    }

    /**
     * onSyncPreference receives the shared helper on every resume and is expected to load stored
     * values into the preferences.
     */
    protected abstract void onInitPreferenceDone();
    protected abstract void onSyncPreference(ExLightSQLiteOpenHelper helper);

    /**
     * No-op by default. It runs on each resume and after each handled change.
     */
    protected void onPreview(ExLightSQLiteOpenHelper helper) {
    }

    /**
     * Maps an animation id to its display name. Returns null when the context is null, the id is
     * null or empty, or the id has no case below.
     */
    public static String getAnimNameForAnimID(Context context, String animID) {
        if (context == null) {
            ExLog.elog("AbsSubSettings@getAnimNameForAnimID: context is null!");
            return null;
        }

        // TextUtils.isEmpty also rejects null, so the string switch below never receives a null
        // id.
        if (TextUtils.isEmpty(animID)) {
            ExLog.elog("AbsSubSettings@getAnimNameForAnimID: animID is empty!");
            return null;
        }

        String animName = null;
        // Several ids share one label. For example, ID_LOGO_BREATH and ID_SIDES_BREATH both
        // resolve to the breath string, and every ID_SIDES_DEFAULT_* id resolves to the default
        // string.
        switch (animID) {
            case Constant.Animator.ID_LOGO_BREATH:
            case Constant.Animator.ID_SIDES_BREATH:
                animName = context.getString(R.string.exlight_anim_type_breath);
                break;
            case Constant.Animator.ID_LOGO_KEEP_ON:
                animName = context.getString(R.string.exlight_anim_type_keep_on);
                break;
            case Constant.Animator.ID_LOGO_RAINBOW:
            case Constant.Animator.ID_SIDES_RAINBOW:
                animName = context.getString(R.string.exlight_anim_type_rainbow);
                break;
            case Constant.Animator.ID_SIDES_DEFAULT_BOOT:
            case Constant.Animator.ID_SIDES_DEFAULT_INCOMING_CALL:
            case Constant.Animator.ID_SIDES_DEFAULT_NOTIFICATION:
            case Constant.Animator.ID_SIDES_DEFAULT_ALARM:
            case Constant.Animator.ID_SIDES_DEFAULT_CHARGING:
            case Constant.Animator.ID_SIDES_DEFAULT_MUSIC:
            case Constant.Animator.ID_SIDES_DEFAULT_SHARKSPACE:
            case Constant.Animator.ID_SIDES_DEFAULT_GAMEPADKEY:
                animName = context.getString(R.string.exlight_anim_type_default);
                break;
        }

        return animName;
    }
}
