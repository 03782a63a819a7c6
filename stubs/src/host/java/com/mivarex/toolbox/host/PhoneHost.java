/*
 * Stands in for the phone around the app: Bluetooth and location switched on, the permissions
 * the manifest asks for granted, the system services the app looks up by name
 * (thermal sensors, smart policy, ExLight), and the system's part in running CoolerService:
 * answering bindService with its binder and delivering startService intents to onStartCommand.
 */
package com.mivarex.toolbox.host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IHardwarePropertiesManager;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.Settings;
import android.util.Log;

import com.mivarex.exlight.aidl.IExLightEventListener;
import com.mivarex.toolbox.CoolerService;
import com.smartpolicy.core.ISmartPolicyPeek;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {
    private static final String TAG = "PhoneHost";

    private final ThermalSensors mThermalSensors = new ThermalSensors();
    private final SmartPolicyService mSmartPolicy = new SmartPolicyService();
    private final ExLightService mExLight = new ExLightService();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<CoolerService> mServiceController;
    private int mStartId = 0;
    private Intent mLastIntent;

    public PhoneHost() {
        this(true);
    }

    /**
     * Switches Bluetooth and location on, grants the app's permissions when asked to, and
     * registers the phone's services. Call before the app looks them up.
     */
    public PhoneHost(boolean grantPermissions) {
        setBluetoothOn(true);
        setLocationOn(true);
        if (grantPermissions) {
            try {
                shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(
                        mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowServiceManager.addBinderService(Context.HARDWARE_PROPERTIES_SERVICE,
                IHardwarePropertiesManager.class, mThermalSensors);
        ShadowServiceManager.addBinderService("smartpolicypeek", ISmartPolicyPeek.class, mSmartPolicy);
        ShadowServiceManager.addBinderService("exlight", IExLightEventListener.class, mExLight);
    }

    /**
     * Creates the real CoolerService; from then on the app's bindService connects to its binder
     * and each startService intent reaches its onStartCommand once the main looper is idle.
     */
    public CoolerService startCoolerService() {
        mServiceController = Robolectric.buildService(CoolerService.class).create();
        CoolerService service = mServiceController.get();
        Intent intent = new Intent(mApp, CoolerService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                deliverStartedServices();
                return true;
            }
        });
        return service;
    }

    public ThermalSensors getThermalSensors() {
        return mThermalSensors;
    }

    public SmartPolicyService getSmartPolicy() {
        return mSmartPolicy;
    }

    public ExLightService getExLight() {
        return mExLight;
    }

    public CoolerService getCoolerService() {
        return mServiceController.get();
    }

    /**
     * Hands every intent the app passed to startService so far to CoolerService.onStartCommand.
     * An intent only bound (the settings screen's, with no action) cannot be told apart from a
     * start in Robolectric's record and is handed over too; CoolerService ignores it.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric records each bindService intent as started too; MainActivity binds with
            // the very intent it has just started, so that twin is no second start.
            Intent last = mLastIntent;
            mLastIntent = intent;
            if (intent != last) {
                Log.d(TAG, "deliver " + intent);
                mServiceController.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Turns Bluetooth on or off and broadcasts the change as the system does. */
    public void setBluetoothOn(boolean on) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(state);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    public void setLocationOn(boolean on) {
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }
}
