/*
 * Wraps a SoundPool holding one clip, loaded at construction and played on demand at full volume,
 * once, at normal rate.
 */
package com.mivarex.toolbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class CoolerSoundPool {

    private SoundPool soundPool;
    private int mySoundId;
    private Context mContext;
    private static final int NORMAL_PRIORITY = 10;
    private static final int MAX_SOUND_POOL_STREAMS = 3;

    public CoolerSoundPool(Context context){

        mContext = context;
        setupContent();
    }

    public void setupContent(){
        soundPool = new SoundPool(MAX_SOUND_POOL_STREAMS, AudioManager.STREAM_MUSIC, 100);
        // SoundPool loads asynchronously, so a play issued before loading finishes may be silent.
        mySoundId = soundPool.load(mContext.getApplicationContext(), R.raw.cooler_fastkey_track, 1);
    }
    public void playSound(){
        soundPool.play(mySoundId, 1, 1, NORMAL_PRIORITY, 0, 1);
    }

    public void release(){
        if (soundPool != null){
            // Once the pool is released, playSound only works after setupContent builds a new one.
            soundPool.release();
        }
    }
}
