/*
 * Draws a speech-bubble background behind a vertical LinearLayout. onDraw paints a rounded
 * rectangle and a triangle in one translucent dark color. The padding on the arrow's side grows by
 * the arrow height, so children never sit over the arrow. setArrowDirection changes both the
 * padding and the drawing, while setArrowOffset only moves the arrow tip along x and redraws.
 */
package com.mivarex.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the guide tip popup: a rounded bubble with a small triangle arrow at a given x,
 * below the bubble unless set above it.
 */
public class PopGuideView extends LinearLayout {
    public enum ArrowDir { Above, Below }

    private static final int BUBBLE_COLOR = 0xE6333333;
    private static final int ARROW_SIZE_DP = 8;
    private static final int CORNER_RADIUS_DP = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrowPath = new Path();
    private final int mArrowSize;
    private final int mCornerRadius;
    /**
     * Padding from XML is kept here so each updatePadding adds the arrow once, instead of stacking
     * it on padding that has already grown.
     */
    private final int mBasePaddingTop;
    private final int mBasePaddingBottom;
    private ArrowDir mArrowDir = ArrowDir.Below;
    private int mArrowOffset;

    public PopGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        mPaint.setColor(BUBBLE_COLOR);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the arrow is 16 px high and the corners have a 12 px radius.
        mArrowSize = (int) (ARROW_SIZE_DP * density);
        mCornerRadius = (int) (CORNER_RADIUS_DP * density);
        mBasePaddingTop = getPaddingTop();
        mBasePaddingBottom = getPaddingBottom();
        updatePadding();
    }

    public void setArrowDirection(ArrowDir dir) {
        mArrowDir = dir;
        updatePadding();
        invalidate();
    }

    public void setArrowOffset(int offset) {
        mArrowOffset = offset;
        invalidate();
    }

    // The arrow takes room on its side, so the texts stay inside the bubble.
    private void updatePadding() {
        boolean above = mArrowDir == ArrowDir.Above;
        setPadding(getPaddingLeft(), mBasePaddingTop + (above ? mArrowSize : 0),
                getPaddingRight(), mBasePaddingBottom + (above ? 0 : mArrowSize));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean above = mArrowDir == ArrowDir.Above;
        int top = above ? mArrowSize : 0;
        // Example: height 100, arrow 16, Below. The bubble spans y 0 to 84, the triangle's base
        // runs from offset-16 to offset+16 at y 84, and its tip is at y 100.
        int bottom = getHeight() - (above ? 0 : mArrowSize);
        canvas.drawRoundRect(0, top, getWidth(), bottom, mCornerRadius, mCornerRadius, mPaint);

        int baseY = above ? top : bottom;
        // The path is reused across draws, so it must be cleared first.
        mArrowPath.reset();
        mArrowPath.moveTo(mArrowOffset - mArrowSize, baseY);
        mArrowPath.lineTo(mArrowOffset, above ? 0 : getHeight());
        mArrowPath.lineTo(mArrowOffset + mArrowSize, baseY);
        mArrowPath.close();
        canvas.drawPath(mArrowPath, mPaint);
    }
}
