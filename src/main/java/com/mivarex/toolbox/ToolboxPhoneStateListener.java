/*
 * Turns telephony call-state callbacks into messages on the Handler it was built with. It sends
 * MSG_SHUTDOWN_FOR_CALL when a call goes offhook and MSG_RESTORE_FOR_CALL when the state returns
 * to idle. It keeps the last reported state so that repeated reports of the same state post
 * nothing.
 */
package com.mivarex.toolbox;

import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ToolboxPhoneStateListener extends PhoneStateListener {

    private static final String TAG = ToolboxPhoneStateListener.class.getSimpleName();
    private Handler mHandler;
    /**
     * Starts as idle, so an IDLE report before any offhook posts no restore message.
     */
    private int mCurrentState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * The handler is used without a null check in onCallStateChanged, so it must not be null.
     */
    ToolboxPhoneStateListener(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.i(TAG, "onCallStateChanged state:" + state + ", mCurrentState:" + mCurrentState);
        // A message is posted only when the state changes. Ringing does not update mCurrentState,
        // so idle to ringing to idle posts nothing, while ringing to offhook posts MSG_SHUTDOWN_FOR_CALL.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (mCurrentState != state) {
                    mCurrentState = state;
                    mHandler.obtainMessage(CoolerService.MSG_RESTORE_FOR_CALL).sendToTarget();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (mCurrentState != state) {
                    mCurrentState = state;
                    mHandler.obtainMessage(CoolerService.MSG_SHUTDOWN_FOR_CALL).sendToTarget();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
