package com.mivarex.toolbox.settings.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import journeyui.support.v7.preference.Preference;
import journeyui.support.v7.preference.PreferenceViewHolder;

/**
 * A row that only shows its summary as a comment: no title, and it can't be clicked.
 */
public class CommentPreference extends Preference {

    public CommentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View title = holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
    }
}
