/*
 * Draws eight colored pie wedges as a segmented ring and turns taps on them into one string
 * selection. onLayout sizes the square the wedges sit in and builds two clip paths, an inner
 * circle and eight thin spokes, which onDraw cuts away so only separated ring segments show. A
 * touch is mapped to an angle around the center and matched against each wedge's range. On release
 * the hit wedge becomes the only activated one, its scale animates up, and the listener hears of a
 * changed value.
 */
package com.mivarex.toolbox.settings.component;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.mivarex.toolbox.settings.IColorPickView;

import java.util.ArrayList;

public class ColorPickArcView extends View implements IColorPickView {
    private static final float CFG_ARC_MIN_WIDTH_SCALE = 1.0F;
    private static final float CFG_ARC_MAX_WIDTH_SCALE = 1.1F;
    private static final int CFG_PADDING = 329;
    private static final int CFG_DISABLED_COLOR = 0x55999999;
    private static final int CFG_HIGHLIGHT_COLOR = 0x550000FF;
    private static final int CFG_RING_SPACE = 5;
    private static final int CFG_ANIMATION_DURATION = 250;
    private static final int CFG_INNER_CYCLE_ANTI_ALIAS_COLOR = 0xFF161C22;
    private static final int CFG_INNER_CYCLE_RADIUS = 30;
    /**
     * Public so the hosting preference can size its container to the same height this view forces
     * in onMeasure.
     */
    public static final int CFG_MEASURE_EXACTLY_HEIGHT = 900;
    private final ArrayList<ColorArcIndicator> mColorArcIndicators = new ArrayList<>();
    private Paint mPaint = new Paint();

    private RectF mRectF = new RectF();
    private RectF mViewRectF = new RectF();

    private Path[] mPaths;

