/*
 * Evaluates groups of preference rules and runs the actions of the groups that match, so one call
 * can bring several dependent preferences into line. A policy matches only when every one of its
 * rules matches, and addPolicy files it as common or unique by its flag. Common policies run
 * first, in the order they were added, and the unique policy runs after them, so its actions can
 * override theirs.
 */
package com.mivarex.toolbox.settings;

import android.util.Log;

import java.util.ArrayList;

/**
 * Policies describe rules on preferences and the actions to apply when all rules match.
 * For example, here are two policies below:
 *
 * CommonPrefsPolicy policy1 = new CommonPrefsPolicy("policy1");
 * policy1.addPrefRule(new RulePrefCheckedOrNot(ssp_enable, false))
 *        .addPrefRule(new RuleListPrefValueEquals(lp_color, "0"))
 *        .addPrefAction(new ActionPrefEnable(lp_color, false));
 *
 * UniquePrefsPolicy policy0 = new UniquePrefsPolicy("policy0");
 * policy0.addPrefRule(new RulePrefCheckedOrNot(ssp_enable, false))
 *        .addPrefAction(new ActionPrefVisible(lp_color, false));
 *
 * All matching common policies are applied; of the unique policies,
 * only the first matching one is applied.
 */
public class PrefsPoliciesManager {
    static public abstract class PrefRule<T> {
        protected final T mTarget;

        public PrefRule(T target) {
            // A null target is rejected at construction, so isMatch and doAction never run without
            // one.
            if (target == null) {
                throw new RuntimeException("T of PrefRule is null!");
            }
            mTarget = target;
        }

        abstract boolean isMatch();
    }

    static public abstract class PrefAction<T> {
        protected final T mTarget;

        public PrefAction(T target) {
            if (target == null) {
                throw new RuntimeException("T of PrefAction is null!");
            }
            mTarget = target;
        }

        abstract void doAction();
    }

    abstract static public class PrefsPolicy {
        final boolean mIsUnique;
        final String mName;
        /**
         * The lists use raw types, so rules and actions for different preference types can be
         * mixed in one policy.
         */
        ArrayList<PrefRule> mMetaRules = new ArrayList<>();
        ArrayList<PrefAction> mMetaActions = new ArrayList<>();

        PrefsPolicy(boolean isUnique, String name) {
            mIsUnique = isUnique;
            mName = name;
        }

        /**
         * Returns this so calls can be chained as in the class example. Duplicates are kept and
         * are evaluated or run twice.
         */
        public PrefsPolicy addPrefRule(PrefRule rule) {
            mMetaRules.add(rule); return this;
        }

        public PrefsPolicy addPrefAction(PrefAction action) {
            mMetaActions.add(action); return this;
        }

        /**
         * Stops at the first failing rule; a policy with no rules always matches.
         */
        public boolean isMatch() {
            for (PrefRule rule: mMetaRules) {
                if (!rule.isMatch())
                    return false;
                }
            return true;
        }

        public void doActions() {
            for (PrefAction action: mMetaActions) {
                action.doAction();
            }
        }
    }

    static public class UniquePrefsPolicy extends PrefsPolicy {
        public UniquePrefsPolicy(String name) {
            super(true, name);
        }
    }

    static public class CommonPrefsPolicy extends PrefsPolicy {
        public CommonPrefsPolicy(String name) {
            super(false, name);
        }
    }

    ArrayList<PrefsPolicy> mUniquePolicies = new ArrayList<>();
    ArrayList<PrefsPolicy> mCommonPolicies = new ArrayList<>();

    public void addPolicy(PrefsPolicy policy) {
        if (policy.mIsUnique) {
            mUniquePolicies.add(policy);
        } else {
            mCommonPolicies.add(policy);
        }
    }

    /**
     * The log lists the applied names. For example, if common policies a and b and unique policy u
     * match, it shows "a", "b", "u".
     */
    public void applyPolicies() {
        StringBuilder sb = new StringBuilder();
        // Common policies:
        for (PrefsPolicy policy: mCommonPolicies) {
            if (policy.isMatch()) {
                policy.doActions();
                sb.append("\""+policy.mName+"\", ");
            }
        }
        // Unique policy:
        for (PrefsPolicy policy: mUniquePolicies) {
            if (policy.isMatch()) {
                policy.doActions();
                sb.append("\""+policy.mName+"\"");
                break;
            }
        }
        Log.d("PrefsPoliciesManager", "SETTINGS: Apply policies: "+sb.toString());
    }
}
