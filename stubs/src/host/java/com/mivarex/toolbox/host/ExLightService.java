/*
 * Stands in for the phone's ExLight service ("exlight"): its event hub records each event map the
 * app sends, keeps the listener the app registers ("ehm_register", dropped on "ehm_unregister"),
 * and reads or writes the app's light values through that listener.
 */
package com.mivarex.toolbox.host;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mivarex.exlight.aidl.IExLightEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExLightService extends IExLightEventListener.Stub {
    private static final String TAG = "ExLightService";

    private final List<Map> mEvents = new ArrayList<>();
    private IExLightEventListener mListener;

    @Override
    public void onEventCallback(Map eventInfo) {
        Log.d(TAG, "onEventCallback " + eventInfo);
        mEvents.add(eventInfo);
        Object name = eventInfo.get("name");
        if ("ehm_register".equals(name)) {
            mListener = IExLightEventListener.Stub.asInterface((IBinder) eventInfo.get("listener"));
        } else if ("ehm_unregister".equals(name)) {
            mListener = null;
        }
    }

    /** Each event map the app sent, oldest first. */
    public List<Map> getEvents() {
        return mEvents;
    }

    public boolean hasListener() {
        return mListener != null;
    }

    /** Asks the app's listener for a light value, as the service reads it. */
    public String readValue(String key) throws RemoteException {
        Map<String, String> event = new HashMap<>();
        event.put("name", "db_get_value");
        event.put("db_column_key", key);
        mListener.onEventCallback(event);
        return event.get("db_column_val");
    }

    /** Hands a light value to the app's listener to store. */
    public void writeValue(String key, String value) throws RemoteException {
        Map<String, String> event = new HashMap<>();
        event.put("name", "db_set_value");
        event.put("db_column_key", key);
        event.put("db_column_val", value);
        mListener.onEventCallback(event);
    }
}
