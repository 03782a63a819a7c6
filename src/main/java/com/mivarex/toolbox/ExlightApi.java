/*
 * Talks to the ExLight system service by binder. Each call builds a String-keyed map that names an
 * event and the hub it targets, and sendExlightEvent looks the service up by name and passes that
 * map to its onEventCallback. Registering sends the static sEventListener's binder inside the
 * event, so the service can call back into this process. Callbacks named for reading or writing a
 * value hand their whole map to the ExLightSQLiteOpenHelper singleton. Unregistering sends the
 * same binder, because the stub is created once per class.
 */
package com.mivarex.toolbox;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.mivarex.exlight.aidl.IExLightEventListener;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;
import com.mivarex.toolbox.settings.Constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the phone's ExLight service: sends it events as maps through its event hub, and
 * registers a listener through which the service reads and writes the app's light values.
 */
public class ExlightApi {
    private static final String TAG = "ExlightApi";
    private static final String KEY_LISTENER = "listener";

    /**
     * Runs on the binder thread the service calls in on. Event names other than the two value
     * events are only logged.
     */
    private static final IExLightEventListener.Stub sEventListener = new IExLightEventListener.Stub() {
        @Override
        @SuppressWarnings("unchecked")
        public void onEventCallback(Map eventInfo) {
            String name = (String) eventInfo.get(Constant.Event.KEY_NAME);
            Log.d(TAG, "onEventCallback name:" + name);
            if (Constant.Event.VAL_NAME_DB_GET_VALUE.equals(name)) {
                ExLightSQLiteOpenHelper.instance().getValueMap(eventInfo);
            } else if (Constant.Event.VAL_NAME_DB_SET_VALUE.equals(name)) {
                ExLightSQLiteOpenHelper.instance().setValueMap(eventInfo);
            }
        }
    };

    public static void registerExlightEventListener() {
        sendExlightEvent(listenerEvent(Constant.Event.VAL_NAME_EHM_REGISTER));
    }

    public static void unregisterExlightEventListener() {
        sendExlightEvent(listenerEvent(Constant.Event.VAL_NAME_EHM_UNREGISTER));
    }

    public static void playExlightEffect() {
        HashMap<String, String> event = new HashMap<>();
        event.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_SIDES_PREVIEW_START);
        event.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_SIDES_EVENT_HUB);
        // The preview start also names which animation to run, while the ended event carries no
        // animation id.
        event.put(Constant.Event.KEY_QUERY_ANIMATE_ID, Constant.Animator.ID_SIDES_FASTSPEED);
        sendExlightEvent(event);
    }

    public static void stopExlightEffect() {
        HashMap<String, String> event = new HashMap<>();
        event.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_SIDES_PREVIEW_ENDED);
        event.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_SIDES_EVENT_HUB);
        sendExlightEvent(event);
    }

    /**
     * Hands the event to the service's event hub; without the service it is only logged.
     */
    public static void sendExlightEvent(Map<String, ?> event) {
        // checkService returns null at once instead of waiting when the service is not registered,
        // so a missing service costs one warning and the event is lost.
        IBinder binder = ServiceManager.checkService(Constant.EXLIGHT_SERVICE_NAME);
        if (binder == null) {
            Log.w(TAG, "cannot find service exlight, dropped " + event.get(Constant.Event.KEY_NAME));
            return;
        }
        try {
            // The service's own binder is driven through the same listener interface, so an
            // outgoing event and an incoming callback share one map format.
            IExLightEventListener.Stub.asInterface(binder).onEventCallback(event);
        } catch (RemoteException e) {
            Log.e(TAG, "sendExlightEvent failed", e);
        }
    }

    /**
     * The value type is Object because the listener entry holds an IBinder, not a String.
     */
    private static Map<String, Object> listenerEvent(String name) {
        HashMap<String, Object> event = new HashMap<>();
        event.put(Constant.Event.KEY_NAME, name);
        event.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_FASTMMI);
        event.put(KEY_LISTENER, sEventListener.asBinder());
        return event;
    }
}
