/*
 * Concrete rules and actions for the policy manager. Rules compare a preference's checked state,
 * visibility or list value with an expected one. Actions set visibility, enabled state, a list
 * value or a list's entries and values. Each object holds its target and its expected or new
 * value, both fixed at construction, and does nothing until the manager calls it.
 */
package com.mivarex.toolbox.settings;

import journeyui.support.v14.preference.SwitchPreference;
import journeyui.support.v7.preference.ListPreference;
import journeyui.support.v7.preference.Preference;

public class PrefsPoliciesImpl {
    public static class RulePrefCheckedOrNot extends PrefsPoliciesManager.PrefRule<SwitchPreference> {
        final boolean checked;

        public RulePrefCheckedOrNot(SwitchPreference preference, boolean checked) {
            super(preference);
            this.checked = checked;
        }

        @Override
        boolean isMatch() {
            return mTarget.isChecked() == checked;
        }
    }

    public static class RulePrefVisible extends PrefsPoliciesManager.PrefRule<Preference> {
        final boolean visible;

        public RulePrefVisible(Preference preference, boolean visible) {
            super(preference);
            this.visible = visible;
        }

        @Override
        boolean isMatch() {
            return mTarget.isVisible() == visible;
        }
    }

    public static class RuleListPrefValueEquals extends PrefsPoliciesManager.PrefRule<ListPreference> {
        final String value;

        public RuleListPrefValueEquals(ListPreference preference, String value) {
            super(preference);
            this.value = value;
        }

        @Override
        boolean isMatch() {
            // equals is called on the expected value, so that value must not be null. A list
            // preference with no value yet simply does not match.
            String v = mTarget.getValue();
            return value.equals(v);
        }
    }

    public static class ActionPrefVisible extends PrefsPoliciesManager.PrefAction<Preference> {
        final boolean visible;

        public ActionPrefVisible(Preference preference, boolean visible) {
            super(preference);
            this.visible = visible;
        }

        @Override
        void doAction() {
            mTarget.setVisible(visible);
        }
    }

    public static class ActionPrefEnable extends PrefsPoliciesManager.PrefAction<Preference> {
        final boolean enable;

        public ActionPrefEnable(Preference preference, boolean enable) {
            super(preference);
            this.enable = enable;
        }

        @Override
        void doAction() {
            mTarget.setEnabled(enable);
        }
    }

    /**
     * Set the entries and values.
     * Also, if the current value would be invalid for the new entries/values,
     * set the new value as the first value in list.
     */
    public static class ActionPrefSetEntriesAndValues extends PrefsPoliciesManager.PrefAction<ListPreference> {
        final CharSequence[] entries, values;

        public ActionPrefSetEntriesAndValues(ListPreference preference, CharSequence[] entries, CharSequence[] values) {
            super(preference);

            this.entries = entries;
            this.values = values;
        }

        @Override
        void doAction() {
            // The current value is read before the entries are replaced. It is kept if any new
            // value equals it; otherwise the first new value is used. For example, values
            // {"0","1"} with current "5" or null end up as "0". values needs at least one element,
            // because values[0] is read whenever nothing matches.
            String curValue = mTarget.getValue();
            mTarget.setEntries(entries);
            mTarget.setEntryValues(values);
            boolean valid = false;
            for (CharSequence v: values) {
                if (v.equals(curValue)) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                mTarget.setValue(curValue);
            } else {
                mTarget.setValue(values[0].toString());
            }
        }
    }

    public static class ActionPrefSetListValue extends PrefsPoliciesManager.PrefAction<ListPreference> {
        final String value;

        public ActionPrefSetListValue(ListPreference preference, String value) {
            super(preference);
            this.value = value;
        }

        @Override
        void doAction() {
            // The value is set as given, without checking it against the list's entry values.
            mTarget.setValue(value);
        }
    }
}
