/*
 * Shows a list of gradient bars, one row per color pair, with a radio button marking the selected
 * row and a string value for each row. The constructor collects the pairs from initColorsForBars.
 * ColorBarRadioGroup then inflates a row for each pair into this layout and keeps a single
 * selection by hand: its radio buttons are not clickable, and row clicks do the checking. The
 * view's IColorPickView methods all pass through to that group.
 */
package com.mivarex.toolbox.settings.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.mivarex.toolbox.R;
import com.mivarex.toolbox.settings.IColorPickView;

import java.util.ArrayList;

public class ColorPickGradientBarView extends LinearLayout implements IColorPickView {
    private static final int CFG_DISABLED_COLOR = 0x55999999;
    private ColorBarRadioGroup mColorBarRadioGroup;

    public ColorPickGradientBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(context.getDrawable(
                com.journeyui.commonui.R.drawable.preference_list_divider_material));
        ArrayList<ColorInfo> colorInfos = new ArrayList<>();
        initColorsForBars(colorInfos);
        // The group adds its rows to this layout while it is built, so rows appear in list order.
        mColorBarRadioGroup = new ColorBarRadioGroup(getContext(), this, colorInfos);
    }

    /**
     * Overridable source of the bars. It runs inside the constructor, before any subclass fields
     * are initialized. The list order sets both the row order and which entry is the fallback.
     */
    protected void initColorsForBars(ArrayList<ColorInfo> colorInfos) {
        colorInfos.add(new ColorInfo(new int[]{0xFF0058FF, 0xFF00FF00}, "0000CC,00CC00"));
        colorInfos.add(new ColorInfo(new int[]{0xFFFF0000, 0xFFFFE100}, "990000,CCFF00"));
        colorInfos.add(new ColorInfo(new int[]{0xFF33FFDB, 0xFFCC44CC}, "33FFDB,FF00FF"));
        colorInfos.add(new ColorInfo(new int[]{0xFFFFDD00, 0xFFFF66E8}, "AAAA33,FF00FF"));
        colorInfos.add(new ColorInfo(new int[]{0xFFFF3700, 0xFF00AFFF}, "990000,0064FF"));
        colorInfos.add(new ColorInfo(new int[]{0xFF006CFF, 0xFFFFDF00}, "0064FF,CCCC00"));
        colorInfos.add(new ColorInfo(new int[]{0xFF005AFF, 0xFFFF477D}, "005AFF,FF477D"));
        colorInfos.add(new ColorInfo(new int[]{0xFF006AFF, 0xFFFFAEFF}, "0000CC,CCCCCC"));
        colorInfos.add(new ColorInfo(new int[]{0xFFFF7F00, 0xFF00FF00}, "FF7F00,00FF00"));
        colorInfos.add(new ColorInfo(new int[]{0xFFFF00FF, 0xFF00FF00}, "FF00FF,00FF00"));
    }

    @Override
    public void setSelected(String value) {
        mColorBarRadioGroup.setSelected(value);
    }

    @Override
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mColorBarRadioGroup.setOnColorSelectedListener(listener);
    }

    @Override
    public String getValue() {
        return mColorBarRadioGroup.getValue();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mColorBarRadioGroup.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touch events
        return true;
    }

    public static class ColorBarRadioGroup {
        private ArrayList<ColorInfo> mRadioButtonsData = new ArrayList<>();
        private View mBarView;
        private int[] mBarColor;
        private RadioButton mRadioButton;
        private ImageView mImageView;
        private OnColorSelectedListener mListener;
        private String mSelected;
        private RadioButton mSelectedRadioButton;
        public ColorBarRadioGroup(Context context, ViewGroup parent, ArrayList<ColorInfo> gradientColors) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (ColorInfo ci : gradientColors) {
                // Inflated with attachToRoot false so layout params come from the parent. addView
                // below attaches the row.
                View baseView = inflater.inflate(R.layout.color_picker_bar_item_element, parent, false);
                RadioButton radioBtn = baseView.findViewById(R.id.radio);
                radioBtn.setClickable(false);
                mRadioButtonsData.add(ci);
                // Clicking a row unchecks the previously selected button and checks this one. It
                // reports the value on every click, including a repeat click on the current row.
                baseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelected = ci.mValue;
                        if (mSelectedRadioButton != null) {
                            mSelectedRadioButton.setChecked(false);
                        }
                        radioBtn.setChecked(true);
                        mSelectedRadioButton = radioBtn;
                        if (mListener != null) {
                            mListener.onColorSelected(ci.mValue);
                        }
                    }
                });
                ImageView colorBar = baseView.findViewById(R.id.colorBar);
                colorBar.setClickable(false);
                // The gradient runs left to right, from the first color to the second.
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, ci.mDrawColors);
                colorBar.setBackground(drawable);
                parent.addView(baseView);
                ci.mColorBar = colorBar;
                ci.mRadioButton = radioBtn;
            }
        }

        /**
         * An unmatched or null value selects the first entry. mSelected first takes the given
         * value and is replaced by the first entry's value only when nothing matched.
         */
        public void setSelected(String value) {
            mSelected = value;
            boolean match = false;
            for (ColorInfo ci : mRadioButtonsData) {
                if (ci.mValue.equals(value)) {
                    ci.mRadioButton.setChecked(true);
                    mSelectedRadioButton = ci.mRadioButton;
                    match = true;
                } else {
                    ci.mRadioButton.setChecked(false);
                }
            }
            if (!match) {
                ColorInfo ci = mRadioButtonsData.get(0);
                mSelectedRadioButton = ci.mRadioButton;
                mSelectedRadioButton.setChecked(true);
                mSelected = ci.mValue;
            }
        }

        public void setOnColorSelectedListener(OnColorSelectedListener listener) {
            mListener = listener;
        }

        /**
         * Disabling paints every bar in the disabled color. Enabling rebuilds each gradient
         * drawable from mDrawColors.
         */
        public void setEnabled(boolean enabled) {
            for (ColorInfo ci : mRadioButtonsData) {
                if (enabled) {
                    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, ci.mDrawColors);
                    ci.mColorBar.setBackground(drawable);
                } else {
                    ci.mColorBar.setBackgroundColor(CFG_DISABLED_COLOR);
                }
            }
        }

        public String getValue() {
            return mSelected;
        }
    }

    /**
     * Pairs two gradient colors with the value string reported when that row is chosen.
     * mRadioButton and mColorBar stay null until ColorBarRadioGroup inflates the row.
     */
    public static class ColorInfo {
        public RadioButton mRadioButton;
        public ImageView mColorBar;
        public int[] mDrawColors;
        public String mValue;

        public ColorInfo(int[] drawColors, String value) {
            mDrawColors = drawColors;
            mValue = value;
        }
    }
}
