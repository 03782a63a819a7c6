// Stands in for the vendor's preference library (journeyui.support.v7.preference): a
// preference holding one of its entry values, chosen from a single-choice dialog.
package journeyui.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    // In ascending id order, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.defaultValue,
            android.R.attr.entryValues};

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEntries = a.getTextArray(0);
        mValue = a.getString(1);
        mEntryValues = a.getTextArray(2);
        a.recycle();
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public void setValue(String value) {
        // The value lives only in this field and is never saved, so a new inflate starts again
        // from android:defaultValue; the support-library ListPreference saves it under its key in
        // shared preferences.
        mValue = value;
        notifyChanged();
    }

    public String getValue() {
        return mValue;
    }

    /** The entry shown for the current value, or null when the value is not an entry value. */
    public CharSequence getEntry() {
        int index = indexOfValue();
        return index >= 0 ? mEntries[index] : null;
    }

    private int indexOfValue() {
        if (mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (TextUtils.equals(mEntryValues[i], mValue)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(mEntries, indexOfValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String value = mEntryValues[which].toString();
                        OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                        if (listener == null || listener.onPreferenceChange(ListPreference.this, value)) {
                            setValue(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
