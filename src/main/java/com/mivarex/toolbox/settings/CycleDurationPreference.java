/*
 * Shows an integer value as a seek bar inside a preference row and passes bar changes to the
 * preference's change listener. The value is kept in mValue until a row is bound. After binding,
 * getValue reads the bar and setValue writes into it, so callers may set the value before or after
 * the view exists.
 */
package com.mivarex.toolbox.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.mivarex.toolbox.R;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.AppCompatSeekBar;

public class CycleDurationPreference extends Preference {
    private AppCompatSeekBar mCycleDurSeekBar;
    private int mValue;

    public CycleDurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.cycle_duration);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        // The bar is looked up again on every bind. The change listener is read only at bind time,
        // so a listener set later is not attached until the next bind.
        mCycleDurSeekBar = (AppCompatSeekBar) view.findViewById(R.id.cycle_duration_bar);
        final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        if (listener != null) {
            mCycleDurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is not checked and the listener's return value is ignored, so
                    // programmatic changes are reported the same way as drags.
                    mValue = progress;
                    listener.onPreferenceChange(CycleDurationPreference.this, mValue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        mCycleDurSeekBar.setEnabled(isEnabled());
        // This runs after the bar listener is attached, so with a listener present, setProgress
        // here also reports to it whenever it moves the bar.
        mCycleDurSeekBar.setProgress(mValue);
        super.onBindViewHolder(view);
        view.setDividerAllowedAbove(true);
        view.setDividerAllowedBelow(true);
    }

    public void setValue(int v) {
        mValue = v;
        if (mCycleDurSeekBar != null) {
            mCycleDurSeekBar.setProgress(mValue);
        }
    }

    public int getValue() {
        // Once bound, the bar's progress takes precedence over mValue, which does not follow drags
        // when no change listener was attached.
        int v = mValue;
        if (mCycleDurSeekBar != null) {
            v = mCycleDurSeekBar.getProgress();
        }

        return v;
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        if (mCycleDurSeekBar != null) {
            mCycleDurSeekBar.setEnabled(enable);
        }
    }
}
