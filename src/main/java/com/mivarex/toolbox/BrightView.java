/*
 * Draws a glowing edge: a sweep gradient masked by a bitmap and rotated without end. A
 * ValueAnimator counts from 0 to 360, and each update rotates both gradients around the view
 * centre and redraws. onDraw fills an offscreen layer with the chosen gradient, then draws the
 * mask with DST_IN, so colour survives only where the mask has alpha. The gradients are built in
 * onSizeChanged. The view's size is forced to that of the anim_edge_shade bitmap.
 */
package com.mivarex.toolbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 功 能：屏幕边缘的流光效果<br>
 */
public class BrightView extends View implements ValueAnimator.AnimatorUpdateListener {

    //颜色渐变从浅到深
    private static final int START_COLOR = 0xff00eaff;
    private static final int CENTER_COLOR = 0xff006fab;
    private static final int END_COLOR = 0xff003b60;

    private static final int START_COLOR_AUTO = 0xff00ffc3;
    private static final int CENTER_COLOR_AUTO = 0xff009382;
    private static final int END_COLOR_AUTO = 0xff005a60;

    //渐变颜色数组
    private static final int[] COLORS = { START_COLOR, CENTER_COLOR, END_COLOR,
            START_COLOR, CENTER_COLOR, END_COLOR, START_COLOR, CENTER_COLOR, END_COLOR, START_COLOR};

    /**
     * Like COLORS, this has ten evenly spread stops: three light-to-dark runs plus a closing start
     * colour, so the sweep joins without a seam where 360 meets 0.
     */
    private static final int [] COLORS_AUTO = {START_COLOR_AUTO, CENTER_COLOR_AUTO, END_COLOR_AUTO,
            START_COLOR_AUTO, CENTER_COLOR_AUTO, END_COLOR_AUTO, START_COLOR_AUTO, CENTER_COLOR_AUTO, END_COLOR_AUTO, START_COLOR_AUTO};

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //圆形渐变
    private SweepGradient mSweepGradient;
    private SweepGradient mSweepGradientAuto;
    //矩阵
    private Matrix mMatrix = new Matrix();
    private RectF mRect = new RectF();

    //虫洞区域
    private BitmapDrawable mDrawable;

    /**
     * True by default, so the auto palette shows until setAutoModeDisplay(false) is called.
     */
    private boolean mAutoDisplayMode = true;


    private PorterDuffXfermode mPorterDuffXfermode;

    //动画，一圈共8000毫秒
    private static final int DURATION = 8000;
    /**
     * Climbs from 0 to 360 over DURATION, about 45 degrees per second, and repeats without end.
     */
    private ValueAnimator mDegreesAnimator;

    public BrightView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //初始化动画数据
        mDegreesAnimator = ValueAnimator.ofInt(0, 360);
        mDegreesAnimator.setInterpolator(new LinearInterpolator());
        mDegreesAnimator.setDuration(DURATION);
        mDegreesAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mDegreesAnimator.addUpdateListener(this);
        mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.bright_view_style);
        // The layout must provide the first attribute of bright_view_style as a bitmap drawable,
        // or the cast fails. onSizeChanged and onDraw use it directly.
        mDrawable = (BitmapDrawable) typedArray.getDrawable(0);
        // Decoded only to read its width and height for onMeasure.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.anim_edge_shade);
        widthBg = bitmap.getWidth();
        heightBg=bitmap.getHeight();
        typedArray.recycle();
    }

    public void setAutoModeDisplay(boolean autoMode){
        mAutoDisplayMode = autoMode;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        //圆形的渐变效果;
        if (mAutoDisplayMode)
            mPaint.setShader(mSweepGradientAuto);
        else
            mPaint.setShader(mSweepGradient);
        // The separate layer limits the DST_IN step to what this view draws, leaving what is
        // already on the canvas beneath untouched.
        canvas.saveLayer(0f, 0f, getWidth(), getHeight(), mPaint);
        //绘制虫洞效果
        canvas.drawRect(mRect, mPaint);
        // DST_IN keeps the gradient just drawn only where the mask bitmap has alpha, scaled by
        // that alpha.
        mDrawable.getPaint().setXfermode(mPorterDuffXfermode);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centred on the view. The null positions array spreads the colours evenly around the
        // circle.
        mSweepGradient = new SweepGradient(w / 2, h / 2, COLORS, null);
        mSweepGradientAuto = new SweepGradient(w/2,h/2,COLORS_AUTO,null);

        mPaint.setShader(mSweepGradientAuto);
        mRect.left = 0;
        mRect.top = 0;
        mRect.right = w;
        mRect.bottom = h;

        mDrawable.setBounds(0,0,w,h);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int degrees = (int) valueAnimator.getAnimatedValue();
        // The gradients exist only after onSizeChanged, so updates that arrive before the first
        // layout are dropped.
        if (mMatrix != null && mSweepGradient != null && mSweepGradientAuto != null) {
            mMatrix.setRotate(degrees,getWidth()/2,getHeight()/2);
            mSweepGradient.setLocalMatrix(mMatrix);
            mSweepGradientAuto.setLocalMatrix(mMatrix);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator once the view leaves the window.
        mDegreesAnimator.cancel();
    }

    private int widthBg;
    private int heightBg;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are overridden, so the view always takes the bitmap's size whatever
        // its parent allows.
        setMeasuredDimension(widthBg, heightBg);
    }

    public void startAnimation(){
        mDegreesAnimator.start();
    }
    public void stopAnimation(){
        mDegreesAnimator.cancel();
    }
}
