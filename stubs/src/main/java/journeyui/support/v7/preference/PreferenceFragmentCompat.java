// Stands in for the vendor's preference library (journeyui.support.v7.preference): a
// support fragment listing the preferences of its screen.
package journeyui.support.v7.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceScreen mPreferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /** Called from onCreate: load the screen here. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = PreferenceInflater.inflate(getActivity(), preferencesResId);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /** Called on a click of an enabled row; by default starts the preference's intent. */
    public boolean onPreferenceTreeClick(Preference preference) {
        Intent intent = preference.getIntent();
        if (intent == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PreferenceAdapter.createList(getActivity(), mPreferenceScreen,
                new PreferenceAdapter.Callback() {
                    @Override
                    public boolean onPreferenceTreeClick(Preference preference) {
                        return PreferenceFragmentCompat.this.onPreferenceTreeClick(preference);
                    }
                });
    }
}
