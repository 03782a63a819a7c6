/*
 * Drives BlePeripheral against CoolerDevice on Robolectric's shadow Bluetooth stack. Each listener
 * call is written as a short string into mEvents, so a test compares everything the app heard as
 * one list. Requests go through GattRequestManager one at a time, so tests run the main looper
 * after each step to let CoolerDevice answer and let the next queued request go out. One test
 * wraps the real GATT callback to fail reads and writes, and another feeds notify frames straight
 * into onCharacteristicChanged with no link at all. The rest check the exact bytes written and how
 * answers become listener calls.
 */
package com.mivarex.toolbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivarex.toolbox.host.CoolerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());
    /**
     * Only calls that carry state are recorded. onConnecting and onDisconnected leave no entry, so
     * an unchanged list means no state was reported.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final BlePeripheral.Listener mListener = new BlePeripheral.Listener() {
        public void onConnected(BlePeripheral device, boolean firstTime) {
            mEvents.add("connected");
        }

        public void onConnecting(BlePeripheral device) {
        }

        public void onDisconnected(BlePeripheral device) {
        }

        public void onBatteryLevelChanged(BlePeripheral device, int level) {
            mEvents.add("battery " + level);
        }

        public void onAttachStateChanged(BlePeripheral device, boolean attached) {
            mEvents.add("attached " + attached);
        }

        public void onFastColdKeyPressed(boolean pressed) {
            mEvents.add("key " + pressed);
        }

        public void isUsbInsert(boolean insert) {
            mEvents.add("usb " + insert);
        }

        public void onAdcThermalNotify(float thermal) {
            // Rounded so temperatures compare as whole degrees.
            mEvents.add("thermal " + Math.round(thermal));
        }
    };
    private CoolerDevice mCooler;
    private BlePeripheral mPeripheral;
    private ShadowBluetoothGatt mGatt;
    /**
     * Read by the wrapping callback in refusedWritesAndFailedReadsEndTheirRequest to decide
     * whether a write reaches the cooler or is reported as failed.
     */
    private int mWriteStatus = BluetoothGatt.GATT_SUCCESS;

    /** A BlePeripheral that has asked the cooler stand-in for a link; the main looper has not run. */
    private void startLink() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled and CoolerDevice installed on it before the peripheral connects.
        shadowOf(adapter).setEnabled(true);
        mCooler = new CoolerDevice(CoolerDevice.DEFAULT_ADDRESS);
        mCooler.install(adapter);
        BluetoothDevice device = adapter.getRemoteDevice(CoolerDevice.DEFAULT_ADDRESS);
        mPeripheral = new BlePeripheral(device, mListener);
        // Callbacks are posted to a handler on the main looper, which doesn't run until a test
        // idles it, so nothing has been delivered yet.
        mPeripheral.connect(app, new Handler(Looper.getMainLooper()));
        // The first GATT client opened on the device is the one that connect created.
        mGatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
    }

    /** A BlePeripheral linked to the cooler stand-in, its request queue empty. */
    private void connect() {
        startLink();
        mLooper.idle();
        assertEquals(Arrays.asList("connected"), mEvents);
        mEvents.clear();
    }

    @Test
    public void requestsRunOneAtATimeInOrderAndAnswersMatchByUuid() {
        // No device and no listener: only the queue logic is exercised, with requests and answers
        // fed in by hand.
        BlePeripheral.GattRequestManager requests = new BlePeripheral(null, null).new GattRequestManager();
        UUID notify = UUID.randomUUID();
        UUID version = UUID.randomUUID();
        List<String> log = new ArrayList<>();
        // The arguments are the UUID the answer must carry, the send step, the answer handler and
        // a tag. Only the first request is sent at once.
        requests.request(notify, () -> log.add("send 1"), data -> log.add("answer 1: " + data[0]), "1");
        requests.request(version, () -> log.add("send 2"), null, "2");
        requests.request(notify, () -> log.add("send 3"), data -> log.add("answer 3"), "3");
        assertEquals(Arrays.asList("send 1"), log);
        requests.onResponse(version, new byte[] {9}); // another uuid: dropped, the request waits
        assertEquals(Arrays.asList("send 1"), log);
        requests.onResponse(notify, new byte[] {7});
        // The matching answer runs request 1's handler, and only then is request 2 sent.
        assertEquals(Arrays.asList("send 1", "answer 1: 7", "send 2"), log);
        // A null handler and null data still end a request. The version answer sends request 3,
        // and request 3's handler runs on a null answer.
        requests.onResponse(version, null);
        requests.onResponse(notify, null);
        assertEquals(Arrays.asList("send 1", "answer 1: 7", "send 2", "send 3", "answer 3"), log);
        assertTrue(requests.queue.isEmpty());
        requests.onResponse(notify, new byte[] {7}); // nothing waits: dropped
        assertEquals(5, log.size());
    }

    @Test
    public void refusedWritesAndFailedReadsEndTheirRequest() {
        startLink();
        BluetoothGattCallback link = mGatt.getGattCallback();
        // Connection, discovery and descriptor callbacks pass through unchanged so the link comes
        // up, while every read is reported as GATT_FAILURE.
        mGatt.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
                link.onConnectionStateChange(gatt, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                link.onServicesDiscovered(gatt, status);
            }

            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                link.onDescriptorWrite(gatt, descriptor, status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                if (mWriteStatus == BluetoothGatt.GATT_SUCCESS) {
                    link.onCharacteristicWrite(gatt, c, status);
                } else { // lost before the cooler: the app hears of the failure
                    mPeripheral.onCharacteristicWrite(gatt, c, mWriteStatus);
                }
            }

            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
                link.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_FAILURE);
            }
        });
        mLooper.idle();
        assertEquals(Arrays.asList("connected"), mEvents); // the version read failed
        // A failed version read leaves the firmware version empty, and the link is still reported
        // as connected.
        assertEquals("", mPeripheral.getFirmwareVersion());

        // A busy result makes the write fail at the call itself, before any callback.
        mGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        mPeripheral.readAttachStateFromBle(); // answered as not attached
        mGatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        mPeripheral.setFanLevel(BlePeripheral.FAN.GEAR3);
        mLooper.idle();
        assertEquals(Arrays.asList("connected", "attached false"), mEvents);
        // Gear 3 shows that the request after the refused one still went out.
        assertEquals(3, mCooler.getFanGear());

        // This time the write is accepted, but its callback reports failure.
        mWriteStatus = BluetoothGatt.GATT_FAILURE;
        mPeripheral.readUsbStateFromBle(); // answered as not plugged
        mWriteStatus = BluetoothGatt.GATT_SUCCESS;
        mPeripheral.setFanLevel(BlePeripheral.FAN.GEAR6);
        mLooper.idle();
        assertEquals(Arrays.asList("connected", "attached false", "usb false"), mEvents);
        // Gear 6 shows the queue also moved on after the failed write callback.
        assertEquals(6, mCooler.getFanGear());
    }

    @Test
    public void requestFramesAndTheirAnswers() {
        connect();
        // Each row pairs a request with the hex of the frame it must write. The last frame is 5
        // given bytes followed by 37 zero bytes, 42 bytes in all.
        Object[][] requests = {
            {(Runnable) mPeripheral::readAttachStateFromBle, "0504000010"},
            {(Runnable) mPeripheral::readUsbStateFromBle, "0500000000"},
            {(Runnable) mPeripheral::readBatteryFromBle, "0504000038"},
            {(Runnable) () -> mPeripheral.setUsbHeadsetState(true), "0507000001"},
            {(Runnable) mPeripheral::readUsbState, "0507000007"},
            {(Runnable) mPeripheral::readAdcThermal, "0506000000"},
            {(Runnable) () -> mPeripheral.setFanLevel(BlePeripheral.FAN.GEAR3), "0502000003"},
            {(Runnable) () -> mPeripheral.setSemiconductorCoolerImmediately(BlePeripheral.SEMICONDUCTOR.GEAR4), "0505000004"},
            {(Runnable) mPeripheral::shutdownLed, "2a01000000" + "00".repeat(37)},
        };
        for (Object[] request : requests) {
            ((Runnable) request[0]).run();
            byte[] frame = mGatt.getLatestWrittenBytes();
            assertEquals((String) request[1], CoolerServiceTest.hex(frame, 0, frame.length));
            // Idling lets CoolerDevice answer and frees the queue. Without it the next request
            // would wait, and getLatestWrittenBytes would still hold the previous frame.
            mLooper.idle();
        }
        // Nine requests give five events: the headset, fan, semiconductor and LED writes report
        // nothing, and both USB reads report usb false.
        assertEquals(Arrays.asList("attached true", "usb false", "battery 80", "usb false", "thermal 25"), mEvents);
        assertEquals(3, mCooler.getFanGear());
        assertEquals(4, mCooler.getSemiconductorGear());
        assertTrue(mCooler.isHeadsetOn());
    }

    private void notify(BlePeripheral peripheral, String hex) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BlePeripheral.CUSTOMER_SEGMENT_NOTIFY, 0, 0);
        // Each byte takes two hex digits, so "8504400037" becomes 5 bytes.
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        c.setValue(frame);
        // The GATT is null because no link exists, so the frame is handled from its bytes alone.
        peripheral.onCharacteristicChanged(null, c);
    }

    @Test
    public void unsolicitedFramesAreParsedByType() {
        // no request is waiting: a frame taken for an answer would be dropped
        BlePeripheral peripheral = new BlePeripheral(null, mListener);
        notify(peripheral, "8504400037");
        notify(peripheral, "8507080001");
        notify(peripheral, "8507100001");
        // Repeating the same attach frame adds no event. Attach changes are reported only when the
        // state changes, as the single "attached true" shows.
        notify(peripheral, "8507100001");
        notify(peripheral, "8507100000");
        notify(peripheral, "8507180001");
        notify(peripheral, "8502100001"); // fan error: only logged
        assertEquals(Arrays.asList("battery 55", "usb true", "attached true", "attached false", "key true"), mEvents);
        assertEquals(55, peripheral.getBatteryLevel());
        // The battery frame also sets the charging flag.
        assertTrue(peripheral.isCharging());
    }

    @Test
    public void thermistorVoltageIsConvertedToCelsius() {
        connect();
        mCooler.setThermistorMillivolts(989); // both bytes, the low one above 0x7f
        mPeripheral.readAdcThermal();
        mLooper.idle();
        mCooler.setThermistorMillivolts(127);
        mPeripheral.readAdcThermal();
        mLooper.idle();
        // The two voltages check the conversion at 0 and at 50 degrees.
        assertEquals(Arrays.asList("thermal 0", "thermal 50"), mEvents);
    }
}
