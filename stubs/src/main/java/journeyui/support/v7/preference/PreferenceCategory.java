// Stands in for the vendor's preference library (journeyui.support.v7.preference): a
// group shown as a header row with its preferences in the rows after it.
package journeyui.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
