// Stands in for the vendor's preference library (journeyui.support.v7.preference): the
// root of a preference XML, whose preferences a fragment lists.
package journeyui.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
