// Stands in for the vendor's preference library (journeyui.support.v7.preference): the
// list the preference fragments show, one row per visible preference.
package journeyui.support.v7.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferenceAdapter extends RecyclerView.Adapter<PreferenceViewHolder> {

    /** The fragment a click goes to after the preference's own onClick. */
    public interface Callback {
        boolean onPreferenceTreeClick(Preference preference);
    }

    private final Callback mCallback;
    private final PreferenceScreen mScreen;
    // Every preference of the screen; its index is the view type of its row.
    private final List<Preference> mAll = new ArrayList<>();
    private final List<Preference> mShown = new ArrayList<>();

    private PreferenceAdapter(PreferenceScreen screen, Callback callback) {
        mScreen = screen;
        mCallback = callback;
        collect(screen, mAll, false);
        for (Preference preference : mAll) {
            preference.mAdapter = this;
        }
        collect(screen, mShown, true);
    }

    /** A RecyclerView listing the screen's preferences: categories as headers, then their own. */
    public static RecyclerView createList(Context context, PreferenceScreen screen, Callback callback) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setItemAnimator(null);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final Paint mPaint = new Paint();

            @Override
            public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                mPaint.setColor(0x1f000000);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View row = parent.getChildAt(i);
                    PreferenceViewHolder holder = (PreferenceViewHolder) parent.getChildViewHolder(row);
                    if (holder.mDividerAllowedAbove) {
                        canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getTop() + 1, mPaint);
                    }
                    if (holder.mDividerAllowedBelow) {
                        canvas.drawRect(row.getLeft(), row.getBottom() - 1, row.getRight(), row.getBottom(), mPaint);
                    }
                }
            }
        });
        list.setAdapter(new PreferenceAdapter(screen, callback));
        return list;
    }

    private static void collect(PreferenceGroup group, List<Preference> out, boolean visibleOnly) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (visibleOnly && !preference.isVisible()) {
                continue;
            }
            out.add(preference);
            if (preference instanceof PreferenceCategory) {
                collect((PreferenceCategory) preference, out, visibleOnly);
            }
        }
    }

    /** A preference was shown or hidden: list the visible ones again. */
    void rebuild() {
        mShown.clear();
        collect(mScreen, mShown, true);
        notifyDataSetChanged();
    }

    void notifyPreferenceChanged(Preference preference) {
        int position = mShown.indexOf(preference);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each preference is its own view type, so a recycled row only ever goes back to the same
        // preference; the support library's adapter shares view types among preferences with the
        // same class and layouts instead.
        return mAll.indexOf(mShown.get(position));
    }

    @Override
    public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Preference preference = mAll.get(viewType);
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View row;
        if (preference.mLayoutResId != 0) {
            row = inflater.inflate(preference.mLayoutResId, parent, false);
        } else {
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout plain = new LinearLayout(context);
            plain.setGravity(Gravity.CENTER_VERTICAL);
            plain.setPadding(pad, pad / 2, pad, pad / 2);
            plain.setMinimumHeight(pad * 3);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setTextAppearance(android.R.style.TextAppearance_Medium);
            if (preference instanceof PreferenceCategory) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            TextView summary = new TextView(context);
            summary.setId(android.R.id.summary);
            summary.setTextAppearance(android.R.style.TextAppearance_Small);
            texts.addView(title);
            texts.addView(summary);
            plain.addView(texts, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout widgetFrame = new LinearLayout(context);
            widgetFrame.setId(android.R.id.widget_frame);
            plain.addView(widgetFrame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row = plain;
        }
        ViewGroup widgetFrame = (ViewGroup) row.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null && preference.mWidgetLayoutResId != 0) {
            inflater.inflate(preference.mWidgetLayoutResId, widgetFrame, true);
        }
        if (!(preference instanceof PreferenceCategory)) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preference.isEnabled()) {
                        preference.onClick();
                        mCallback.onPreferenceTreeClick(preference);
                    }
                }
            });
        }
        return new PreferenceViewHolder(row);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        holder.mDividerAllowedAbove = false;
        holder.mDividerAllowedBelow = false;
        mShown.get(position).onBindViewHolder(holder);
    }
}
