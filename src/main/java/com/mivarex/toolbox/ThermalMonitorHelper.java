/*
 * Reads sensor temperatures from the kernel's thermal zones. It scans /sys/class/thermal for
 * thermal_zone entries and matches each zone's type file against a sensor type. It caches the
 * matching zone directory in a static field and reads that directory's temp file. A path that is
 * not found stays null and is looked up again on the next call. Each reading above 1000 is divided
 * by 1000. The last good reading is kept and returned when a later read fails, and it is -1 before
 * any read succeeds.
 */
package com.mivarex.toolbox;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ThermalMonitorHelper {

    public static final String THERMAL_POLICY_PROP = "debug.thermal.policy";
    public static final String TAG = "ThermalMonitorHelper";
    public static final String THERMAL_BASE_PATH = "/sys/class/thermal/";
    public static final String THERMAL_ZONE_PRE = "thermal_zone";
    public static final String TYPE_BATTERY = "battery";
    public static final String TYPE_XO_THERM = "xo-therm";
    public static final String TYPE_XO_THERM_BUF = "xo_therm";
    public static final String TYPE_XO_THERM_G66T = "xo-therm-adc";
    public static final String TYPE_XO_THERM_BUF_G66T = "xo_therm_buf";
    public static final int DEFAULT_XO_TEMP_DIV_THOUSANDS = 1000;
    /**
     * Zone directory for the battery sensor, found once by getThermalPath and reused by every
     * later call.
     */
    private static String mBatteryThermPath;
    /**
     * Last parsed battery reading; it stays at -1 until a read succeeds and is left unchanged by a
     * failed read.
     */
    private static int mBatteryThermTemp = -1;
    private static String mXoThermPath;
    private static int mXoThermTemp = -1;

    private static String getTypeXoTherm() {
        // The xo type string depends on the device: when Constants.sDeviceName equals
        // Constants.G66T, the adc variant is searched for instead of the plain name.
        return Constants.G66T.equals(Constants.sDeviceName) ? TYPE_XO_THERM_G66T : TYPE_XO_THERM;
    }

    private static String getTypeXoThermBuf() {
        return Constants.G66T.equals(Constants.sDeviceName) ? TYPE_XO_THERM_BUF_G66T : TYPE_XO_THERM_BUF;
    }

    public static int getBatteryThermalTemp() {
        BufferedReader reader = null;
        // The zone scan runs only while no path is cached, so a sensor that is missing costs a
        // full directory scan on every call.
        if (null == mBatteryThermPath) {
            mBatteryThermPath = getThermalPath(TYPE_BATTERY);
        }
        try {
            if (mBatteryThermPath != null) {
                File tempFile = new File(mBatteryThermPath + "/temp");
                if (tempFile.exists()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
                    String line = reader.readLine();
                    if (line != null) {
                        // A line that is not a plain integer throws NumberFormatException; the
                        // generic catch below logs it and the previous reading is returned.
                        mBatteryThermTemp = Integer.parseInt(line);
                        // The value is treated as millidegrees only when it is above 1000. For
                        // example, 35600 becomes 35 through integer division, while 900 and 1000
                        // are returned as they are.
                        if (mBatteryThermTemp > 1000) {
                            mBatteryThermTemp /= 1000;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getBatteryThermalTemp" + e);
        } catch (Exception e) {
            Log.e(TAG, "getBatteryThermalTemp" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "getBatteryThermalTemp" + e);
                }
            }
        }
        return mBatteryThermTemp;
    }

    public static int getXoThermalTemp() {
        BufferedReader reader = null;
        if (null == mXoThermPath) {
            // The primary type is tried first and the buffered type only when it is missing. Once
            // a path is cached, the fallback is never consulted again.
            mXoThermPath = getThermalPath(getTypeXoTherm());
        }
        //if null,try to get alternative
        if (null == mXoThermPath) {
            mXoThermPath = getThermalPath(getTypeXoThermBuf());
        }
        try {
            if (mXoThermPath != null) {
                File tempFile = new File(mXoThermPath + "/temp");
                if (tempFile.exists()) {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile)));
                    String line = reader.readLine();
                    if (line != null) {
                        mXoThermTemp = Integer.parseInt(line);
                        // The scaling rule is the same as for the battery reading: for example,
                        // 42000 becomes 42.
                        if (mXoThermTemp > DEFAULT_XO_TEMP_DIV_THOUSANDS) {
                            mXoThermTemp /= DEFAULT_XO_TEMP_DIV_THOUSANDS;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getXoThermalTemp" + e);
        } catch (Exception e) {
            Log.e(TAG, "getXoThermalTemp" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXoThermalTemp" + e);
                }
            }
        }
        return mXoThermTemp;
    }

    /**
     * Returns null when the base directory is absent, and listFiles can also return null on an I/O
     * error. The order of the entries is not defined, so "first match" below depends on the
     * listing.
     */
    private static File[] getThermalZoneFiles() {
        File dir = new File(THERMAL_BASE_PATH);
        if (dir.exists()) {
            return dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // This is a prefix test, so any entry whose name begins with thermal_zone is
                    // accepted, whatever follows the prefix.
                    if (name.startsWith(THERMAL_ZONE_PRE)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return null;
    }
    private static String getThermalPath(String prop) {
        BufferedReader reader = null;
        String prefixPath = null;
        try {
            File[] files = getThermalZoneFiles();
            if (files != null) {
                for (File file : files) {
                    File type = new File(file.getPath() + "/type");
                    if (type.exists()) {
                        // The previous zone's reader is closed before the next one is opened, so
                        // at most one stream is open at a time; the finally block closes the last
                        // one.
                        if (reader != null) {
                            reader.close();
                        }
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(type)));
                        String line;
                        if ((line = reader.readLine()) != null) {
                            // Only the first line of the type file is compared, ignoring case. The
                            // first zone that matches wins, and the break leaves its reader for
                            // the finally block to close.
                            if (line.equalsIgnoreCase(prop)) {
                                prefixPath = file.getPath();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getThermalIndex" + e);
        } catch (Exception e) {
            Log.e(TAG, "getThermalIndex" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "getThermalIndex" + e);
                }
            }
        }
        return prefixPath;
    }
}
