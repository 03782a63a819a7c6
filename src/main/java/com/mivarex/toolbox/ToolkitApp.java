/*
 * Application subclass that stores itself in a static field during onCreate, so other code can
 * reach it through context(). It also initialises the statistics SDK and builds a
 * SharedPreferencesHelper on the "cooler" store. The preference methods keep the connected
 * Bluetooth device's name and address, and a counter for the guide popup. Every preference method
 * uses the helper created in onCreate, so none of them can be called before it runs.
 */
package com.mivarex.toolbox;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class ToolkitApp extends Application {
    private final static String TAG = "ToolBoxApplication";
    /**
     * 蓝牙设备的BLE 广播名称和地址
     */
    static final String BLE_DEVICE_NAME = "name";
    static final String BLE_DEVICE_ADDRESS = "address";
    static final String KEY_FAN_LEVEL = "fan_level";
    /**
     * Default address written by resetBleDeviceInfo and returned when no address has been saved.
     * It is public and not final, so other code can change it.
     */
    public static String DeviceAddressDefault = "00";
    private static final String DeviceNameDefault = "BS DEVICE";

    static final String POP_GUIDE_INDEX = "pop_guide_index";
    static final String SP_COOLER = "cooler";

    /**
     * 模式常量
     */
    static final String MODE_MANUAL = "manual_mode";
    static final String MODE_SMART = "smart_mode";

    /**
     * 保存一些boolean及其他类型数据的Prefrence
     */
    private SharedPreferencesHelper mSharedPreferencesHelper;

    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Throws rather than returning null, so a call made before onCreate fails at the call site.
     */
    public static Context context() {
        if (sContext == null) {
            throw new RuntimeException("ToolkitApp context is null");
        }
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate enter version:" + Utils.getAppVersionName(this) + " channelID:" + Constants.getChannelID());
        // Assigned before the SDK setup and the preference helper, so code running during the rest
        // of onCreate can already call context().
        sContext = this;
        MiStatInterface.initialize(getApplicationContext(), "YOUR_APP_ID", "YOUR_APP_KEY", "mivarex");
        MiStatInterface.setUploadPolicy(3, 0L);
        MiStatInterface.enableLog();
        MiStatInterface.enableExceptionCatcher(true);
        mSharedPreferencesHelper = new SharedPreferencesHelper(this, SP_COOLER);
        Log.i(TAG, "onCreate end");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "onTerminate");
    }

    /**
     * 保存外接设备的名称和地址
     */
    public void saveBleDeviceInfo(BluetoothDevice deviceInfo) {
        Log.i(TAG, "saveBleDeviceInfo  name:" + deviceInfo.getName() + ", address:" + deviceInfo.getAddress());
        // The name and address are stored as two separate puts under their own keys; a reader can
        // see one updated before the other.
        mSharedPreferencesHelper.put(BLE_DEVICE_NAME, deviceInfo.getName());
        mSharedPreferencesHelper.put(BLE_DEVICE_ADDRESS, deviceInfo.getAddress());
    }

    /**
     * 重置外接设备的名称和地址
     */
    public void resetBleDeviceInfo() {
        // Resetting writes the default values rather than removing the keys, so the read methods
        // return the same defaults either way.
        mSharedPreferencesHelper.put(BLE_DEVICE_NAME, DeviceNameDefault);
        mSharedPreferencesHelper.put(BLE_DEVICE_ADDRESS, DeviceAddressDefault);
    }

    public String readBleDeviceName() {
        // The cast requires a String under this key; any other stored type raises
        // ClassCastException.
        return (String) mSharedPreferencesHelper.getSharedPreference(BLE_DEVICE_NAME, DeviceNameDefault);
    }

    public String readBleDeviceAddress() {
        return (String) mSharedPreferencesHelper.getSharedPreference(BLE_DEVICE_ADDRESS, DeviceAddressDefault);
    }


    /**
     * 保存弹窗引导显示的次数
     */
    public void savePopGuideIndex(int value) {
        mSharedPreferencesHelper.put(POP_GUIDE_INDEX, value);
    }

    /**
     * 首页引导弹窗显示的次数
     */
    public int readPopGuideIndex() {
        // The stored value is cast and unboxed to int, with 0 returned when nothing has been saved
        // yet.
        return (int) mSharedPreferencesHelper.getSharedPreference(POP_GUIDE_INDEX, 0);
    }

    /**
     * 判断是否需要弹窗提示使用引导
     * 如果为true 需要弹窗
     * 如果使用false 不需要弹窗
     */
    public boolean isNeedPopGuide() {
        // The counter changes only through savePopGuideIndex, so callers must raise it past
        // Constants.POP_GUIDE_FAST_KEY_BUTTON for this to return false.
        return readPopGuideIndex() <= Constants.POP_GUIDE_FAST_KEY_BUTTON;
    }

}
