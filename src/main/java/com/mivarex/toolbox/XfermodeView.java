/*
 * Custom view that draws one of three diffusion drawables, chosen by DiffusionMode, inside an
 * offscreen layer. It then draws a cover drawable over it in MULTIPLY mode, so the cover only
 * darkens the diffusion image within that layer. A repeating animator resizes the diffusion
 * drawables around the centre on each frame and invalidates the view. startAnimation and
 * stopAnimation drive the animator, and detaching the view cancels it. With setAnimationAll(true),
 * an outer layer holding the particle cover is drawn as well.
 */
package com.mivarex.toolbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class XfermodeView extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Decoded here only so that its pixel size can become the view's measured size.
     */
    private Bitmap mLowBitmap;
    private RectF mRect = new RectF();
    private PorterDuffXfermode mPorterDuffXfermode;

    private static final int DURATION = 1000;
    private BitmapDrawable mSmartDiffusionDrawable;
    private BitmapDrawable mWindDiffusionDrawable;
    private BitmapDrawable mColdDiffusionDrawable;
    /**
     * Selects which diffusion drawable both layers in onDraw use; smart is the default.
     */
    private DiffusionMode mDiffusionMode = DiffusionMode.smart;
    private ValueAnimator mPathAnimator;
    private BitmapDrawable mDrawableCover;
    private BitmapDrawable mDrawableCover2;
    /**
     * When false, only the inner layer with the shade cover is drawn.
     */
    private boolean mShowAllAnimation;

    public enum DiffusionMode{
        wind,cold,smart
    }

    public XfermodeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The animated value scales the view width. At 0 the diffusion drawables have no size, and
        // at 5 their side is five times the width. The animation lasts 1000 ms and repeats
        // forever.
        mPathAnimator = ValueAnimator.ofFloat(0, 5);
        mPathAnimator.setInterpolator(new LinearInterpolator());//线性
        mPathAnimator.setDuration(DURATION);
        mPathAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mPathAnimator.addUpdateListener(this);

        // MULTIPLY multiplies the cover's colours by the pixels already in the layer, so the cover
        // can only darken what the diffusion drawable drew.
        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.bright_view_style);

        // Reads index 0 of bright_view_style. The cast means the attribute must be a bitmap
        // drawable, because it is drawn and resized later without a check.
        mSmartDiffusionDrawable = (BitmapDrawable) typeArray.getDrawable(0);
        typeArray.recycle();

        mLowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.anim_cooler_line_shade);//获取图片

        mWindDiffusionDrawable = (BitmapDrawable) getContext().getDrawable(R.drawable.anim_cold_wind_diffusion_000);
        mColdDiffusionDrawable = (BitmapDrawable) getContext().getDrawable(R.drawable.anim_cold_diffusion);
        mDrawableCover = (BitmapDrawable) getContext().getDrawable(R.drawable.anim_smart_particle_effect);
        mDrawableCover2 = (BitmapDrawable) getContext().getDrawable(R.drawable.anim_cooler_line_shade);

        // These dimensions are fixed at construction and override any measure spec in onMeasure.
        coverWidth = mLowBitmap.getWidth();
        coverHeight = mLowBitmap.getHeight();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setDiffusionDrawableMode(DiffusionMode diffusionMode){
        mDiffusionMode = diffusionMode;
    }

    public void setAnimationAll(boolean showAll){
        mShowAllAnimation = showAll;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (mShowAllAnimation) {

            /**
             * 1. 新建一个图层，图层信息保存到栈顶
             */
            canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

            if (mDiffusionMode == DiffusionMode.smart) {
                mSmartDiffusionDrawable.draw(canvas);
            } else if (mDiffusionMode == DiffusionMode.wind) {
                mWindDiffusionDrawable.draw(canvas);
            } else {
                mColdDiffusionDrawable.draw(canvas);
            }

            // The mode is set on the drawable's own paint, so it also applies to every later draw
            // of this drawable.
            mDrawableCover.getPaint().setXfermode(mPorterDuffXfermode);
            mDrawableCover.draw(canvas);
        }

        // The returned count lets restoreToCount close only this inner layer. The outer layer is
        // then closed by the restore below, so the inner layer is merged into the outer one first.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        if (mDiffusionMode == DiffusionMode.smart) {
            mSmartDiffusionDrawable.draw(canvas);
        } else if (mDiffusionMode == DiffusionMode.wind) {
            mWindDiffusionDrawable.draw(canvas);
        } else {
            mColdDiffusionDrawable.draw(canvas);
        }

        mDrawableCover2.getPaint().setXfermode(mPorterDuffXfermode);
        mDrawableCover2.draw(canvas);

        canvas.restoreToCount(save);
        if (mShowAllAnimation) {
            canvas.restore();
        }
    }

    private int coverWidth;
    private int coverHeight;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mRect.left = 0;
        mRect.top = 0;
        mRect.right = w;
        mRect.bottom = h;
        // All five drawables start at the full view size. The animator later replaces only the
        // three diffusion bounds, so the covers always fill the view.
        mSmartDiffusionDrawable.setBounds(0,0,w,h);
        mWindDiffusionDrawable.setBounds(0,0,w,h);
        mColdDiffusionDrawable.setBounds(0,0,w,h);
        mDrawableCover.setBounds(0,0,w,h);
        mDrawableCover2.setBounds(0,0,w,h);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float)animation.getAnimatedValue();
        int width = getWidth();
        int height = getHeight();
        // The drawable is a square whose side comes from the width only. For width 200, height 300
        // and value 0.5: extra is 100, left is 50 and top is 100. For value 2: extra is 400, left
        // is -100 and top is -50, so the square overflows the view.
        int extra = (int)(width * value);
        int left = (width - extra)/2;
        int top = (height - extra)/2;
        mSmartDiffusionDrawable.setBounds(left,top,left + extra,top + extra);
        mWindDiffusionDrawable.setBounds(left,top,left + extra,top + extra);
        mColdDiffusionDrawable.setBounds(left,top,left + extra,top + extra);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops the per-frame invalidation once the view is off screen.
        mPathAnimator.cancel();
    }


    /**
     * Keeps invalidating until stopAnimation is called or the view is detached.
     */
    public void startAnimation(){
        mPathAnimator.start();
    }

    public void stopAnimation(){
        mPathAnimator.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's measure specs are ignored, and the size always comes from the shade bitmap.
        setMeasuredDimension(coverWidth, coverHeight);
    }
}
