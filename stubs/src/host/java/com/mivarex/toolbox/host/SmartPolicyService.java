/*
 * Stands in for the phone's smart-policy service ("smartpolicypeek"): peekService("trigger")
 * hands out its trigger service, which records each key and value TriggerPeek sends.
 */
package com.mivarex.toolbox.host;

import android.os.IBinder;
import android.util.Log;

import com.smartpolicy.core.ISmartPolicyPeek;
import com.smartpolicy.core.ISmartpolicyTrigger;

import java.util.ArrayList;
import java.util.List;

public class SmartPolicyService extends ISmartPolicyPeek.Stub {
    private static final String TAG = "SmartPolicyService";

    private final List<String[]> mTriggers = new ArrayList<>();
    private final ISmartpolicyTrigger.Stub mTrigger = new ISmartpolicyTrigger.Stub() {
        @Override
        public void trigger(String key, String value) {
            Log.d(TAG, "trigger " + key + " = " + value);
            mTriggers.add(new String[] {key, value});
        }
    };

    @Override
    public IBinder peekService(String name) {
        return "trigger".equals(name) ? mTrigger : null;
    }

    /** Each {key, value} the trigger service received, oldest first. */
    public List<String[]> getTriggers() {
        return mTriggers;
    }
}
