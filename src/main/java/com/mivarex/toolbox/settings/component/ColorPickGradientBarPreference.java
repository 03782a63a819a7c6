/*
 * Preference whose whole row is the gradient bar picker, passing each pick to the preference
 * change listener. A value set before binding is stored and applied on bind, and reads go to the
 * bound view. It also tells an AutoHidePreferenceCategory parent when its visibility flips, so the
 * category can hide or show itself.
 */
package com.mivarex.toolbox.settings.component;

import android.content.Context;
import android.util.AttributeSet;

import com.mivarex.toolbox.R;
import com.mivarex.toolbox.settings.IColorPickView;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceViewHolder;

public class ColorPickGradientBarPreference extends Preference {

    private String mSelectedValue;
    private IColorPickView mColorPickView;
    private AutoHidePreferenceCategory mParent;

    public ColorPickGradientBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.color_picker_gradient_bar_item);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        mColorPickView = (IColorPickView) holder.findViewById(R.id.color_indicator);
        if (mSelectedValue != null) {
            mColorPickView.setSelected(mSelectedValue);
        }
        final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        // The callback is always attached and stores each pick in mSelectedValue, so a rebind
        // reapplies the latest pick even when no change listener is set. The listener itself is
        // read once, at bind time.
        mColorPickView.setOnColorSelectedListener(new IColorPickView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String value) {
                mSelectedValue = value;
                if (listener != null) {
                    listener.onPreferenceChange(ColorPickGradientBarPreference.this, value);
                }
            }
        });
        mColorPickView.setEnabled(isEnabled());
        super.onBindViewHolder(holder);
    }

    public void setValue(String value) {
        mSelectedValue = value;
        if (mColorPickView != null) {
            mColorPickView.setSelected(value);
        }
    }

    public String getValue() {
        return mColorPickView == null ? null : mColorPickView.getValue();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mColorPickView != null) {
            mColorPickView.setEnabled(enabled);
        }
    }

    @Override
    public void onParentChanged(Preference parent, boolean disableChild) {
        super.onParentChanged(parent, disableChild);
        if (parent instanceof AutoHidePreferenceCategory) {
            mParent = (AutoHidePreferenceCategory)parent;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The parent is told only when visibility really changes, and before the new value is
        // applied. A call with the current state does nothing extra.
        if (mParent != null && isVisible() != visible) {
            mParent.onChildVisibilityChange();
        }
        super.setVisible(visible);
    }
}
