// Stands in for the vendor's preference library (journeyui.support.v7.preference): the
// holder of one preference row in the fragment's RecyclerView.
package journeyui.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    boolean mDividerAllowedAbove;
    boolean mDividerAllowedBelow;

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }

    /** Draws a divider line along the row's top edge until the next bind. */
    public void setDividerAllowedAbove(boolean allowed) {
        mDividerAllowedAbove = allowed;
    }

    /** Draws a divider line along the row's bottom edge until the next bind. */
    public void setDividerAllowedBelow(boolean allowed) {
        mDividerAllowedBelow = allowed;
    }
}
