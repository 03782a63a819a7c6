/*
 * Stands in for the phone's hardware properties service ("hardware_properties", the service
 * behind HardwarePropertiesManager): its skin and battery temperature sensors, which
 * CoolerService reads every 8 s. The temperatures are set by the caller.
 */
package com.mivarex.toolbox.host;

import android.os.CpuUsageInfo;
import android.os.HardwarePropertiesManager;
import android.os.IHardwarePropertiesManager;
import android.util.Log;

public class ThermalSensors extends IHardwarePropertiesManager.Stub {
    private static final String TAG = "ThermalSensors";

    private float mSkinTemperature = 25f;
    private float mBatteryTemperature = 25f;

    public void setTemperatures(float skin, float battery) {
        mSkinTemperature = skin;
        mBatteryTemperature = battery;
    }

    @Override
    public float[] getDeviceTemperatures(String callingPackage, int type, int source) {
        Log.d(TAG, "getDeviceTemperatures " + callingPackage + " type:" + type + " source:" + source);
        if (type == HardwarePropertiesManager.DEVICE_TEMPERATURE_SKIN) {
            return new float[] {mSkinTemperature};
        } else if (type == HardwarePropertiesManager.DEVICE_TEMPERATURE_BATTERY) {
            return new float[] {mBatteryTemperature};
        }
        return new float[0];
    }

    @Override
    public CpuUsageInfo[] getCpuUsages(String callingPackage) {
        throw new UnsupportedOperationException("the app reads only temperatures");
    }

    @Override
    public float[] getFanSpeeds(String callingPackage) {
        throw new UnsupportedOperationException("the app reads only temperatures");
    }
}
