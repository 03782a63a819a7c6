// Stands in for the vendor's preference library (journeyui.support.v14.preference): an
// on/off preference with a switch in its row; a click toggles it.
package journeyui.support.v14.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Switch;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceViewHolder;

public class SwitchPreference extends Preference {
    private boolean mChecked;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.defaultValue});
        mChecked = a.getBoolean(0, false);
        a.recycle();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Only the field changes and the row is bound again, so a new inflate starts from
        // android:defaultValue; the support-library SwitchPreference also saves the checked state
        // under its key in shared preferences.
        mChecked = checked;
        notifyChanged();
    }

    @Override
    protected void onClick() {
        boolean checked = !mChecked;
        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(this, checked)) {
            setChecked(checked);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        Switch widget = (Switch) holder.findViewById(android.R.id.checkbox);
        if (widget == null) {
            widget = new Switch(holder.itemView.getContext());
            widget.setId(android.R.id.checkbox);
            // The row takes the clicks; the switch only shows the state.
            widget.setClickable(false);
            widget.setFocusable(false);
            ((ViewGroup) holder.findViewById(android.R.id.widget_frame)).addView(widget);
        }
        widget.setChecked(mChecked);
        super.onBindViewHolder(holder);
    }
}
