/*
 * Preference that puts an arc color picker in its widget area and passes each pick to the
 * preference change listener. A value set before binding is kept in a field and applied when the
 * view is bound. After binding, reads go to the view. It also remembers an
 * AutoHidePreferenceCategory parent and tells it when its own visibility flips, so the category
 * can hide or show itself.
 */
package com.mivarex.toolbox.settings.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mivarex.toolbox.R;
import com.mivarex.toolbox.settings.IColorPickView;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceViewHolder;

public class ColorPickArcPreference extends Preference {

    private String mSelectedValue;
    private IColorPickView mColorPickView;
    private AutoHidePreferenceCategory mParent;
    public ColorPickArcPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_picker_arc_item);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        mColorPickView = (IColorPickView) holder.findViewById(R.id.color_indicator);
        if (mSelectedValue != null) {
            mColorPickView.setSelected(mSelectedValue);
        }
        // The pick callback is attached only when a change listener is set at bind time.
        // mSelectedValue follows taps only through that callback.
        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        if (listener != null) {
            mColorPickView.setOnColorSelectedListener(new IColorPickView.OnColorSelectedListener() {
                @Override
                public void onColorSelected(String value) {
                    mSelectedValue = value;
                    listener.onPreferenceChange(ColorPickArcPreference.this, value);
                }
            });
        }
        mColorPickView.setEnabled(isEnabled());
        // resize parent height;
        LinearLayout parent = (LinearLayout)holder.findViewById(R.id.color_picker).getParent();
        parent.getLayoutParams().height = ColorPickArcView.CFG_MEASURE_EXACTLY_HEIGHT;
        super.onBindViewHolder(holder);
    }

    public void setValue(String value) {
        mSelectedValue = value;
        if (mColorPickView != null) {
            mColorPickView.setSelected(value);
        }
    }

    public String getValue() {
        // Returns null until the first bind, even after setValue. After that it returns the view's
        // value, which may be the view's fallback entry.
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
        if (mParent != null && isVisible() != visible) {
            mParent.onChildVisibilityChange();
        }
        super.setVisible(visible);
    }
}
