package com.mivarex.toolbox;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class BlePeripheral extends BluetoothGattCallback {
    private final static String TAG = BlePeripheral.class.getSimpleName();
    static final UUID CUSTOMER_SEGMENT_WRITE_NO_RESPONSE =
            UUID.fromString("0000c002-0000-1000-8000-00805f9b34fb");
    static final UUID CUSTOMER_SEGMENT_NOTIFY =
            UUID.fromString("0000c003-0000-1000-8000-00805f9b34fb");
    static final UUID BS_SERVICE_UUID =
            UUID.fromString("0000c001-0000-1000-8000-00805f9b34fb");
    static final UUID BS_NOTIFY_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final UUID NEW_OTA_SERVICE_UUID =
            UUID.fromString("0000d001-0000-1000-8000-00805f9b34fb");
    static final UUID READ_VERSION_CHARACTERISTIC_UUID =
            UUID.fromString("0000d002-0000-1000-8000-00805f9b34fb");
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mVersionCharacteristic;
    private Listener mListener;
    private String mFirmwareVersion = "";
    private boolean mConnected = false;
    private int mBatteryLevel = -1;
    private boolean mIsUsbInsert;
    private boolean mAttached = false; // 底座充电状态
    private boolean mFastColdKeyPressed;
    private Handler mHandler;
    private volatile boolean mIsServiceDiscovered = false;
    private FAN mCurrentFan = FAN.OFF;
    private SEMICONDUCTOR mCurrentSemi = SEMICONDUCTOR.OFF;
    private byte mSeqId = 0;
    private GattRequestManager mGattRequest = new GattRequestManager();

    private static final byte COMMAND_READ_USB = 0x00; /*发送给外设*/
    private static final byte COMMAND_USB_SET_ID = 0x07;
    private static final byte COMMAND_USB = 0x00; /*外设返回*/
    private static final byte COMMAND_USB_LENGTH = 0x05;

    private static final byte COMMAND_READ_BATTERY = 0x04;  /*发送给外设*/
    private static final byte COMMAND_RESERVED = 0x00;
    private static final byte COMMAND_BATTERY = 0x38; /*外设返回*/
    private static final byte COMMAND_BATTERY_LENGTH = 0x05;

    private static final byte COMMAND_FAN = 0x00; /*外设返回*/
    private static final byte COMMAND_FAN_LENGTH = 0x05;
    private static final byte COMMAND_SET_FAN = 0x02;  /*发送和接收*/

    private static final byte COMMAND_SET_USB_HEADSET = 0x07;  /*发送和接收*/
    private static final byte COMMAND_USB_HEADSET = 0x20;  /*发送和接收*/
    private static final byte COMMAND_USB_HEADSET_LENGTH = 0x05;  /*发送和接收*/

    private static final byte COMMAND_READ_ATTACH_STATE = 0x04;  /*发送给外设*/
    private static final byte COMMAND_ATTACHED = 0x10; /*外设返回*/
    private static final byte COMMAND_ATTACH_STATE_LENGTH = 0x05;

    private static final byte COMMAND_READ_USB_STATE = 0x07;  /*发送给外设*/
    private static final byte COMMAND_READ_USB_STATE_LENGTH = 0x05;

    private static final byte COMMAND_DIR_SND = 0x00;  //发送给外设
    private static final byte COMMAND_DIR_RVD = (byte) 0x80;  //收到外设

    //adc
    private static final byte COMMAND_ADC = 0x00; /*外设返回*/
    private static final byte COMMAND_ADC_LENGTH = 0x05;
    private static final byte COMMAND_ADC_SET_ID = 0x06;
    //灯控
    private static final byte COMMAND_LED_SET_ID = 1;
    private static final byte COMMAND_LED_LENGTH = 42;
    //温控
    private static final byte COMMAND_SET_SEMICONDUCTOR = 0x05;  /*发送和接收*/
    private static final byte COMMAND_SEMICONDUCTOR = 0x00; /*外设返回*/
    private static final byte COMMAND_SEMICONDUCTOR_LENGTH = 0x05;

    //点灯方式 1.不同颜色灯常亮 2.呼吸灯
    public static final byte LED_MODE_TYPE_KEEP_ON = 0;
    public static final byte LED_MODE_TYPE_BREATH = 1;
    //点灯动画 不同颜色渐变
    public static final int LED_ANIM_TYPE_KEEP_ON = 0;
    public static final int LED_ANIM_TYPE_BREATH = 1;
    public static final int LED_ANIM_TYPE_RAINBOW = 2;
    public static final byte LED_DISPLAY_IN_ORDER_CE1 = 0x01;  //灯1在顺序展示中启用
    public static final byte LED_DISPLAY_IN_ORDER_CE2 = 0x02;  //灯2在顺序展示中启用
    public static final byte LED_DISPLAY_IN_ORDER_CE3 = 0x04;  //灯3在顺序展示中启用
    public static final byte LED_DISPLAY_IN_ORDER_CE4 = 0x08;  //灯4在顺序展示中启用
    public static final byte LED_DISPLAY_PATTERN_SW = 0x40;  //软件
    public static final byte LED_DISPLAY_PATTERN_CTR = (byte) 0x80;  //控制
    //延迟时间
    public static final int LED_DELAY_TIME = 0;
    //slot时间
    public static final int LED_SLOT_TIME = 0x10;
    //点灯表达时间
    //上升时间
    public static final int LED_RISE_TIME_PATTERN_FAST = 0x03;
    public static final int LED_RISE_TIME_PATTERN_MIDDLE = 0x07;
    public static final int LED_RISE_TIME_PATTERN_LOW = 0x0b;
    //保持亮时间
    public static final int LED_ON_TIME_PATTERN_FAST = 0x02;
    public static final int LED_ON_TIME_PATTERN_MIDDLE = 0x04;
    public static final int LED_ON_TIME_PATTERN_LOW = 0x06;
    //下降时间
    public static final int LED_FALL_TIME_PATTERN_FAST = 0x03;
    public static final int LED_FALL_TIME_PATTERN_MIDDLE = 0x07;
    public static final int LED_FALL_TIME_PATTERN_LOW = 0x0b;
    //保持灭时间
    public static final int LED_OFF_TIME_PATTERN_FAST = 0x03;
    public static final int LED_OFF_TIME_PATTERN_MIDDLE = 0x07;
    public static final int LED_OFF_TIME_PATTERN_LOW = 0x0b;
    //点灯亮度
    public static final int LED_LUMINANCE_LEVEL1 = 0;
    public static final int LED_LUMINANCE_LEVEL2 = 1;
    public static final int LED_LUMINANCE_LEVEL3 = 2;
    public static final int LED_LUMINANCE_LEVEL4 = 3;


    public BlePeripheral(BluetoothDevice device, Listener listener) {
        mDevice = device;
        mListener = listener;
    }

    public String getAddress() {
        return mDevice != null ? mDevice.getAddress() : null;
    }

    public void connect(Context context, Handler handler) {
        mGatt = mDevice.connectGatt(context, true, this, BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, handler);
        mHandler = handler;
    }

    public void readAttachStateFromBle() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "readAttachStateFromBle");
            byte[] dataSend = {
                COMMAND_ATTACH_STATE_LENGTH, COMMAND_READ_ATTACH_STATE, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, COMMAND_ATTACHED
            };
            send(dataSend);

        }, data -> {
            if (data == null || data.length != COMMAND_ATTACH_STATE_LENGTH) {
                mAttached = false;
            } else {
                mAttached = data[4] == 1;
            }
            if (mListener != null) {
                mListener.onAttachStateChanged(BlePeripheral.this, mAttached);
            }

            Log.i(TAG, "readAttachStateFromBle end " + " mAttached:" + mAttached);
        }, "readAttachStateFromBle");
    }

    public void readUsbStateFromBle() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "readUsbStateFromBle");
            byte[] dataSend = {
                COMMAND_USB_LENGTH, COMMAND_READ_USB, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, COMMAND_USB
            };
            send(dataSend);

        }, data -> {
            if (data == null || data.length != COMMAND_USB_LENGTH) {
                mIsUsbInsert = false;
            } else {
                mIsUsbInsert = data[4] == 1;
            }
            if (mListener != null) {
                mListener.isUsbInsert(mIsUsbInsert);
            }
            Log.i(TAG, "readUsbStateFromBle end " + " mIsUsbInsert:" + mIsUsbInsert);
        }, "readUsbStateFromBle");
    }

    public void readBatteryFromBle() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "readBatteryFromBle");
            byte[] dataSend = {
                COMMAND_BATTERY_LENGTH, COMMAND_READ_BATTERY, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, COMMAND_BATTERY
            };
            send(dataSend);

        }, data -> {
            if (data != null && data.length == COMMAND_BATTERY_LENGTH) {
                mBatteryLevel = data[4];
            }
            if (mBatteryLevel > 100) {
                mBatteryLevel = 100;
            }
            if (mListener != null) {
                mListener.onBatteryLevelChanged(BlePeripheral.this, mBatteryLevel);
            }
            Log.i(TAG, "readBatteryFromBle end " + " mBatteryLevel:" + mBatteryLevel);
        }, "readBatteryFromBle");
    }

    private boolean sendFanCommand(FAN fan) {
        byte[] data = {
                COMMAND_FAN_LENGTH,
                COMMAND_SET_FAN,
                (byte) (COMMAND_DIR_SND | nextSeqId()),
                COMMAND_RESERVED,
                fan.value
        };
        return send(data);
    }

    private boolean enableFan(boolean enable) {
        byte[] data = {
                COMMAND_FAN_LENGTH,
                COMMAND_SET_FAN,
                (byte) (COMMAND_DIR_SND | nextSeqId()),
                COMMAND_RESERVED,
                (byte) (enable ? 1 : FAN.OFF.value)
        };
        return send(data);
    }

    private void requestEnableFan(boolean enable) {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> enableFan(enable), null, "enable fan");
    }

    public void setFanLevel(FAN fan) {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "set fan level:" + fan);
            sendFanCommand(fan);
            mCurrentFan = fan;
        }, data -> {
            Log.i(TAG, "set fan level end");
        }, "set fan level");
    }

    private boolean sendSemiconductorCommand(SEMICONDUCTOR semi) {
        byte[] data = {
                COMMAND_SEMICONDUCTOR_LENGTH,
                COMMAND_SET_SEMICONDUCTOR,
                (byte) (COMMAND_DIR_SND | nextSeqId()),
                COMMAND_RESERVED,
                semi.value
        };
        return send(data);
    }


    public void setUsbHeadsetState(boolean enable) {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "setUsbHeadsetState start");
            byte[] data = {
                COMMAND_USB_HEADSET_LENGTH, COMMAND_SET_USB_HEADSET, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, (byte) (enable ? 1 : 0)
            };

            send(data);
        }, data -> {
            Log.i(TAG, "setUsbHeadsetState end");
        }, "setUsbHeadsetState");
    }

    public void setSemiconductorCooler(SEMICONDUCTOR level) {
        mHandler.removeCallbacks(setSemiconductorRunnable);
        mCurrentSemi = level;
        if (level == SEMICONDUCTOR.OFF) {
            setSemiconductorCoolerImmediately(mCurrentSemi);
        } else {
            mHandler.postDelayed(setSemiconductorRunnable, 5000);
        }
    }

    private Runnable setSemiconductorRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                Log.w(TAG, "the devices is disconnected");
                return;
            }
            mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
                Log.i(TAG, "set semi level:" + mCurrentSemi);
                sendSemiconductorCommand(mCurrentSemi);
            }, data -> {
                Log.i(TAG, "set semi level end");
            }, "setSemiconductorCooler");
        }
    };

    public void setSemiconductorCoolerImmediately(SEMICONDUCTOR level) {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            Log.i(TAG, "set semi level:" + level);
            sendSemiconductorCommand(level);
            mCurrentSemi = level;
        }, data -> {
            Log.i(TAG, "set semi level end");
        }, "setSemiconductorCooler");
    }

    public void fastKeyFun() {
        setFanLevel(Constants.COOLER_FAN_LEVEL_HIGH);
        setSemiconductorCooler(Constants.SEMI_LEVEL_HIGH);
    }


    public void shutdownForCall() {
        setFanLevel(Constants.COOLER_FAN_LEVEL_OFF);
        setSemiconductorCooler(Constants.SEMI_LEVEL_OFF);
    }

    public void readUsbState() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            byte[] dataSend = {COMMAND_READ_USB_STATE_LENGTH, COMMAND_READ_USB_STATE, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, COMMAND_READ_USB_STATE};
            send(dataSend);

        }, data -> {
            if (data == null || data.length != COMMAND_READ_USB_STATE_LENGTH) {
                return;
            }
            final byte[] expectSuccessData = {
                    (byte) (COMMAND_DIR_RVD | COMMAND_READ_USB_STATE_LENGTH),
                    COMMAND_READ_USB_STATE,
                    COMMAND_RESERVED,
                    COMMAND_RESERVED,
                    1
            };
            if (data[0] == expectSuccessData[0]
                    && data[1] == expectSuccessData[1]
                    && data[2] == expectSuccessData[2]
                    && data[3] == expectSuccessData[3]
                    && data[4] == expectSuccessData[4]) {
                if (mListener != null) {
                    mListener.isUsbInsert(true);
                }
            } else {
                if (mListener != null) {
                    mListener.isUsbInsert(false);
                }
            }
        }, "readUsbState");
    }

    public void readAdcThermal() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            byte[] dataSend = {COMMAND_ADC_LENGTH, COMMAND_ADC_SET_ID, (byte) (COMMAND_DIR_SND | nextSeqId()), COMMAND_RESERVED, COMMAND_ADC};
            send(dataSend);

        }, data -> {
            if (data == null || data.length < 25) {
                return;
            }
            StringBuilder sb = new StringBuilder(data.length);
            for (byte aData : data) {
                sb.append(String.format("%02x", aData));
            }
            String dataHex = sb.toString();
            Log.i(TAG, "onResponse  data:" + dataHex);
            if (data[0] == (byte) 0x99
                    && data[1] == COMMAND_ADC_SET_ID
                    && data[4] == 1) {
                Log.d(TAG, "onResponse  data[18]:" + Byte.toUnsignedInt(data[18]) + " data[17]:" + Byte.toUnsignedInt(data[17]));
                double R2 = ((Byte.toUnsignedInt(data[18]) << 8 & 0xff00) + (Byte.toUnsignedInt(data[17]) << 0)) / 1000.0;
                Log.d(TAG, R2 + "");
                double R1 = (750 * R2) / (3 - R2) / 100;
                double T1 = 1 / (1 / (25 + 273.15) + (1 / 4250D) * (Math.log(R1))) - 273.15;
                Log.d(TAG, "onResponse  T1:" + T1);

                if (mListener != null) {
                    mListener.onAdcThermalNotify((float) T1);
                }
            }
        }, "readAdcThermal");
    }


    public void shutdownLed() {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            byte[] dataSend = new byte[COMMAND_LED_LENGTH];
            dataSend[0] = COMMAND_LED_LENGTH;
            dataSend[1] = COMMAND_LED_SET_ID;
            dataSend[2] = (byte) (COMMAND_DIR_SND | nextSeqId());
            dataSend[3] = 0;
            dataSend[4] = 0;
            Log.i(TAG, "shutdownLed");
            send(dataSend);
        }, data -> {
            Log.i(TAG, "shutdownLed  end");
        }, "shutdownLed");
    }

    // Builds the 42-byte LED command; ledLuminance selects the on/off timing pattern.
    public void setLedParam(boolean sleepOnConnected, int ledAnimType, int ledType, int ledColor, int ledLuminance) {
        mGattRequest.request(CUSTOMER_SEGMENT_NOTIFY, () -> {
            int ledTime;
            if (ledLuminance == BlePeripheral.LED_LUMINANCE_LEVEL1) {
                ledTime = BlePeripheral.LED_ON_TIME_PATTERN_FAST;
            } else if (ledLuminance == BlePeripheral.LED_LUMINANCE_LEVEL2) {
                ledTime = BlePeripheral.LED_ON_TIME_PATTERN_MIDDLE;
            } else {
                ledTime = BlePeripheral.LED_ON_TIME_PATTERN_LOW;
            }
            byte[] dataSend = new byte[COMMAND_LED_LENGTH];
            dataSend[0] = COMMAND_LED_LENGTH;
            dataSend[1] = COMMAND_LED_SET_ID;
            dataSend[2] = 0x00;
            dataSend[3] = 0x00;
            dataSend[4] = !sleepOnConnected ? (byte) 0 : (byte) (BlePeripheral.LED_DISPLAY_IN_ORDER_CE1 |
                            BlePeripheral.LED_DISPLAY_IN_ORDER_CE2);
            dataSend[5] = 0;
            dataSend[6] = ledAnimType == BlePeripheral.LED_ANIM_TYPE_KEEP_ON ? 0 : (byte) 1;
            dataSend[7] = ledAnimType == BlePeripheral.LED_ANIM_TYPE_KEEP_ON ? 0 : (byte) 1;
            dataSend[8] = ledAnimType == BlePeripheral.LED_ANIM_TYPE_KEEP_ON ? 0 : (byte) 1;
            dataSend[9] = 0x08;
            if (ledType == 0 || ledAnimType == BlePeripheral.LED_ANIM_TYPE_KEEP_ON) {
                //点灯1
                dataSend[10] = (byte) ((ledColor & 0xff0000) >> 16);
                dataSend[11] = (byte) ((ledColor & 0xff00) >> 8);
                dataSend[12] = (byte) (ledColor & 0xff);
                dataSend[13] = 0x00;
                dataSend[14] = 0x00;
                dataSend[15] = 0x00;
                //点灯2
                dataSend[16] = 0x00;
                dataSend[17] = 0x00;
                dataSend[18] = 0x00;
                dataSend[19] = 0x00;
                dataSend[20] = 0x00;
                dataSend[21] = 0x00;
            } else {
                //点灯1
                dataSend[10] = (byte) 0xff;
                dataSend[11] = 0x00;
                dataSend[12] = 0x00;
                dataSend[13] = 0x00;
                //点灯2
                dataSend[14] = (byte) 0xff;
                dataSend[15] = 0x00;
                dataSend[16] = 0x00;
                dataSend[17] = 0x00;
                //点灯3
                dataSend[18] = (byte) 0xff;
                dataSend[19] = 0x00;
                dataSend[20] = 0x00;
                dataSend[21] = 0x00;
            }
            //灯的序号3
            dataSend[22] = (byte) 0xff;
            //灯的序号4
            dataSend[23] = (byte) 0xff;
            //后续颜色使用上个颜色
            dataSend[24] = (byte) 0xff;
            //点灯1时间
            dataSend[25] = (byte) (ledTime | ledTime << 4);
            dataSend[26] = (byte) (ledTime | ledTime << 4);
            dataSend[27] = BlePeripheral.LED_SLOT_TIME;

            if (ledType == 0) {
                dataSend[28] = 0x00;
            } else {
                dataSend[28] = (byte) (BlePeripheral.LED_DISPLAY_PATTERN_CTR
                        | BlePeripheral.LED_DISPLAY_PATTERN_SW
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE1
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE2);
            }
            dataSend[29] = 0x00;
            //点灯2时间
            dataSend[30] = (byte) (ledTime | ledTime << 4);
            dataSend[31] = (byte) (ledTime | ledTime << 4);
            dataSend[32] = BlePeripheral.LED_SLOT_TIME;
            if (ledType == 0) {
                dataSend[33] = 0x00;
            } else {
                dataSend[33] = (byte) (BlePeripheral.LED_DISPLAY_PATTERN_CTR
                        | BlePeripheral.LED_DISPLAY_PATTERN_SW
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE1
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE3);
            }
            dataSend[34] = 0x00;
            dataSend[35] = (byte) (ledTime | ledTime << 4);
            dataSend[36] = (byte) (ledTime | ledTime << 4);
            dataSend[37] = BlePeripheral.LED_SLOT_TIME;
            if (ledType == 0) {
                dataSend[38] = 0x00;
            } else {
                dataSend[38] = (byte) (BlePeripheral.LED_DISPLAY_PATTERN_CTR
                        | BlePeripheral.LED_DISPLAY_PATTERN_SW
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE2
                        | BlePeripheral.LED_DISPLAY_IN_ORDER_CE3);
            }
            dataSend[39] = 0x00;
            dataSend[40] = 0x07;
            dataSend[41] = 0x07;
            Log.i(TAG, "setLedParam");
            send(dataSend);
        }, data -> {
            Log.i(TAG, "setLedParam  end");
        }, "setLedParam");
    }

    private boolean send(byte[] data) {
        log(data, "send " + mWriteCharacteristic.getUuid() + ":");
        boolean sent = mWriteCharacteristic.setValue(data)
                && mGatt.writeCharacteristic(mWriteCharacteristic);
        if (!sent) {
            mGattRequest.onResponse(CUSTOMER_SEGMENT_NOTIFY, null);
        }
        return sent;
    }

    private void readFirmwareVersion() {
        Runnable r = () -> {
            if (mVersionCharacteristic == null) return;
            Log.i(TAG, "readFirmwareVersion");
            if (!mGatt.readCharacteristic(mVersionCharacteristic)) {
                mGattRequest.onResponse(READ_VERSION_CHARACTERISTIC_UUID, new byte[0]);
            }
        };
        mGattRequest.request(READ_VERSION_CHARACTERISTIC_UUID, r, data -> {
            if (mListener != null) {
                String version = new String(data);
                version = version.replace('\u0000', ' ').trim();
                mFirmwareVersion = version;
                Log.d(TAG, "readFirmwareVersion  end  mFirmwareVersion: " + mFirmwareVersion);
                mConnected = true;
                mListener.onConnected(this, true);
            }
        }, "readFirmwareVersion");
    }

    private void enableBsNotification() {
        Runnable r = () -> {

            BluetoothGattDescriptor d = mNotifyCharacteristic
                    .getDescriptor(BS_NOTIFY_UUID);
            boolean success = d.setValue(
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && mGatt.writeDescriptor(d);
            Log.d(TAG, "enableBsNotification " + success);
            if (!success) {
                mGattRequest.onResponse(BS_NOTIFY_UUID, null);
            }
        };
        mGattRequest.request(BS_NOTIFY_UUID, r, null, "enableBsNotification");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged " + characteristic.getUuid());
        byte[] data = characteristic.getValue();
        log(data, "onCharacteristicChanged data:");
        if (data.length == COMMAND_BATTERY_LENGTH
                && data[0] == (byte) (COMMAND_DIR_RVD | COMMAND_BATTERY_LENGTH)
                && data[1] == COMMAND_READ_BATTERY
                && data[2] == 0x40
                && data[3] == COMMAND_RESERVED) {
            mBatteryLevel = data[4];
            Log.d(TAG, "battery level: " + mBatteryLevel);
            mListener.onBatteryLevelChanged(this, mBatteryLevel);
        } else if (data.length == COMMAND_USB_LENGTH
                && data[0] == (byte) (COMMAND_DIR_RVD | COMMAND_USB_LENGTH)
                && data[1] == COMMAND_USB_SET_ID
                && data[2] == 0x08
                && data[3] == COMMAND_RESERVED) {
            mIsUsbInsert = data[4] != 0;
            Log.d(TAG, "mIsUsbInsert: " + mIsUsbInsert);
            mListener.isUsbInsert(mIsUsbInsert);
        } else if (data.length == COMMAND_ATTACH_STATE_LENGTH
                && data[0] == (byte) (COMMAND_DIR_RVD | COMMAND_ATTACH_STATE_LENGTH)
                && data[1] == COMMAND_USB_SET_ID
                && data[2] == COMMAND_ATTACHED
                && data[3] == COMMAND_RESERVED) {
            boolean isAttached = data[4] != 0;
            Log.d(TAG, "isAttached: " + isAttached + ", mAttached:" + mAttached);
            if (mAttached != isAttached) {
                mAttached = isAttached;
                mListener.onAttachStateChanged(this, mAttached);
            }
        } else if (data.length == COMMAND_USB_HEADSET_LENGTH
                && data[0] == (byte) (COMMAND_DIR_RVD | COMMAND_USB_HEADSET_LENGTH)
                && data[1] == COMMAND_USB_SET_ID
                && data[2] == 0x18
                && data[3] == COMMAND_RESERVED) {
            mFastColdKeyPressed = data[4] != 0;
            if (mListener != null) {
                mListener.onFastColdKeyPressed(mFastColdKeyPressed);
            }
        } else if (data.length == COMMAND_FAN_LENGTH
                && data[0] == (byte) (COMMAND_DIR_RVD | COMMAND_FAN_LENGTH)
                && data[1] == COMMAND_SET_FAN
                && data[2] == 0x10
                && data[3] == COMMAND_RESERVED) {
            Log.e(TAG, "fan occurs error");
        } else {
            mGattRequest.onResponse(characteristic.getUuid(), data);
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.d(TAG, "onConnectionStateChange " + this + " status: " + status + " state:" + newState);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                mListener.onConnecting(this);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected();

            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            onDisconnected();

        }
    }

    private void onDisconnected() {
        mListener.onDisconnected(this);
        mConnected = false;
        mHandler.removeCallbacks(setSemiconductorRunnable);
        mBatteryLevel = 0;
        mFirmwareVersion = "";
        mAttached = false;
        mGattRequest.queue.clear();
        mCurrentFan = FAN.OFF;
        mCurrentSemi = SEMICONDUCTOR.OFF;
        mIsServiceDiscovered = false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered " + status + ", mIsServiceDiscovered:" + mIsServiceDiscovered);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (mIsServiceDiscovered) {
                Log.i(TAG, "onServicesDiscovered  returned for service discover has been done");
                return;
            }
            mIsServiceDiscovered = true;
            BluetoothGattService bsService = gatt
                    .getService(BS_SERVICE_UUID);
            if (bsService != null) {
                BluetoothGattCharacteristic writeCharacteristic = bsService
                        .getCharacteristic(CUSTOMER_SEGMENT_WRITE_NO_RESPONSE);
                BluetoothGattCharacteristic notifyCharacteristic = bsService
                        .getCharacteristic(CUSTOMER_SEGMENT_NOTIFY);

                if (notifyCharacteristic != null
                        && writeCharacteristic != null) {
                    mWriteCharacteristic = writeCharacteristic;
                    mNotifyCharacteristic = notifyCharacteristic;
                    gatt.setCharacteristicNotification(mNotifyCharacteristic, true);
                    List<BluetoothGattDescriptor> descriptors = mNotifyCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        Log.d(TAG, "BluetoothGattDescriptor " + descriptor.getUuid());
                    }
                    enableBsNotification();
                }


            }
            BluetoothGattService otaService = gatt
                    .getService(NEW_OTA_SERVICE_UUID);
            Log.d(TAG, "otaService: " + otaService);
            if (otaService != null) {
                mVersionCharacteristic = otaService.getCharacteristic(READ_VERSION_CHARACTERISTIC_UUID);
                readFirmwareVersion();
            }
        }
    }

    private static void log(byte[] data, String tag) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte aData : data) {
            sb.append(String.format("%02x", aData));
        }
        Log.d(TAG, tag + sb.toString());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead " + characteristic.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            byte[] data = characteristic.getValue();
            log(data, "onCharacteristicRead data:");
            mGattRequest.onResponse(characteristic.getUuid(), data);
        } else {
            mGattRequest.onResponse(characteristic.getUuid(), new byte[0]);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite status:" + status + ", " + descriptor.getUuid());
        mGattRequest.onResponse(descriptor.getUuid(), null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite " + status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mGattRequest.onResponse(CUSTOMER_SEGMENT_NOTIFY, null);
        }
    }

    public void close() {
        if (mGatt == null) return;
        mGatt.close();
        mGatt = null;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public boolean isCharging() {
        return mIsUsbInsert;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    boolean isAttached() {
        return mAttached;
    }

    public FAN getCurrentFan() {
        return mCurrentFan;
    }

    public SEMICONDUCTOR getCurrentSemi() {
        return mCurrentSemi;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        StringBuffer sb = new StringBuffer(1024);

        sb.append("\n ********* Cooler START******* \n")
                .append(toString())
                .append("\n ********* Cooler END******* \n");
        writer.println(sb);
    }

    @Override
    public String toString() {
        return "BlePeripheral\n{\n" +
                "mDevice=" + mDevice +
                ", \nmGatt=" + mGatt +
                ", \nmNotifyCharacteristic=" + mNotifyCharacteristic +
                ", \nmWriteCharacteristic=" + mWriteCharacteristic +
                ", \nmVersionCharacteristic=" + mVersionCharacteristic +
                ", \nmListener=" + mListener +
                ", \nmFirmwareVersion='" + mFirmwareVersion + '\'' +
                ", \nmConnected=" + mConnected +
                ", \nmBatteryLevel=" + mBatteryLevel +
                ", \nmIsUsbInsert=" + mIsUsbInsert +
                ", \nmAttached=" + mAttached +
                ", \nmFastColdKeyPressed=" + mFastColdKeyPressed +
                ", \nmHandler=" + mHandler + ""
                + mSeqId +
                ", \nmGattRequest=" + mGattRequest +
                ", \nqueue.size=" + mGattRequest.queue.size() +
                ", \nmCurrentSemi=" + mCurrentSemi.value + "" + mCurrentFan.value +
                "\n}";
    }

    enum FAN {
        OFF((byte) 0),
        GEAR1((byte) 1),
        GEAR2((byte) 2),
        GEAR3((byte) 3),
        GEAR4((byte) 4),
        GEAR5((byte) 5),
        GEAR6((byte) 6),
        ;

        byte value;

        FAN(byte value) {
            this.value = value;
        }
    }

    enum SEMICONDUCTOR {
        OFF((byte) 0),
        GEAR1((byte) 1),
        GEAR2((byte) 2),
        GEAR3((byte) 3),
        GEAR4((byte) 4),
        GEAR5((byte) 5),
        GEAR6((byte) 6),
        GEAR7((byte) 7),
        GEAR8((byte) 8),
        GEAR9((byte) 9),
        ;

        byte value;

        SEMICONDUCTOR(byte value) {
            this.value = value;
        }
    }

    interface Listener {
        void onConnected(BlePeripheral device, boolean firstTime);

        void onConnecting(BlePeripheral device);

        void onDisconnected(BlePeripheral device);

        void onBatteryLevelChanged(BlePeripheral device, int batteryLevel);

        void onAttachStateChanged(BlePeripheral device, boolean state);

        void onFastColdKeyPressed(boolean clicked);

        void isUsbInsert(boolean isUsbInsert);

        void onAdcThermalNotify(float thermal);
    }

    interface GattResponseListener {
        void onResponse(byte[] data);
    }

    class GattRequest {
        UUID uuid;
        Runnable request;
        GattResponseListener response;
        String description;

        GattRequest(UUID uuid, Runnable request, GattResponseListener response, String description) {
            this.uuid = uuid;
            this.request = request;
            this.response = response;
            this.description = description;
        }
    }

    class GattRequestManager {
        Queue<GattRequest> queue =
                new ArrayBlockingQueue<>(30);

        synchronized void request(UUID uuid, Runnable request, GattResponseListener response, String description) {
            queue.add(new GattRequest(uuid, request, response, description));
            if (queue.size() == 1) {
                trigger();
            }
        }

        synchronized void onResponse(UUID uuid, byte[] data) {
            GattRequest head = queue.peek();
            if (head == null) {
                Log.w(TAG, "uuid:" + uuid + " head is null");
                return;
            }
            if (!head.uuid.equals(uuid)) {
                Log.w(TAG, "uuid:" + uuid + " not match " + head.uuid);
                return;
            }
            if (head.response != null) {
                head.response.onResponse(data);
            }
            queue.remove();
            trigger();
        }

        synchronized void trigger() {
            GattRequest next = queue.peek();
            if (next != null) {
                next.request.run();
            }
        }
    }

    private byte nextSeqId() {
        return 0;
    }
}
