/*
 * Hides a preference category's row when none of its children is visible, including when it has no
 * children at all. Children call back when their visibility changes, so the check runs again.
 */
package com.mivarex.toolbox.settings.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import journeyui.support.v7.preference.PreferenceCategory;
import journeyui.support.v7.preference.PreferenceViewHolder;

public class AutoHidePreferenceCategory extends PreferenceCategory {

    public AutoHidePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children call this only when their visibility really changes. notifyChanged asks for this
     * category to be bound again, which reruns the scan in onBindViewHolder.
     */
    public void onChildVisibilityChange() {
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        boolean hasVisibleChild = false;
        int count = getPreferenceCount();
        for (int i = 0; i < count; i++) {
            if (getPreference(i).isVisible()) {
                hasVisibleChild = true;
                break;
            }
        }
        if (hasVisibleChild) {
            holder.itemView.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setVisibility(View.GONE);
        }
    }
}