    private OnColorSelectedListener mListener;
    private String mSelectedValue;
    float mCenterX;
    float mCenterY;
    public ColorPickArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // add 8 ColorArcIndicator;
        mColorArcIndicators.add(new ColorArcIndicator(0xFFFF0000, "000000,CC0000"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFFFF008D, "000000,CC00CC"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFFB14CFF, "000000,4A00C1"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFF0062FF, "000000,0000CC"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFF00FFFF, "000000,00CCCC"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFF3DFF3E, "000000,00CC00"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFFDCFF00, "000000,DCFF00"));
        mColorArcIndicators.add(new ColorArcIndicator(0xFFFF5F00, "000000,FF5F00"));
        int number = mColorArcIndicators.size();
        // With eight entries each wedge sweeps 360 / 8 = 45 degrees, so entry i starts at 45 * i:
        // 0, 45, ... 315, measured clockwise from the positive x axis as Canvas.drawArc does.
        int degree = 360 / number;
        for (int i = 0; i < number; i++) {
            mColorArcIndicators.get(i).initArc(degree * i, degree);
        }
    }

    @Override
    public void setSelected(String value) {
        // An unmatched or null value falls back to the entry at index 5. A matching entry is
        // activated even if it is already active, which restarts its grow animation from the
        // minimum scale.
        boolean valueValid = false;
        for (ColorArcIndicator indicator : mColorArcIndicators) {
            if (indicator.value.equals(value)) {
                indicator.setActivated(true);
                mSelectedValue = value;
                valueValid = true;
            } else if (indicator.isActivated) {
                indicator.setActivated(false);
            }
        }
        if (!valueValid) {
            ColorArcIndicator indicator = mColorArcIndicators.get(5);
            mSelectedValue = indicator.value;
            indicator.setActivated(true);
        }
    }

    @Override
    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public String getValue() {
        return mSelectedValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes every event but changes nothing.
        if (!isEnabled()) {
            return true;
        }
        String oldValue = null;
        // oldValue is captured only for ACTION_UP, so the check below can compare against the
        // selection before this release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            oldValue = mSelectedValue;
        }
        // enumerating all the indicators and check in order, there is no overlapping areas
        ColorArcIndicator clickedIndicator = null;
        // Neighbouring wedges share a boundary angle. A touch exactly on one, such as 45, goes to
        // the earlier wedge because the loop stops at the first hit.
        for (ColorArcIndicator indicator : mColorArcIndicators) {
            if (indicator.checkTouchEvent(event)) {
                clickedIndicator = indicator;
                break;
            }
        }
        if (clickedIndicator != null && event.getAction() == MotionEvent.ACTION_UP) {
            mSelectedValue = clickedIndicator.value;
            for (ColorArcIndicator indicator : mColorArcIndicators) {
                if (indicator.isActivated) {
                    indicator.setActivated(false);
                }
            }
            clickedIndicator.setActivated(true);
            // The listener fires only when the released wedge differs from the previous selection.
            // Tapping the active wedge reruns its activation animation but reports nothing.
            if (mListener != null && mSelectedValue != null && !mSelectedValue.equals(oldValue)) {
                mListener.onColorSelected(mSelectedValue);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is replaced by the fixed constant while the parent's measure mode is kept.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(CFG_MEASURE_EXACTLY_HEIGHT,
                MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // update clip path
        float r = Math.min(right - left, bottom - top) - CFG_PADDING;
        float dx = ((right - left) - r) / 2;
        float dy = ((bottom - top) - r) / 2;
        mRectF.set(dx, dy, dx + r, dy + r);
        mViewRectF.set(0, 0, right - left, bottom - top);
        mCenterX = mViewRectF.right / 2;
        mCenterY = mViewRectF.bottom / 2;
        mPaths = new Path[2];
        mPaths[0] = new Path();
        mPaths[1] = new Path();
        // update inner cycle
        mPaths[0].addCircle(mCenterX, mCenterY, r / 2 - CFG_INNER_CYCLE_RADIUS, Path.Direction.CCW);
        // update initial locations of spaces
        int number = mColorArcIndicators.size();
        int degree = 360 / number;
        PointF centerPos = new PointF(mCenterX, mCenterY);
        PointF t_l1 = null; // top-left
        PointF t_l2 = null; // top-right
        PointF b_l1 = null; // bottom-right
        PointF b_l2 = null; // bottom-left
        for (int i = 0; i < number; ++i) {
            // The first spoke is a 10-pixel-wide rectangle from the view's top edge down to the
            // center, pointing at 270 degrees, which is a wedge boundary. Each later spoke is the
            // previous one rotated 45 degrees, so all eight fall on the seams between wedges.
            if (i == 0) {
                t_l1 = new PointF(mCenterX - CFG_RING_SPACE, 0);
                t_l2 = new PointF(mCenterX + CFG_RING_SPACE, 0);
                b_l1 = new PointF(mCenterX + CFG_RING_SPACE, mCenterY);
                b_l2 = new PointF(mCenterX - CFG_RING_SPACE, mCenterY);
            } else {
                t_l1 = rotatePoint(t_l1, centerPos, degree);
                t_l2 = rotatePoint(t_l2, centerPos, degree);
                b_l1 = rotatePoint(b_l1, centerPos, degree);
                b_l2 = rotatePoint(b_l2, centerPos, degree);
            }
            mPaths[1].moveTo(t_l1.x, t_l1.y);
            mPaths[1].lineTo(t_l2.x, t_l2.y);
            mPaths[1].lineTo(b_l1.x, b_l1.y);
            mPaths[1].lineTo(b_l2.x, b_l2.y);
            mPaths[1].lineTo(t_l1.x, t_l1.y);
        }

    }

    /**
     * Calculate the location of the point
     * after rotating it around the center point by the given degree
     */
    private PointF rotatePoint(PointF objPoint, PointF centerPoint, int degree) {
        // Standard 2D rotation about centerPoint. With y pointing down, a positive degree turns
        // clockwise on screen. Example: rotating (540, 0) about (540, 450) by 90 gives (990, 450).
        double rad = degree * Math.PI / 180;
        float x0 = (float)((objPoint.x - centerPoint.x)
                * Math.cos(rad)
                - (objPoint.y - centerPoint.y)
                * Math.sin(rad)
                + centerPoint.x);
        float y0 = (float)((objPoint.x - centerPoint.x)
                * Math.sin(rad)
                + (objPoint.y - centerPoint.y)
                * Math.cos(rad)
                + centerPoint.y);
        return new PointF(x0, y0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : mPaths) {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
        canvas.save();
        for (ColorArcIndicator indicator : mColorArcIndicators) {
            indicator.draw(canvas);
        }
        canvas.restore();
    }

    interface TouchAreaSetter{
        void onSetTouchArea(Rect r, int left, int top, int right, int bottom, int centerX, int centerY);
    }

    /**
     * One wedge: its fixed color and reported value, its angular range, whether it is selected,
     * and the scale it is drawn at, which animates between 1.0 and 1.1 around the view center. As
     * an inner class it uses the view's paint, center and invalidate.
     */
    private class ColorArcIndicator {
        final int color;
        final String value;
        float startAngle;
        float sweepAngle;
        boolean isActivated;
        float scale;
        DecelerateInterpolator interpolator = new DecelerateInterpolator(2f);
        ValueAnimator.AnimatorUpdateListener animListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        };
        ColorArcIndicator(int color, String value) {
            this.color = color;
            this.value = value;
            this.scale = CFG_ARC_MIN_WIDTH_SCALE;
        }

        ValueAnimator animator;

        void initArc(float startAngle, float sweepAngle) {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }

        /**
         * Only the angle is tested, not the distance from the center. The quadrant branches turn
         * the arcsine, which spans -90 to 90, into 0 to 360 clockwise from the positive x axis.
         * Example: a touch straight left of center takes the third branch with asine 0, giving
         * 180.
         */
        boolean checkTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            double r = Math.sqrt((x - mCenterX) * (x - mCenterX) + (y - mCenterY) * (y - mCenterY));
            double asine = Math.asin((y - mCenterY) / r);
            int angle = 0;
            if (x >= mCenterX && y >= mCenterY) {
                angle = (int) (180 * asine / Math.PI);
            } else if (x < mCenterX && y > mCenterY) {
                angle = 180 - (int) (180 * asine / Math.PI);
            } else if (x <= mCenterX && y <= mCenterY) {
                angle = 180 + (int) (-180 * asine / Math.PI);
            } else if (x > mCenterX && y < mCenterY) {
                angle = 180 + (180 - (int) (-180 * asine / Math.PI));
            }
            if (angle >= startAngle && angle <= startAngle + sweepAngle) {
                return onTouchEvent(event);
            }
            return false;
        }

        boolean onTouchEvent(MotionEvent event) {
            // Plays the click sound on release for the wedge that was hit. Every call counts as a
            // hit.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                 playSoundEffect(SoundEffectConstants.CLICK);
            }
            return true;
        }

        void setActivated(boolean activated) {
            float start = activated ? CFG_ARC_MIN_WIDTH_SCALE : CFG_ARC_MAX_WIDTH_SCALE;
            float end = activated ? CFG_ARC_MAX_WIDTH_SCALE : CFG_ARC_MIN_WIDTH_SCALE;
            // A running animator is ended before the new one is built. The new one starts from the
            // fixed scale for its direction, not the current one. isActivated flips at once while
            // the drawn scale follows over 250 ms.
            if (animator != null) {
                animator.end();
            }
            animator = ValueAnimator.ofObject(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    // A linear blend bent by the decelerating curve. At half the duration,
                    // fraction 0.5 maps to 1 - 0.5^4 = 0.9375, so a growing wedge is at scale
                    // 1.09375.
                    return (float) startValue + interpolator.getInterpolation(fraction)
                            * ((float) endValue - (float) startValue);
                }
            }, start, end);
            animator.addUpdateListener(animListener);
            animator.setDuration(CFG_ANIMATION_DURATION);
            animator.start();
            isActivated = activated;
        }


        void draw(Canvas canvas) {
            if (isEnabled()) {
                mPaint.setColor(color);
            } else {
                mPaint.setColor(CFG_DISABLED_COLOR);
            }
            canvas.save();
            // Scaling about the center grows the wedge both outward and inward. The clips set in
            // onDraw still remove the center and the spokes.
            canvas.scale(scale, scale, mCenterX, mCenterY);
            canvas.drawArc(mRectF, startAngle, sweepAngle, true, mPaint);
            canvas.restore();
        }
    }
}
