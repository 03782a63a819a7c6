// Stands in for the vendor's preference library (journeyui.support.v7.preference): one
// setting, shown as one row of its fragment's list. Nothing is persisted.
package journeyui.support.v7.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {
    // android: attributes read here, in ascending id order as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.enabled, android.R.attr.layout,
            android.R.attr.title, android.R.attr.key, android.R.attr.summary,
            android.R.attr.widgetLayout};

    final Context mContext;
    CharSequence mTitle;
    Intent mIntent;
    int mLayoutResId;
    int mWidgetLayoutResId;
    PreferenceAdapter mAdapter;
    private String mKey;
    private CharSequence mSummary;
    private boolean mEnabled;
    private boolean mVisible = true;
    private OnPreferenceChangeListener mOnChangeListener;

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEnabled = a.getBoolean(0, true);
        mLayoutResId = a.getResourceId(1, 0);
        mTitle = a.getText(2);
        mKey = a.getString(3);
        mSummary = a.getText(4);
        mWidgetLayoutResId = a.getResourceId(5, 0);
        a.recycle();
    }

    public String getKey() {
        return mKey;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setTitle(int titleResId) {
        mTitle = mContext.getText(titleResId);
        notifyChanged();
    }

    public void setSummary(int summaryResId) {
        setSummary(mContext.getText(summaryResId));
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        notifyChanged();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setVisible(boolean visible) {
        if (mVisible != visible) {
            mVisible = visible;
            if (mAdapter != null) {
                mAdapter.rebuild();
            }
        }
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
    }

    public OnPreferenceChangeListener getOnPreferenceChangeListener() {
        return mOnChangeListener;
    }

    /** The row's layout, inflated in place of the plain row. */
    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    /** A layout inflated into the row's widget frame. */
    public void setWidgetLayoutResource(int widgetLayoutResId) {
        mWidgetLayoutResId = widgetLayoutResId;
    }

    /** Binds this preference's row again, if it is shown. */
    public void notifyChanged() {
        if (mAdapter != null) {
            mAdapter.notifyPreferenceChanged(this);
        }
    }

    /** Called when this preference is added under a group; the base keeps nothing. */
    public void onParentChanged(Preference parent, boolean disableChild) {
    }

    /** Called on every bind of the row: fills in title, summary and enabled state. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        bindText((TextView) holder.findViewById(android.R.id.title), mTitle);
        bindText((TextView) holder.findViewById(android.R.id.summary), mSummary);
        setEnabledAll(holder.itemView, isEnabled());
    }

    /** Called on a click of an enabled row, before the fragment's onPreferenceTreeClick. */
    protected void onClick() {
    }

    private static void bindText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private static void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledAll(group.getChildAt(i), enabled);
            }
        }
    }
}
