/*
 * Exercises PrefsPoliciesManager with real preference objects and no screen. Policies are added in
 * order, and each applyPolicies call evaluates every policy's rules and runs the actions of those
 * that match. The asserts pin down three things: every matching common policy applies, only the
 * first matching unique one does, and the unique's actions win over the commons. The second test
 * maps stored animation ids to display names.
 */
package com.mivarex.toolbox.settings;

import android.content.Context;

import com.mivarex.toolbox.settings.PrefsPoliciesImpl.ActionPrefEnable;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.ActionPrefVisible;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.RuleListPrefValueEquals;
import com.mivarex.toolbox.settings.PrefsPoliciesImpl.RulePrefCheckedOrNot;
import com.mivarex.toolbox.settings.PrefsPoliciesManager.CommonPrefsPolicy;
import com.mivarex.toolbox.settings.PrefsPoliciesManager.UniquePrefsPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import journeyui.support.v14.preference.SwitchPreference;
import journeyui.support.v7.preference.ListPreference;
import journeyui.support.v7.preference.Preference;

import static org.junit.Assert.*;

/** The rules the light screens rest on: PrefsPoliciesManager and AbsSubSettings' animation names. */
@RunWith(RobolectricTestRunner.class)
public class PrefsPoliciesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void commonAllApplied_firstMatchingUniqueOnly_uniqueOverridesCommon() {
        // One switch set on and one list set to "a" feed the rules. The three plain preferences
        // only receive actions and keep their default visible and enabled states unless an action
        // changes them.
        SwitchPreference on = new SwitchPreference(mContext, null);
        on.setChecked(true);
        ListPreference list = new ListPreference(mContext, null);
        list.setValue("a");
        Preference first = new Preference(mContext, null);
        Preference second = new Preference(mContext, null);
        Preference third = new Preference(mContext, null);

        PrefsPoliciesManager manager = new PrefsPoliciesManager();
        // Its first rule holds but the list is not "b", so the policy is skipped: every rule of a
        // policy must hold.
        manager.addPolicy(new UniquePrefsPolicy("unique, rules not all met")
                .addPrefRule(new RulePrefCheckedOrNot(on, true))
                .addPrefRule(new RuleListPrefValueEquals(list, "b"))
                .addPrefAction(new ActionPrefEnable(third, false)));
        // The first unique policy whose rules all hold; it shows first.
        manager.addPolicy(new UniquePrefsPolicy("first matching unique")
                .addPrefRule(new RuleListPrefValueEquals(list, "a"))
                .addPrefAction(new ActionPrefVisible(first, true)));
        // Has no rules, so it always matches, but it runs only while no earlier unique policy
        // matches.
        manager.addPolicy(new UniquePrefsPolicy("second matching unique")
                .addPrefAction(new ActionPrefVisible(second, false)));
        // Added after the uniques, yet its hide of first loses to the unique's show, so commons
        // take effect before uniques whatever the order of addPolicy.
        manager.addPolicy(new CommonPrefsPolicy("common, added after the uniques")
                .addPrefRule(new RulePrefCheckedOrNot(on, true))
                .addPrefAction(new ActionPrefVisible(first, false))
                .addPrefAction(new ActionPrefEnable(first, false)));
        manager.addPolicy(new CommonPrefsPolicy("second common")
                .addPrefAction(new ActionPrefEnable(second, false)));
        // Its rule wants the switch off, so it is skipped and third stays enabled.
        manager.addPolicy(new CommonPrefsPolicy("common, not matching")
                .addPrefRule(new RulePrefCheckedOrNot(on, false))
                .addPrefAction(new ActionPrefEnable(third, false)));
        manager.applyPolicies();

        assertTrue(first.isVisible());   // the unique ran after the common and won
        assertFalse(first.isEnabled());  // the common's other action stays
        assertFalse(second.isEnabled()); // every matching common applied
        assertTrue(second.isVisible());  // only the first matching unique
        assertTrue(third.isEnabled());   // no policy whose rules fail

        list.setValue(null); // an unset list value matches nothing: the next unique applies
        manager.applyPolicies();
        // With the "a" unique no longer matching, first is hidden by the common policy. Second is
        // hidden by the rule-less unique that now applies.
        assertFalse(first.isVisible());
        assertFalse(second.isVisible());
    }

    @Test
    public void animNameForAnimId() {
        String breath = mContext.getString(com.mivarex.toolbox.R.string.exlight_anim_type_breath);
        // The logo_ and sides_ prefixes give the same breath name, so the prefix does not change
        // the name.
        assertEquals(breath, AbsSubSettings.getAnimNameForAnimID(mContext, "logo_breath"));
        assertEquals(breath, AbsSubSettings.getAnimNameForAnimID(mContext, "sides_breath"));
        assertEquals(mContext.getString(com.mivarex.toolbox.R.string.exlight_anim_type_keep_on),
                AbsSubSettings.getAnimNameForAnimID(mContext, "logo_keep_on"));
        assertEquals(mContext.getString(com.mivarex.toolbox.R.string.exlight_anim_type_rainbow),
                AbsSubSettings.getAnimNameForAnimID(mContext, "sides_rainbow"));
        assertEquals(mContext.getString(com.mivarex.toolbox.R.string.exlight_anim_type_default),
                AbsSubSettings.getAnimNameForAnimID(mContext, "sides_default_gamepadkey"));
        // An id with no known name, an empty id and a null context all give null rather than
        // throwing.
        assertNull(AbsSubSettings.getAnimNameForAnimID(mContext, "sides_flow"));
        assertNull(AbsSubSettings.getAnimNameForAnimID(mContext, ""));
        assertNull(AbsSubSettings.getAnimNameForAnimID(null, "logo_breath"));
    }
}
