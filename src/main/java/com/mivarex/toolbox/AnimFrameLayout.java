/*
 * Runs the layered device-status animations of a cooler screen: a spinning fan, a rotating edge
 * glow, a diffusion effect view, a semiconductor frame animation, and a snow-particle layer with a
 * fading cover. Child views are found once the layout finishes inflating. setParentViewRoot must
 * also supply the background image view before showAnimation is used. Each showAnimation call
 * first stops whatever was running, then uses the mode to pick which layers run, which background
 * is shown and which glow palette is used. stopAnimation cancels every layer.
 */
package com.mivarex.toolbox;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AnimFrameLayout extends FrameLayout {
    private static final String TAG = "AnimFrameLayout";
    private ImageView mFanImage;
    private BrightView mBrightView;
    private ImageView mDeviceBg;
    private View mRoot;
    private AnimatorSet mAnimationSet;
    private ImageView mSemiconductorImage;
    private AnimationDrawable mSemiconductorAnimationDrawable;
    private ImageView mAnimColdParticles;
    private ImageView mAnimColdParticlesCover;
    private XfermodeView mXfermodeView;
    private AnimationDrawable mColdParticlesAnimationDrawable;
    private ObjectAnimator mSnowBgAnimator;
    /**
     * Set only after initResource has found the child views. showAnimation returns without doing
     * anything until then.
     */
    private boolean mIsInited;

    public AnimFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before showAnimation, which sets images on mDeviceBg directly.
     */
    public void setParentViewRoot(View parent){
        mRoot = parent;
        mDeviceBg = mRoot.findViewById(R.id.mode_bg);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initResource();
    }

    /**
     * 显示动画
     * @param mode
     */
    public void showAnimation(int mode, BlePeripheral.FAN fanLevel){
        if (!mIsInited)
            return;

        // Cancels the previous run first, so the layers of an earlier mode do not keep playing
        // alongside the new ones.
        stopAnimation();
        Log.d(TAG,"showAnimation  mode:"  + mode + ", fanLevel:" + fanLevel);

        Animation animation = setupFanAnimation(fanLevel);
        ObjectAnimator bgAnimator = setupSnowBgAnimation();
        // By default the snow cover fades from its current alpha down to 0. Only the final else
        // branch replaces this with a fade in from 0 to 1.
        bgAnimator.setFloatValues(mAnimColdParticlesCover.getAlpha(),0);
        bgAnimator.setTarget(mAnimColdParticlesCover);
        mXfermodeView.setVisibility(View.VISIBLE);
        mAnimColdParticles.setVisibility(View.GONE);
        // Auto is the only branch that sets the auto background and glow palette itself. The check
        // after the chain resets both for every other mode.
        if (mode == Constants.COOLER_MODE_AUTO){
            mFanImage.startAnimation(animation);
            mSemiconductorImage.setVisibility(View.VISIBLE);
            mSemiconductorAnimationDrawable.start();
            mXfermodeView.setDiffusionDrawableMode(XfermodeView.DiffusionMode.smart);
            mXfermodeView.setAnimationAll(true);
            mXfermodeView.startAnimation();
            mBrightView.setAutoModeDisplay(true);
            mDeviceBg.setImageResource(R.drawable.ic_connect_main_auto);
        }else if (mode == Constants.COOLER_MODE_LOW) {
            mFanImage.startAnimation(animation);
            mSemiconductorImage.setVisibility(View.GONE);
            mXfermodeView.setDiffusionDrawableMode(XfermodeView.DiffusionMode.wind);
            mXfermodeView.setAnimationAll(false);
            mXfermodeView.startAnimation();
        }else if (mode == Constants.COOLER_MODE_MIDDLE){
            mFanImage.startAnimation(animation);
            mSemiconductorImage.setVisibility(View.VISIBLE);
            mSemiconductorAnimationDrawable.start();
            mXfermodeView.setDiffusionDrawableMode(XfermodeView.DiffusionMode.cold);
            mXfermodeView.setAnimationAll(false);
            mXfermodeView.startAnimation();
        }else {
            mFanImage.startAnimation(animation);
            bgAnimator.setFloatValues(0,1);
            mSemiconductorImage.setVisibility(View.VISIBLE);
            mSemiconductorAnimationDrawable.start();
            mXfermodeView.setVisibility(View.GONE);
            mAnimColdParticles.setVisibility(View.VISIBLE);
            mColdParticlesAnimationDrawable.start();
        }


        if (mode != Constants.COOLER_MODE_AUTO){
            mDeviceBg.setImageResource(R.drawable.ic_connect_main);
            mBrightView.setAutoModeDisplay(false);
        }
        // Kept so that the next stopAnimation can cancel this fade.
        mSnowBgAnimator = bgAnimator;
        bgAnimator.start();
        mBrightView.startAnimation();
        setVisibility(View.VISIBLE);
    }

    /**
     * 停止动画
     */
    public void stopAnimation(){
        Log.d(TAG, "stopAnimation");
        // Each layer is checked or stopped on its own, so nothing fails when nothing is running.
        // The method still needs the child views from initResource.
        Animation animation = mFanImage.getAnimation();
        if (animation != null){
            animation.cancel();
        }
        mBrightView.stopAnimation();
        mXfermodeView.stopAnimation();
        animation = mAnimColdParticlesCover.getAnimation();
        if (animation != null){
            animation.cancel();
        }
        if (mSnowBgAnimator != null) {
            mSnowBgAnimator.cancel();
        }
        mSemiconductorAnimationDrawable.stop();
        mColdParticlesAnimationDrawable.stop();
    }


    private ObjectAnimator setupSnowBgAnimation(){
        // The vision_animator resource must inflate to an ObjectAnimator or the cast throws. A
        // fresh instance is made on each call, so each run gets its own target and values.
        return (ObjectAnimator)AnimatorInflater.loadAnimator(getContext(),R.animator.vision_animator);
    }
    /**
     * 设置风扇效果
     */
    private Animation setupFanAnimation(BlePeripheral.FAN level){
        Log.i(TAG,"setupFanAnimation  level:" + level);
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.anim_fan_level);
        animation.setInterpolator(new LinearInterpolator());
        // A shorter duration spins the fan faster. A level equal to COOLER_FAN_LEVEL_LOW (GEAR6)
        // gives 2000 ms, while GEAR3 or OFF fails both tests and gives 1000 ms.
        animation.setDuration(level == Constants.COOLER_FAN_LEVEL_LOW ? 2000:(level == Constants.COOLER_FAN_LEVEL_MIDDLE ? 1500 : 1000));
        return animation;
    }


    private void initResource(){
        mFanImage = findViewById(R.id.anim_fan);
        mBrightView = findViewById(R.id.anim_edge_shade);
        mXfermodeView = findViewById(R.id.anim_xfermode);
        mSemiconductorImage = findViewById(R.id.anim_semiconductor);
        // The image's drawable must be an AnimationDrawable, since it is started and stopped as a
        // frame animation.
        mSemiconductorAnimationDrawable = (AnimationDrawable) mSemiconductorImage.getDrawable();
        mAnimColdParticles = findViewById(R.id.anim_ice_snow);
        mColdParticlesAnimationDrawable = (AnimationDrawable) mAnimColdParticles.getDrawable();
        mAnimColdParticlesCover =findViewById(R.id.anim_ice_snow_fg);
        mIsInited = true;
    }
}
