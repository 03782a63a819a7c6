// Stands in for the cooler device: the Bluetooth LE clip-on cooler (fan, semiconductor cooler,
// thermistor, logo LED, battery) that BlePeripheral talks to. It advertises to the phone's LE
// scans, takes the GATT connection the app opens, keeps its own state, answers each request from
// that state and sends its unsolicited frames when its state changes. Runs under Robolectric.
package com.mivarex.toolbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CoolerDevice {
    private static final String TAG = "CoolerDevice";
    public static final String DEFAULT_ADDRESS = "C0:01:E5:00:00:01";
    public static final String NAME = "SharkCooler";

    static final UUID SERVICE_UUID = UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb");
    static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE_UUID = UUID.fromString("0000d001-0000-1000-8000-00805f9b34fb");
    static final UUID VERSION_UUID = UUID.fromString("0000d002-0000-1000-8000-00805f9b34fb");

    private static final int MANUFACTURER_ID = 0x5342;
    private static final String MANUFACTURER_DATA = "SHARKCLAMP";
    private static final long ADVERTISING_INTERVAL_MS = 500;

    private final String mAddress;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService mService = new BluetoothGattService(SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService mOtaService = new BluetoothGattService(OTA_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mNotifyCharacteristic;
    private final BluetoothGattCharacteristic mVersionCharacteristic;
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private ScanRecord mScanRecord;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private boolean mNotifying;

    private int mFanGear;
    private int mSemiGear;
    private byte[] mLedFrame;
    private int mBatteryLevel = 80;
    private boolean mUsbPlugged;
    private boolean mAttached = true;
    private int mThermistorMillivolts = 353; // about 25 ℃ by the app's conversion
    private String mFirmwareVersion = "1.0.0";
    private boolean mHeadsetOn;

    public CoolerDevice(String address) {
        mAddress = address;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(write);
        mService.addCharacteristic(mNotifyCharacteristic);
        mVersionCharacteristic = new BluetoothGattCharacteristic(VERSION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        mVersionCharacteristic.setValue(mFirmwareVersion.getBytes(StandardCharsets.UTF_8));
        mOtaService.addCharacteristic(mVersionCharacteristic);
    }

    /** Puts the cooler in range of the adapter: it advertises and accepts GATT connections. */
    public void install(BluetoothAdapter adapter) {
        mAdapter = adapter;
        mDevice = adapter.getRemoteDevice(mAddress);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(NAME);
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        byte[] data = MANUFACTURER_DATA.getBytes(StandardCharsets.UTF_8);
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 4 + data.length + 2 + name.length];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (3 + data.length);
        adv[4] = (byte) 0xff; // manufacturer specific data, id little-endian
        adv[5] = (byte) (MANUFACTURER_ID & 0xff);
        adv[6] = (byte) (MANUFACTURER_ID >> 8);
        System.arraycopy(data, 0, adv, 7, data.length);
        adv[7 + data.length] = (byte) (1 + name.length);
        adv[8 + data.length] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 9 + data.length, name.length);
        mScanRecord = ScanRecord.parseFromBytes(adv);
        mHandler.removeCallbacks(mAdvertise);
        mHandler.post(mAdvertise);
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                // Every advertisement reports a fixed signal strength of -50, whereas on Android a
                // scan result carries the RSSI the radio measured. Any code that ranks or filters
                // coolers by signal strength therefore sees them all alike here.
                ScanResult result = new ScanResult(mDevice, mScanRecord, -50, SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                        // Each matching active scan gets a CALLBACK_TYPE_ALL_MATCHES result on
                        // every 500 ms tick, whatever ScanSettings the app passed. Android honours
                        // those settings, so a report delay can batch results into
                        // onBatchScanResults, and first-match or match-lost callback types change
                        // what is delivered.
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    // The app's connectGatt: offer the services, put the cooler's end between the gatt and the
    // app's callback, and connect on the main looper.
    private void accept(BluetoothGatt gatt) {
        Log.d(TAG, "accept gatt from " + mAddress);
        mGatt = gatt;
        mAppCallback = shadowOf(gatt).getGattCallback();
        mNotifying = false;
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).addDiscoverableService(mOtaService);
        shadowOf(gatt).allowCharacteristicNotification(mNotifyCharacteristic);
        shadowOf(gatt).setGattCallback(new Link(mAppCallback));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == mGatt && !shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).notifyConnection(mAddress);
                }
            }
        });
    }

    // The cooler's end of the link: the shadow gatt reports each app call here at once; the
    // cooler acts on it and answers the app later, on the main looper.
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        private void deliver(BluetoothGatt gatt, Runnable r) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(gatt).isClosed()) {
                        r.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            deliver(gatt, () -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(gatt, () -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(gatt, () -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            deliver(gatt, () -> mApp.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue().clone();
            deliver(gatt, () -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            byte[] answer = answer(request);
            if (answer != null) {
                notifyFrame(answer);
            }
        }
    }

    // One request frame {length, command, seq, reserved, value} (or the 42-byte LED frame) in,
    // one answer frame out, from the cooler's state.
    private byte[] answer(byte[] request) {
        Log.d(TAG, "request " + hex(request));
        if (request.length < 5) {
            return null;
        }
        byte cmd = request[1];
        byte value = request[4];
        int result;
        if (request.length == 42 && cmd == 0x01) {
            mLedFrame = request;
            result = isLedOn() ? 1 : 0;
        } else if (cmd == 0x00) {
            result = mUsbPlugged ? 1 : 0;
        } else if (cmd == 0x02) {
            mFanGear = value;
            result = value;
        } else if (cmd == 0x04 && value == 0x38) {
            result = mBatteryLevel;
        } else if (cmd == 0x04 && value == 0x10) {
            result = mAttached ? 1 : 0;
        } else if (cmd == 0x05) {
            mSemiGear = value;
            result = value;
        } else if (cmd == 0x06) {
            byte[] adc = new byte[25];
            adc[0] = (byte) 0x99;
            adc[1] = cmd;
            adc[2] = request[2];
            adc[4] = 1;
            adc[17] = (byte) mThermistorMillivolts;
            adc[18] = (byte) (mThermistorMillivolts >> 8);
            return adc;
        } else if (cmd == 0x07 && value == 0x07) {
            result = mUsbPlugged ? 1 : 0;
        } else if (cmd == 0x07) {
            mHeadsetOn = value != 0;
            result = value;
        } else {
            Log.w(TAG, "unknown request " + hex(request));
            return null;
        }
        return new byte[] {(byte) 0x85, cmd, request[2], 0, (byte) result};
    }

    // A notification on the notify characteristic, if the app is connected and subscribed.
    private void notifyFrame(byte[] frame) {
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback app = mAppCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null || gatt != mGatt || !mNotifying || !shadowOf(gatt).isConnected()) {
                    Log.d(TAG, "not notified " + hex(frame));
                    return;
                }
                Log.d(TAG, "notify " + hex(frame));
                mNotifyCharacteristic.setValue(frame);
                app.onCharacteristicChanged(gatt, mNotifyCharacteristic, frame);
            }
        });
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public void pressFastColdKey() {
        notifyFrame(new byte[] {(byte) 0x85, 0x07, 0x18, 0, 1});
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
        notifyFrame(new byte[] {(byte) 0x85, 0x04, 0x40, 0, (byte) level});
    }

    public void setUsbPlugged(boolean plugged) {
        mUsbPlugged = plugged;
        notifyFrame(new byte[] {(byte) 0x85, 0x07, 0x08, 0, (byte) (plugged ? 1 : 0)});
    }

    public void setAttached(boolean attached) {
        mAttached = attached;
        notifyFrame(new byte[] {(byte) 0x85, 0x07, 0x10, 0, (byte) (attached ? 1 : 0)});
    }

    public void setThermistorMillivolts(int millivolts) {
        mThermistorMillivolts = millivolts;
    }

    public void setFirmwareVersion(String version) {
        mFirmwareVersion = version;
        mVersionCharacteristic.setValue(version.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops the link: the app gets onConnectionStateChange(GATT_SUCCESS, STATE_DISCONNECTED). */
    public void disconnect() {
        if (mGatt != null) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
            mGatt = null;
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    public int getFanGear() {
        return mFanGear;
    }

    public int getSemiconductorGear() {
        return mSemiGear;
    }

    /** The last LED frame the app sent (42 bytes), or null. */
    public byte[] getLedFrame() {
        return mLedFrame;
    }

    /** False before any LED frame and after a frame whose display byte (4) is zero. */
    public boolean isLedOn() {
        return mLedFrame != null && mLedFrame[4] != 0;
    }

    public boolean isHeadsetOn() {
        return mHeadsetOn;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public boolean isUsbPlugged() {
        return mUsbPlugged;
    }

    public boolean isAttached() {
        return mAttached;
    }

    public int getThermistorMillivolts() {
        return mThermistorMillivolts;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
