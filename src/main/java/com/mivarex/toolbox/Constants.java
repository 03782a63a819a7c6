/*
 * Holds shared constants for the cooler app: preference names, guide steps, mode numbers, fan and
 * semiconductor levels, and thresholds. It also offers a few static checks on the running build.
 * Those checks read android.os.Build fields and the BuildConfig channel. isOSVersionOld combines a
 * suffix test on the build ID with isOverSea and isSkyw.
 */
package com.mivarex.toolbox;

import android.util.Log;

public class Constants {
    private static final String TAG = "Constants";
    public final static String SP_NAME = "cooler";

    public final static int POP_GUIDE_START = 0;
    public final static int POP_GUIDE_BATTERY = 1;
    public final static int POP_GUIDE_SMART_MODE = 2;
    public final static int POP_GUIDE_FAST_KEY_BUTTON = 3;


    /**
     * These mode numbers are read by AnimFrameLayout.showAnimation. Any value other than LOW,
     * MIDDLE or AUTO takes its final branch, as HIGH does.
     */
    public final static int COOLER_MODE_LOW = 1;
    public final static int COOLER_MODE_MIDDLE = 2;
    public final static int COOLER_MODE_HIGH = 3;
    public final static int COOLER_MODE_AUTO = 4;

    /**
     * Each level maps to a BlePeripheral.FAN value. LOW and MIDDLE both map to GEAR6, so comparing
     * against either one matches both.
     */
    public final static BlePeripheral.FAN COOLER_FAN_LEVEL_OFF = BlePeripheral.FAN.OFF;
    public final static BlePeripheral.FAN COOLER_FAN_LEVEL_LOW = BlePeripheral.FAN.GEAR6;
    public final static BlePeripheral.FAN COOLER_FAN_LEVEL_MIDDLE = BlePeripheral.FAN.GEAR6;
    public final static BlePeripheral.FAN COOLER_FAN_LEVEL_HIGH = BlePeripheral.FAN.GEAR3;

    public final static BlePeripheral.SEMICONDUCTOR SEMI_LEVEL_OFF = BlePeripheral.SEMICONDUCTOR.OFF;
    public final static BlePeripheral.SEMICONDUCTOR SEMI_LEVEL_LOW = BlePeripheral.SEMICONDUCTOR.OFF;
    public final static BlePeripheral.SEMICONDUCTOR SEMI_LEVEL_MIDDLE = BlePeripheral.SEMICONDUCTOR.GEAR6;
    public final static BlePeripheral.SEMICONDUCTOR SEMI_LEVEL_HIGH = BlePeripheral.SEMICONDUCTOR.GEAR4;

    public final static String G66T = "bullhead";


    public final static int CONNECTING_TIMEOUT = 60000;
    public final static int CONNECTING_BLE_TIMEOUT = 30000;
    public final static int BLESCAN_CONNECTING_TIMEOUT = 120000;
    public final static int WARNING_THERMAL_VALUE = 40;
    public final static int LOW_BATTERY_LEVEL = 20;
    public final static int LOW_BATTERY_LEVEL_2 = 10;
    public final static int CoolerBlePeripheralManufacturerId = 0x5342;
    public final static String CoolerBlePeripheralManufacturerData = "SHARKCLAMP";

    /**
     * Read once when the class loads. It is not final, so other code may overwrite it.
     */
    public static String sDeviceName = getProductDevice();

    public final static String SP_COOLING_GUIDE_HELP_BUTTON = "cooler_guide_button";
    public final static String SP_COOLING_GUIDE_PAGE = "cooler_guide_page";
    public final static String SP_COOLING_OS_WARNING = "os_warning";
    public final static String SP_COOLING_NOT_SUPPORTED_PHONE = "not_supported_phone";
    public final static String SP_COOLING_BATTERY_LOW_PROMPT = "low_battery_prompt";


    public static String getProductDevice() {
        return android.os.Build.DEVICE;
    }


    public static boolean isSkyw() {
        // True only when the build ID begins with the upper-case prefix SKYW.
        if (android.os.Build.ID.startsWith("SKYW")) {
            return true;
        }
        return false;
    }

    public static boolean isOverSea() {
        if (ZSFeature.ZEUSIS_FEATURE_OVERSEA) {
            Log.i(TAG, "isOverSea:" + true);
            return true;
        }
        Log.i(TAG, "isOverSea:" + false);
        return false;
    }


    /**
     * parse the MPX/MP0/MP1/MP2 suffix of the build ID
     */
    public static boolean isOSVersionOld() {
        // Takes the last three characters of the build ID and upper-cases them, so an ID ending in
        // mp1 gives MP1. An ID shorter than three characters makes substring throw.
        String version = android.os.Build.ID.substring(android.os.Build.ID.length()-3,android.os.Build.ID.length()).toUpperCase();
        boolean isMPX = false;
        Log.i(TAG, "isOSVersionOld  MPX:" + version );
        if (version.equals("MPX") || version.equals("MP0") || version.equals("MP1")
           || version.equals("MP2")) {
            isMPX = true;
        }
        Log.i(TAG, "isOSVersionOld:" + isMPX );
        // All three must hold. For example, an ID ending in MP2 on a build where the oversea flag
        // is off still returns false.
        if (isMPX && isOverSea() && isSkyw()) {
            return true;
        } else {
            return false;
        }
    }

    public static String getChannelID() {
        return BuildConfig.channel_id;
    }
    public static boolean isMainVersion(){
        // With the BuildConfig channel_id of main shown here, this returns true.
        return "main".equals(getChannelID());
    }
}
