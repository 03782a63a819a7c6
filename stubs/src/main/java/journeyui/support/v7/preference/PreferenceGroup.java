// Stands in for the vendor's preference library (journeyui.support.v7.preference): a
// preference that holds others, in the order they were added.
package journeyui.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    private final List<Preference> mPreferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        mPreferences.add(preference);
        preference.onParentChanged(this, false);
    }

    public int getPreferenceCount() {
        return mPreferences.size();
    }

    public Preference getPreference(int index) {
        return mPreferences.get(index);
    }

    /** Searches this group and the groups under it; null when no preference has the key. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (TextUtils.equals(key, preference.getKey())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
