/*
 * Sends key/value events to a trigger service that is reached in two steps. It looks up the
 * "smartpolicypeek" binder through ServiceManager, asks that binder for the "trigger" service, and
 * calls trigger on the result. Both lookups are repeated on every call, and failures are printed
 * or logged rather than thrown.
 */
package com.mivarex.toolbox;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.smartpolicy.core.ISmartPolicyPeek;
import com.smartpolicy.core.ISmartpolicyTrigger;

/**
 * 调用trigger() 方法通过触发器服务写入数据
 */
public class TriggerPeek {
    private static final String SERVICE_PEEK = "smartpolicypeek";
    private static final String SERVICE_NAME = "trigger";
    private static final String TAG = "TriggerPeek";
    /**
     *
     * @param key  事件的key
     * @param value 事件的值
     */
    public static void trigger(String key, String value) {
        try {
            ISmartpolicyTrigger service = getTrigger();
            if (service != null) {
                service.trigger(key, value);
            } else
                Log.w(TAG, "cannot find service trigger.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取触发器peek服务
     *
     * @return ISmartpolicyTrigger
     */
    private static ISmartpolicyTrigger getTrigger() {
        try {
            IBinder peekBinder = ServiceManager.checkService(SERVICE_PEEK);
            // checkService returns null instead of waiting when the service is not registered, so
            // an absent service yields null immediately.
            if (peekBinder == null) return null;
            ISmartPolicyPeek smartPolicyPeek = ISmartPolicyPeek.Stub.asInterface(peekBinder);
            if (smartPolicyPeek == null) return null;
            //从peek处获取触发器服务
            IBinder smartpolicyTriggerService = smartPolicyPeek.peekService(SERVICE_NAME);
            // A null binder from peekService becomes a null interface here, which makes trigger
            // log its warning.
            return ISmartpolicyTrigger.Stub.asInterface(smartpolicyTriggerService);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
