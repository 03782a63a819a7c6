/*
 * Runs the link to a single Bluetooth LE cooler accessory as an Android service: it reconnects to
 * the saved device address, polls skin and battery temperatures every 8 seconds, and drives the
 * accessory's fan, semiconductor cooler and LED from either a temperature-based auto mode or saved
 * manual gears. The one BlePeripheral instance in mCooler is shared by every path and is rebuilt
 * whenever a connection is (re)started, always after readSettings has loaded the mode, gears and
 * LED parameters it will apply. Bluetooth, broadcast and audio events are funnelled as messages
 * into CoolerHandler on the main looper. Two flags, mIsInFastKeyProcess and mIsInCall, hold back
 * gear changes until fastKeyEnd or restoreFromCallEnd reapplies the settings. Results flow out to
 * at most one bound CoolerServiceDataListener, a foreground notification, and on/off signals
 * through TriggerPeek.
 */
package com.mivarex.toolbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HardwarePropertiesManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.mivarex.toolbox.BlePeripheral.FAN;
import com.mivarex.toolbox.BlePeripheral.SEMICONDUCTOR;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;
import com.mivarex.toolbox.reflectUtils.MethodUtils;
import com.mivarex.toolbox.settings.Constant;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owner must call onCreate before anything else, since it registers receivers and starts the
 * temperature poll. Each public control method then acts only on whatever mCooler exists at that
 * moment.
 */
public class CoolerService extends Service {
    static final String TAG = "CoolerService";

    public static final String EXTRA_DEVICE =
            "extra_device";
    public static final String EXTRA_DEVICE_ADDRESS =
            "extra_device_address";
    public static final String EXTRA_NEW_FIRMWARE_VERSION =
            "extra_new_firmware_version";
    public static final String EXTRA_NEW_FIRMWARE_URL =
            "extra_new_firmware_url";
    /**
     * This is the only start action onStartCommand acts on; any other action just returns the
     * redelivery flag.
     */
    public static final String ACTION_CONNECT =
            "action_connect";
    public static final String ACTION_COOLER_CONNECTED =
            "action_cooler_connected";
    public static final String ACTION_COOLER_DISCONNECTED =
            "action_cooler_disconnected";
    public static final String ACTION_COOLER_NEW_FIRMWARE_FOUND =
            "action_cooler_new_firmware_found";
    /**
     * This broadcast action is received by CoolerServiceReceiver and turned into MSG_UNBOND_BLE,
     * which drops the peripheral and the saved device info.
     */
    public static final String UNBOND_DEVICE =
            "CoolerService.UNBOND_DEVICE";


    /**
     * The preferences file holds the cooling mode as an int and the fan and semiconductor gears as
     * enum names, so readSettings can rebuild them with valueOf.
     */
    private static final String SP_NAME =
            "cooler";
    private static final String SP_COOLING_MODE =
            "cooling_mode";     // auto,low,middle,high
    private static final String SP_COOLING_FAN =
            "cooling_fan_level";
    private static final String SP_COOLING_SEMI =
            "cooling_semi_level";

    /**
     * These two actions are handled by LedParamReceiver: one pushes new LED parameters to the
     * accessory and the other switches the LED off.
     */
    public static final String UPDATE_LED_PARAM_ACTION =
            "CoolerService.UPDATE_LED_PARAM";
    public static final String SHUTDOWN_LED_ACTION =
            "CoolerService.SHUTDOWN_LED";
    /**
     * These message codes are dispatched by CoolerHandler.handleMessage, where the handling runs
     * one at a time on the main looper.
     */
    static final int MSG_FAST_KEY_START = 1;
    static final int MSG_FAST_KEY_END = 2;
    static final int MSG_BLUETOOTH_STATE = 3;
    public static final int MSG_SHUTDOWN_FOR_CALL = 4;
    public static final int MSG_RESTORE_FOR_CALL = 5;
    public static final int MSG_USB_HEADSET = 6;
    public static final int MSG_UNBOND_BLE = 7;

    private CoolerHandler mHandler = new CoolerHandler(this);
    /**
     * This flag is set directly from the audio callback, so onConnected can tell a freshly
     * connected accessory about a headset that was already plugged in.
     */
    private boolean mIsUsbHeadsetOn = false;
    /**
     * While this is true, refreshAutoModeIfNeeded, setFanLevel, setSemiconductorCoolerGear and the
     * fast key leave the accessory's gears alone.
     */
    private boolean mIsInCall = false;
    private Vibrator mVibrator = null;
    /**
     * The three temperatures stay at -1 until the first poll or ADC notification, and that
     * sentinel is passed to the listener unchanged.
     */
    private float mCPUTemperature = -1.0f;
    private float mBatteryTemperature = -1.0f;
    private float mCoolerDeviceTemperature = -1.0f;
    /**
     * This holds the last on/off value sent through triggerToSmartPolicy; in this class only dump
     * reads it.
     */
    private boolean mTriggerSmartPolicy = false;
    /**
     * These are one-shot latches that keep each low-battery toast from repeating on every battery
     * report until the level recovers.
     */
    private boolean showLowBatteryWarning = true;
    private boolean showSecondLowBatteryWarning = true;

    /**
     * This is true from fastKeyFun until MSG_FAST_KEY_END runs fastKeyEnd; during that time auto
     * refresh and manual gear writes are held back.
     */
    private boolean mIsInFastKeyProcess = false;
    /**
     * The mode and manual gears are loaded by readSettings and saved by the setters; mFanGear and
     * mSemiGear are applied only outside auto mode.
     */
    private int mCoolingMode = Constants.COOLER_MODE_AUTO;
    private FAN mFanGear = FAN.OFF;
    private SEMICONDUCTOR mSemiGear = SEMICONDUCTOR.OFF;

    private LedParamReceiver mLedParamReceiver;
    private CoolerServiceReceiver mCoolerServiceReceiver;
    private ToolboxPhoneStateListener customPhoneStateListener;
    private CoolerSoundPool mCoolerSoundPool;

    /**
     * LED lighting parameters;
     */
    private LedParam mLedParam = new LedParam();
    /**
     * The binder hands in-process clients the service instance through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Only one listener is kept; setting a new one replaces the old one, and null stops the
     * callbacks.
     */
    private CoolerServiceDataListener mCoolerServiceDataListener;
    /**
     * This is null until a saved device is found, and it is closed and replaced on each
     * Bluetooth-on, reset or connect; every caller checks it for null first.
     */
    BlePeripheral mCooler;
    /**
     * The receiver does no work itself; it forwards each action to mHandler so the handling is
     * serialized with the other messages.
     */
    private class CoolerServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UNBOND_DEVICE.equals(action)){
                mHandler.obtainMessage(MSG_UNBOND_BLE).sendToTarget();
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the state extra is missing, ERROR is used. The int is boxed into msg.obj and
                // cast back in handleMessage.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                mHandler.obtainMessage(MSG_BLUETOOTH_STATE,state).sendToTarget();
            }
        }
    }

    /**
     * Bluetooth off only clears the smart-policy signal. Bluetooth on closes any stale peripheral
     * and reconnects to the saved address, re-reading the settings first.
     */
    private void processBluetoothState(int state) {
        Log.d(TAG,"processBluetoothState state:"+state);
        if(state == BluetoothAdapter.STATE_OFF){
            triggerToSmartPolicy(false);
        }else if (state == BluetoothAdapter.STATE_ON){
            // The old GATT object has to be closed before a new one is built, or two BlePeripheral
            // instances would talk to the same device.
            if (mCooler != null) {
                mCooler.close();
                mCooler = null;
            }
            final BluetoothDevice device = getDevice();
            if (device != null) {
                Log.d(TAG,"processBluetoothState start new device: " + device);
                readSettings();
                mCooler = new BlePeripheral(device, mCoolerListener);
                mCooler.connect(getApplicationContext(), mHandler);
            }
        }
    }

    /**
     * Builds {"onoff":"1"} or {"onoff":"0"}, records the value for dump, and passes the JSON text
     * tagged with this app's ID to TriggerPeek.trigger.
     */
    private void triggerToSmartPolicy(boolean onoff){
        JSONObject object = new JSONObject();
        try {
            object.put("onoff", onoff?"1":"0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTriggerSmartPolicy  = onoff;
        Log.i(TAG,"triggerToSmartPolicy value:"+object+", mTriggerSmartPolicy:"+ mTriggerSmartPolicy);
        TriggerPeek.trigger(BuildConfig.APPLICATION_ID,object.toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This binder works only for clients in the same process, because getService returns the live
     * object.
     */
    public class LocalBinder extends Binder {
        public CoolerService getService() {
            return CoolerService.this;
        }
    }

    /**
     * Receivers and the poll loop start before any peripheral exists, so phone temperatures are
     * reported even with no accessory connected.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        registerLedParamReceiver();
        registerCoolerServiceReceiver();

        mHandler.post(mUpdateTemperature);
        registerUsbHeadsetListener();
        registerPhoneStateListener();
        mCoolerSoundPool =  new CoolerSoundPool(this);
        ExlightApi.registerExlightEventListener();
    }

    /**
     * The phone-state listener is given mHandler rather than the service, so call events arrive as
     * handler messages.
     */
    private void registerPhoneStateListener(){
        Log.d(TAG,"registerPhoneStateListener");
        customPhoneStateListener = new ToolboxPhoneStateListener(mHandler);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null){
            tm.listen(customPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneStateListener(){
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null){
            tm.listen(customPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * The callback is registered with a null handler and its fields are torn down in onDestroy
     * through unregisterUsbHeadsetListener.
     */
    private void registerUsbHeadsetListener(){
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    private void unregisterUsbHeadsetListener(){
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.unregisterAudioDeviceCallback(mAudioDeviceCallback);
    }

    /**
     * Only USB headsets count. Each matching device in the array posts its own MSG_USB_HEADSET,
     * which is forwarded to a connected accessory.
     */
    private AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            Log.i(TAG,"onAudioDevicesAdded:" + addedDevices.length);
            for(AudioDeviceInfo device:addedDevices){
                if(device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET){
                    Log.i(TAG,"device TYPE_USB_HEADSET added:");
                    // The flag is updated at once, and the message reaches the accessory only if
                    // it is connected when the message is handled.
                    mIsUsbHeadsetOn = true;
                    mHandler.obtainMessage(MSG_USB_HEADSET,true).sendToTarget();
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            Log.i(TAG,"onAudioDevicesRemoved:" + removedDevices.length);
            for(AudioDeviceInfo device:removedDevices){
                if(device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET){
                    Log.i(TAG,"device TYPE_USB_HEADSET removed:");
                    mIsUsbHeadsetOn = false;
                    mHandler.obtainMessage(MSG_USB_HEADSET,false).sendToTarget();
                }
            }
        }
    };

    private void sendUsbHeadsetOn(boolean ison){

    }

    /**
     * This is the periodic poll. It removes its own pending copy first, so posting it again from
     * onConnected or VCRTimeout never leaves two loops running.
     */
    Runnable mUpdateTemperature = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mUpdateTemperature);
            HardwarePropertiesManager hwm = (HardwarePropertiesManager) getSystemService(Context.HARDWARE_PROPERTIES_SERVICE);
            float[] cpuTempArray = hwm.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_SKIN,HardwarePropertiesManager.TEMPERATURE_CURRENT);
            float[] batTempArray = hwm.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_BATTERY,HardwarePropertiesManager.TEMPERATURE_CURRENT);
            // The first skin-temperature value is stored as the CPU temperature, and it is the
            // value that auto mode reacts to.
            mCPUTemperature = cpuTempArray[0];
            mBatteryTemperature = batTempArray[0];
            // The ADC thermal read is only a request; its result arrives later through
            // onAdcThermalNotify.
            if(mCooler != null && isPeripheralConnected()){
                readAdcThermal();
            }
            if (mCooler != null && mCooler.isConnected()) {
                updateNotification();
            }
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onThermalUpdate(mCPUTemperature,mBatteryTemperature,mCoolerDeviceTemperature);
            }
            // Auto mode is re-evaluated on every poll, so gear changes follow the temperature with
            // up to about 8 seconds of lag.
            refreshAutoModeIfNeeded();
            // The loop reschedules itself every 8000 ms until onDestroy removes all callbacks or
            // startVcrDemo cancels it.
            mHandler.postDelayed(mUpdateTemperature, 8000);
        }
    };

    /**
     * Auto mode acts only when not in a call, not in a fast-key run, and with a connected,
     * attached accessory; otherwise nothing is changed.
     */
    private void refreshAutoModeIfNeeded(){
        if(mCoolingMode == Constants.COOLER_MODE_AUTO && !isInCall() && !mIsInFastKeyProcess && mCooler != null && mCooler.isConnected() && mCooler.isAttached()){
            FAN fanLevel ;
            SEMICONDUCTOR semiLevel ;
            // For example, 35 turns both off, 40 gives middle, and 45 gives high. At 36.5 or 42.5
            // none of the ranges match, so the current levels are kept, which stops the gears
            // flipping near a boundary.
            if(mCPUTemperature < 36){
                fanLevel = FAN.OFF;
                semiLevel = SEMICONDUCTOR.OFF;
            }else if(mCPUTemperature < 42 && mCPUTemperature > 37){
                fanLevel = Constants.COOLER_FAN_LEVEL_MIDDLE;
                semiLevel = Constants.SEMI_LEVEL_MIDDLE;
            }else if (mCPUTemperature > 43){
                fanLevel = Constants.COOLER_FAN_LEVEL_HIGH;
                semiLevel = Constants.SEMI_LEVEL_HIGH;
            }else {
                fanLevel = mCooler.getCurrentFan();
                semiLevel = mCooler.getCurrentSemi();
            }
            // Commands are sent only when the fan or the semiconductor level actually changes, so
            // a steady temperature produces no BLE traffic.
            if(fanLevel != mCooler.getCurrentFan() || semiLevel != mCooler.getCurrentSemi()){
                mCooler.setFanLevel(fanLevel);
                mCooler.setSemiconductorCooler(semiLevel);
                Log.d(TAG,"Cooler AutoMode, CPU:"+mCPUTemperature+","+fanLevel+","+semiLevel);
            }else {
                Log.d(TAG,"Cooler AutoMode no change, CPU:"+mCPUTemperature+","+fanLevel+","+semiLevel);
            }
        }
    }

    /**
     * These callbacks are all made from the service's own code paths; onThermalUpdate fires both
     * on every poll and on every accessory ADC report.
     */
    public interface CoolerServiceDataListener {
        void onCoolerConnecting();
        void onCoolerConnected(boolean attached);
        void onCoolerDisconnected();
        void onBatteryLevelChanged(int batteryLevel);
        void onThermalUpdate(float cpuTemp, float battTemp, float coolerTemp);
        void onCoolerAttached(boolean attached);
        void onFastKeyProcessing(boolean process);
        void isUsbInsert(boolean isInsert);
    }

    /**
     * The current connection state and latest temperatures are replayed at once, so a newly bound
     * screen does not wait up to 8 seconds for its first values.
     */
    public void setCoolerServiceDataListener(CoolerServiceDataListener listener){
        this.mCoolerServiceDataListener = listener;
        if (mCooler != null && mCooler.isConnected()) {
            if(this.mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onCoolerConnected(mCooler.isAttached());
            }
        }

        if(mCoolerServiceDataListener != null){
            mCoolerServiceDataListener.onThermalUpdate(mCPUTemperature,mBatteryTemperature,mCoolerDeviceTemperature);
        }
    }

    /**
     * This receives the accessory's events and turns them into gear, LED, notification and
     * listener updates.
     */
    BlePeripheral.Listener mCoolerListener = new BlePeripheral.Listener() {
        @Override
        public void onConnecting(BlePeripheral peripheral) {
            Log.i(TAG,"onConnecting");
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onCoolerConnecting();
            }
        }

        @Override
        public void onConnected(BlePeripheral peripheral,boolean isBind) {
            Log.i(TAG,"onConnected ");
            // The attached state is captured before the read requests below are issued, so the
            // listener and work mode see the state known at connect time.
            boolean attached = peripheral.isAttached();

            // Attach, USB and battery state are requested afresh, and the current headset state is
            // pushed, because the accessory may have changed while disconnected.
            mCooler.readAttachStateFromBle();
            mCooler.readUsbStateFromBle();
            mCooler.readBatteryFromBle();
            mCooler.setUsbHeadsetState(mIsUsbHeadsetOn);
            // The poll restarts immediately so ADC and notification data appear without waiting
            // for the next 8-second tick.
            mHandler.removeCallbacks(mUpdateTemperature);
            mHandler.post(mUpdateTemperature);
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onCoolerConnected(attached);
            }
            // When attached, the work mode is applied here and applied again through
            // powerOnPeripheral and then restoreToSettings. When not attached, both gears are sent
            // OFF.
            updateCoolerWorkMode(attached);
            updateNotification();
            if(mCooler.isAttached()){
                powerOnPeripheral();
            }else {
                powerOffPeripheral();
            }
            Toast.makeText(CoolerService.this.getApplicationContext(),CoolerService.this.getText(R.string.cooler_connected),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDisconnected(BlePeripheral peripheral) {
            Log.i(TAG,"onDisconnected ");
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onCoolerDisconnected();
            }
            // The foreground notification is removed on disconnect, and updateNotification shows
            // it again on the next connect.
            CoolerService.this.stopForeground(true);
            stopOtherEffect();
            Toast.makeText(CoolerService.this.getApplicationContext(),R.string.gatt_disconnect,
                    Toast.LENGTH_LONG).show();
            triggerToSmartPolicy(false);
        }

        // Below LOW_BATTERY_LEVEL_2 one toast is shown until the level rises. Between the two
        // levels, when not charging, one toast is shown and the lower latch is re-armed. At any
        // other level both latches are re-armed.
        @Override
        public void onBatteryLevelChanged(BlePeripheral peripheral, int batteryLevel) {
            if(batteryLevel < Constants.LOW_BATTERY_LEVEL_2){
                if(showSecondLowBatteryWarning && mCooler != null && !mCooler.isCharging()){
                    Toast toast  = Toast.makeText(CoolerService.this.getApplicationContext(),R.string.battery_level_low,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0,0);
                    toast.show();
                    showSecondLowBatteryWarning = false;
                }
            }else if(batteryLevel < Constants.LOW_BATTERY_LEVEL && mCooler != null && !mCooler.isCharging()){
                showSecondLowBatteryWarning = true;
                if(showLowBatteryWarning){
                    Toast toast  = Toast.makeText(CoolerService.this.getApplicationContext(),R.string.battery_level_low,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0,0);
                    toast.show();
                    showLowBatteryWarning = false;
                }
            }else {
                showLowBatteryWarning = true;
                showSecondLowBatteryWarning = true;
            }

            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onBatteryLevelChanged(batteryLevel);
            }
        }

        @Override
        public void onAdcThermalNotify(float adcThermal) {
            mCoolerDeviceTemperature = adcThermal;
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onThermalUpdate(mCPUTemperature,mBatteryTemperature,mCoolerDeviceTemperature);
            }
        }

        @Override
        public void isUsbInsert(boolean isInsert) {
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.isUsbInsert(isInsert);
            }
        }

        // Attaching reapplies the saved mode and LED; detaching turns everything off and clears
        // the smart-policy signal.
        @Override
        public void onAttachStateChanged(BlePeripheral peripheral, boolean attached) {
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onCoolerAttached(attached);
            }
            updateCoolerWorkMode(attached);
            updateNotification();
            Log.d(TAG,"onAttachStateChanged  attached:"+attached);
            if(attached){
                powerOnPeripheral();
            }else {
                powerOffPeripheral();
                triggerToSmartPolicy(false);
            }
        }

        // The boost runs only when enabled, with battery at or above LOW_BATTERY_LEVEL, and
        // outside a call.
        @Override
        public void onFastColdKeyPressed(boolean accessEnable) {
            Log.i(TAG,"onFastColdKeyPressed pressed:"+accessEnable);
            if(mCooler != null && !mCooler.isAttached()){
                Log.i(TAG,"onFastColdKeyPressed return for device is not attached !");
                return;
            }
            if(accessEnable && mCooler.getBatteryLevel()>=Constants.LOW_BATTERY_LEVEL && !isInCall()){
                fastKeyFun();
            }
        }
    };

    /**
     * The parameter is the attached state, and mCooler must be non-null. Auto mode re-evaluates
     * the temperature, while manual mode sends the saved gears; when not attached, both gears are
     * forced OFF.
     */
    private void updateCoolerWorkMode(boolean isPowerOn){
        Log.i(TAG, "updateCoolerWorkMode attached:" + isPowerOn);
        if(isPowerOn){
            if(mCoolingMode == Constants.COOLER_MODE_AUTO){
                refreshAutoModeIfNeeded();
                triggerToSmartPolicy(true);
            }else {
                mCooler.setFanLevel(mFanGear);
                mCooler.setSemiconductorCooler(mSemiGear);
            }
        } else{
            mCooler.setFanLevel(FAN.OFF);
            mCooler.setSemiconductorCooler(SEMICONDUCTOR.OFF);
        }

        // The LED follows the stored parameters only while attached and enabled; in every other
        // case it is shut down.
        if(isPowerOn && mLedParam.enabled){
            setLedParam(true,mLedParam.animMode,mLedParam.colorMode,mLedParam.color,mLedParam.speed);
        } else {
            shutdownLed();
        }
        // This final signal decides the smart-policy state. For example, attached in manual mode
        // with semi gear middle gives false, and attached in auto mode gives true.
        triggerToSmartPolicy(isPowerOn && (mCoolingMode == Constants.COOLER_MODE_AUTO || mSemiGear == Constants.SEMI_LEVEL_HIGH));
    }

    /**
     * This plays a scripted cool-down on the listener: the real poll is stopped, fake readings
     * start after 2000 ms, and VCRTimeout resumes real polling at 10600 ms.
     */
    private void startVcrDemo(){
        xo = 55;
        battery = 36;
        back = 37;
        mHandler.removeCallbacks(VCRTemperatureDown);
        mHandler.removeCallbacks(VCRTimeout);
        mHandler.removeCallbacks(mUpdateTemperature);
        mHandler.postDelayed(VCRTemperatureDown, 2000);
        mHandler.postDelayed(VCRTimeout, 10600);
    }

    /**
     * These are the fake CPU, battery and accessory temperatures used only by the demo runnables.
     */
    float xo,battery,back;
    /**
     * Each tick reports the values and then lowers them. Ticks run at 2000 + 800k ms for k from 0
     * to 10, so the last report is about 47, 30 and 31.
     */
    Runnable VCRTemperatureDown = new Runnable() {
        @Override
        public void run() {
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onThermalUpdate(xo,battery,back);
            }
            xo = (float) (xo-0.8);
            battery = (float) (battery-0.6);
            back = (float) (back - 0.6);
            mHandler.postDelayed(VCRTemperatureDown, 800);
        }
    };

    /**
     * Stops the fake ticks and restarts the real poll, which resets the listener to measured
     * values.
     */
    Runnable VCRTimeout  = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(VCRTemperatureDown);
            mHandler.post(mUpdateTemperature);
        }
    };

    /**
     * Rebuilds the notification and calls startForeground. Callers must ensure mCooler is
     * non-null, because it is dereferenced without a check.
     */
    private void updateNotification() {
        String text = getString(R.string.auto_speed_notify_content);
        // The battery temperature is rounded for the title, so 36.6 becomes 37.
        int batteryTemp = Math.round(mBatteryTemperature);
        String title;
        if (!mCooler.isAttached()) {
            title = getString(R.string.cooler_not_attached_title);
            text = getString(R.string.cooler_not_attached_msg);
        }else if (mCooler.getBatteryLevel() < Constants.LOW_BATTERY_LEVEL && mCooler.getBatteryLevel() >= 0) {
            title = getString(R.string.cooler_notify_low_battery_level, batteryTemp);
            text = getString(R.string.battery_level_low);
        }else {
            switch (mCoolingMode) {
                case Constants.COOLER_MODE_LOW:
                    title = getString(R.string.cooler_notify_mode_low, batteryTemp);
                    break;
                case Constants.COOLER_MODE_MIDDLE:
                    title = getString(R.string.cooler_notify_mode_middle, batteryTemp);
                    break;
                case Constants.COOLER_MODE_HIGH:
                    title = getString(R.string.cooler_notify_mode_high, batteryTemp);
                    break;
                default:
                    title = getString(R.string.cooler_notify_mode_auto, batteryTemp);
                    break;
            }
        }

        final String name = getString(R.string.app_name);
        final String description = getString(R.string.app_name);
        final String CHANNEL_ID = "cooler_channel";

        // Creating a channel with an existing ID does not duplicate it, so rebuilding it on every
        // call is allowed.
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        final NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);

        final Intent startApp = new Intent(this, MainActivity.class);
        startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags mean every rebuild reuses the same PendingIntent that opens
        // MainActivity.
        final PendingIntent pi = PendingIntent.getActivity(this, 0 /* request code */, startApp, 0);

        final Notification.BigTextStyle nStyle = new Notification.BigTextStyle();
        nStyle.setBigContentTitle(title);
        nStyle.bigText(text);
        final Notification n = new Notification.Builder(this, channel.getId())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(nStyle)
                .setContentIntent(pi)
                .build();
        // The fixed ID 1 means each call replaces the one ongoing notification instead of adding
        // another.
        startForeground(1, n);
    }

    /**
     * Returns null when the stored address equals ToolkitApp.DeviceAddressDefault, meaning no
     * device is saved; otherwise it builds a device object for the address without scanning.
     */
    private BluetoothDevice getDevice() {
        final ToolkitApp app = getApp();
        final String address = app.readBleDeviceAddress();
        if (!ToolkitApp.DeviceAddressDefault.equals(address)) {
            final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter ba = bm.getAdapter();
            return ba.getRemoteDevice(address);
        }
        return null;
    }

    /**
     * The bond is removed by calling BluetoothDevice's removeBond method through reflection; any
     * reflection failure is only printed.
     */
    public void unbondDevice(){
        Log.i(TAG,"unbondDevice");
        BluetoothDevice device = getDevice();
        if(device != null){
            try {
                MethodUtils.invokeMethod(device,"removeBond");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tears down and rebuilds the GATT link to the saved device, using the same
     * close-then-readSettings-then-connect order as the Bluetooth-on path.
     */
    public void resetCoolerGatt(){
        if (mCooler != null) {
            mCooler.close();
            mCooler = null;
        }
        final BluetoothDevice device = getDevice();
        if (device != null) {
            Log.d(TAG,"onStartCommand device: " + device);
            readSettings();
            mCooler = new BlePeripheral(device, mCoolerListener);
            mCooler.connect(getApplicationContext(), mHandler);
        }
    }
    /**
     * The intent is dereferenced without a null check; START_REDELIVER_INTENT makes the system
     * restart the service with the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand: " + intent);
        Log.d(TAG,"onStartCommand mCooler: " + mCooler);
        final String action = intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            // Repeated ACTION_CONNECT starts are ignored while a peripheral exists, so only resets
            // or Bluetooth-on events rebuild it.
            if (mCooler == null) {
                BluetoothDevice device = getDevice();
                if (device != null) {
                    Log.d(TAG,"onStartCommand device: " + device);
                    readSettings();
                    mCooler = new BlePeripheral(device, mCoolerListener);
                    mCooler.connect(getApplicationContext(), mHandler);
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy");
        // Clearing all callbacks and messages first stops the poll, demo and fast-key timers
        // before the peripheral is closed.
        mHandler.removeCallbacksAndMessages(null);
        if (mCooler != null) {
            mCooler.close();
            mCooler = null;
        }
        if(mCoolerSoundPool != null){
            mCoolerSoundPool.release();
        }
        unregisterLedParamReceiver();
        unregisterCoolerServiceReceiver();
        unregisterUsbHeadsetListener();
        unregisterPhoneStateListener();
        ExlightApi.unregisterExlightEventListener();
        // The smart-policy signal is cleared last so nothing left running is marked active.
        triggerToSmartPolicy(false);
    }

    /**
     * Writes the gating flags, gears and LED parameters for dumpsys, then the peripheral's own
     * dump when one exists.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("CoolerService dump begin: \n");
        writer.println(new StringBuffer(1024).append("\nmIsInFastKeyProcess:").append(mIsInFastKeyProcess)
                .append("\nmTriggerSmartPolicy:").append(mTriggerSmartPolicy)
                .append("\nmIsInCall:").append(mIsInCall)
                .append("\nmIsUsbHeadsetOn:").append(mIsUsbHeadsetOn)
                .append("\nmFanGear:").append(mFanGear)
                .append("\nmSemiGear:").append(mSemiGear)
                .append("\nmLedParam:").append(mLedParam)
                .append("\nprint mCooler:"));
        if(mCooler != null ){
            mCooler.dump(fd,writer,args);
        }else {
            writer.println("\n  mCooler is null");
        }
        writer.println("\nCoolerService dump end \n");
    }

    /**
     * Reapplies the stored mode, gears and LED through updateCoolerWorkMode; this is the common
     * path back to normal after a fast key, a call or an attach.
     */
    private void restoreToSettings(){
        if(mCooler != null){
            updateCoolerWorkMode(mCooler.isAttached());
        }
    }

    /**
     * The flag is cleared before restoring, because updateCoolerWorkMode in auto mode calls
     * refreshAutoModeIfNeeded, which skips while the flag is set.
     */
    private void fastKeyEnd(){
        mIsInFastKeyProcess = false;
        if(mCooler != null && mCooler.isConnected()){
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onFastKeyProcessing(false);
            }
            restoreToSettings();
        }
        stopOtherEffect();
    }

    private void stopOtherEffect(){
        ExlightApi.stopExlightEffect();
    }

    /**
     * A static handler holding a weak reference, bound to the main looper, so messages posted from
     * any thread run on the UI thread.
     */
    static class CoolerHandler extends Handler {
        private final WeakReference<CoolerService> mService;

        public CoolerHandler(CoolerService service) {
            super(Looper.getMainLooper());
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage  msg:"+msg.what);
            switch (msg.what){
                case MSG_FAST_KEY_END:
                    mService.get().fastKeyEnd();
                    break;
                case MSG_BLUETOOTH_STATE:
                    int state = (int)msg.obj;
                    mService.get().processBluetoothState(state);
                    break;
                case MSG_UNBOND_BLE:
                    mService.get().unbondBlePeripheral();
                    break;
                case MSG_USB_HEADSET:
                    boolean hasHeadPhone = (boolean) msg.obj;
                    mService.get().setUsbHeadsetState(hasHeadPhone);
                    break;
                case MSG_SHUTDOWN_FOR_CALL:
                    mService.get().shutdownForCall();
                    break;
                case MSG_RESTORE_FOR_CALL:
                    mService.get().restoreFromCallEnd();
                default:
                    break;
            }
        }
    }

    /**
     * Starts or extends a boost: each press cancels the pending end and schedules a new one 10
     * seconds later, so pressing at 0 s and again at 6 s ends at 16 s.
     */
    public void fastKeyFun() {
        if (mCooler != null && mCooler.isConnected()) {

            if(mHandler.hasMessages(MSG_FAST_KEY_END)){
                mHandler.removeMessages(MSG_FAST_KEY_END);
            }
            if(mCoolerServiceDataListener != null){
                mCoolerServiceDataListener.onFastKeyProcessing(true);
            }

            mIsInFastKeyProcess = true;

            // Each feedback type defaults to on when no database value exists.
            ExLightSQLiteOpenHelper helper = ExLightSQLiteOpenHelper.instance();
            boolean doMusic = helper.getBoolValue(Constant.DB.KEY_SOUND_FEEDBACK_VALUE,true);
            boolean doVibration = helper.getBoolValue(Constant.DB.KEY_VIBRATION_FEEDBACK_VALUE,true);
            boolean doExlight = helper.getBoolValue(Constant.DB.KEY_EXLIGHT_FEEDBACK_VALUE,true);
            Log.i(TAG, "fastKeyFun doMusic:" + doMusic + ", doVibration:" + doVibration + ", doExlight:" + doExlight);
            if(mVibrator.hasVibrator() && doVibration){
                mVibrator.vibrate(VIBRATION_WAVEFORM);
            }
            if(doExlight){
                ExlightApi.playExlightEffect();
                // The string "000000,0000FF" is longer than 10, so its tail after index 7,
                // "0000FF", parses to color 255 in a mono breathing effect.
                LedParam param = convertToLedParam(true,Constant.Animator.ID_LOGO_BREATH,Constant.Settings.VAL_COLOR_TYPE_MONO,"000000,0000FF",0);
                setLedParam(true,param.animMode,param.colorMode,param.color,param.speed);
            }
            if (doMusic){
                mCoolerSoundPool.playSound();
            }
            // The end is queued before the command is sent to the accessory, so the restore runs
            // even if that command fails.
            mHandler.sendEmptyMessageDelayed(MSG_FAST_KEY_END, 10000);
            mCooler.fastKeyFun();
        }
    }
    private boolean isInCall(){
        return mIsInCall;
    }

    /**
     * The pattern is 200 ms at full amplitude, 200 ms off, and 200 ms at the default amplitude,
     * played once because the repeat index is -1.
     */
    private static final long[] VIBRATION_TIMINGS = {200, 200, 200};
    private static final int[] VIBRATION_AMPLITUDES = {255, 0, VibrationEffect.DEFAULT_AMPLITUDE};
    private static final VibrationEffect VIBRATION_WAVEFORM = VibrationEffect.createWaveform(VIBRATION_TIMINGS, VIBRATION_AMPLITUDES, -1);

    /**
     * The flag is set even when no accessory is connected, so later gear writes stay deferred
     * until the call ends.
     */
    private void shutdownForCall(){
        mIsInCall = true;
        if(mCooler != null && mCooler.isConnected()) {
            mCooler.shutdownForCall();
        }
    }

    /**
     * The saved settings are restored only when connected; otherwise the next onConnected applies
     * them.
     */
    private void restoreFromCallEnd(){
        mIsInCall = false;
        if (mCooler != null && mCooler.isConnected()) {
            restoreToSettings();
        }
    }

    /**
     * The value is passed on only to a connected accessory; onConnected sends the cached
     * mIsUsbHeadsetOn value to cover the gap.
     */
    private void setUsbHeadsetState(boolean isInsert) {
        if (mCooler != null && mCooler.isConnected()) {
            mCooler.setUsbHeadsetState(isInsert);
        }
    }

    /**
     * These accessors give neutral defaults ("", 0, false, OFF) when there is no peripheral, so
     * callers can skip null checks.
     */
    public boolean isPeripheralConnected() {
        return mCooler != null && mCooler.isConnected();
    }

    public boolean isPeripheralAttached() {
        return mCooler != null && mCooler.isAttached();
    }

    public String getPeripheralFirmwareVersion() {
        return mCooler != null ? mCooler.getFirmwareVersion() : "";
    }

    public boolean isPeripheralCharging() {
        return mCooler != null && mCooler.isCharging();
    }

    public String getPeripheralMacAddress() {
        return mCooler != null ? mCooler.getAddress() : "";
    }

    public int getPeripheralBatteryLevel() {
        return mCooler != null ? mCooler.getBatteryLevel() : 0;
    }

    public FAN getCurrentFan() {
        return mCooler != null ? mCooler.getCurrentFan() : FAN.OFF;
    }

    public SEMICONDUCTOR getCurrentSemi() {
        return mCooler != null ? mCooler.getCurrentSemi() : SEMICONDUCTOR.OFF;
    }

    /**
     * Returns false when there is no connected, attached accessory. Otherwise it restores the
     * saved settings, which include auto-mode evaluation.
     */
    public boolean powerOnPeripheral(){
        if(mCooler != null && mCooler.isConnected() && mCooler.isAttached()){
            Log.d(TAG,"powerOnPeripheral");
            restoreToSettings();
            return true;
        }
        return false;
    }

    /**
     * The smart-policy signal is cleared in both cases; OFF commands are sent only when connected,
     * and false means no peripheral existed.
     */
    public boolean powerOffPeripheral(){
        if(mCooler == null){
            triggerToSmartPolicy(false);
            return false;
        }
        Log.d(TAG,"powerOffPeripheral");
        if(mCooler.isConnected()){
            mCooler.setFanLevel(Constants.COOLER_FAN_LEVEL_OFF);
            mCooler.setSemiconductorCooler(Constants.SEMI_LEVEL_OFF);
        }
        triggerToSmartPolicy(false);
        return true;
    }

    /**
     * The gear is saved before the gating check, so a change made during a call or fast key is
     * kept and applied by the later restore.
     */
    public void setFanLevel(FAN level) {
        mFanGear = level;
        saveFanLevel(mFanGear);
        if(mIsInFastKeyProcess || isInCall()){
            return;
        }
        if(mCooler != null){
            Log.d(TAG,"setFanLevel, fan:"+level);
            mCooler.setFanLevel(level);
        }
    }

    /**
     * Like setFanLevel it is saved first and then gated; when applied, the smart-policy signal is
     * on only for SEMI_LEVEL_HIGH.
     */
    public void setSemiconductorCoolerGear(SEMICONDUCTOR semiconductor) {
        mSemiGear = semiconductor;
        saveSemiLevel(mSemiGear);
        if(mIsInFastKeyProcess || isInCall()){
            return;
        }
        if(mCooler != null){
            Log.d(TAG,"setSemiconductorCoolerGear, semi:"+semiconductor);
            mCooler.setSemiconductorCooler(semiconductor);

            if(semiconductor == Constants.SEMI_LEVEL_HIGH){
                triggerToSmartPolicy(true);
            }else {
                triggerToSmartPolicy(false);
            }
        }
    }

    /**
     * Both of these only issue requests; results come back through the listener callbacks.
     */
    public void readUsbState() {
        if (mCooler != null) {
            mCooler.readUsbState();
        }
    }

    public void readAdcThermal() {
        if (mCooler != null ) {
            mCooler.readAdcThermal();
        }
    }

    /**
     * LED commands are dropped while disconnected; onConnected reapplies mLedParam through
     * updateCoolerWorkMode.
     */
    public void setLedParam(boolean on, int animMode, int colorMode, int color, int speed) {
        if (mCooler != null && mCooler.isConnected()) {
            Log.d(TAG,"on:"+on+", animMode:"+animMode+", colorMode:"+colorMode+", color:"+color+", speed:"+speed);
            mCooler.setLedParam(on, animMode, colorMode, color, speed);
        }
    }

    /**
     * Unlike setLedParam, this is forwarded whenever a peripheral exists, connected or not.
     */
    public void shutdownLed() {
        if (mCooler != null) {
            mCooler.shutdownLed();
        }
    }

    /**
     * Registered with RECEIVER_NOT_EXPORTED so other apps cannot send these LED actions to the
     * service.
     */
    private void registerLedParamReceiver() {
        mLedParamReceiver = new LedParamReceiver();
        IntentFilter filter = new IntentFilter(UPDATE_LED_PARAM_ACTION);
        filter.addAction(SHUTDOWN_LED_ACTION);
        registerReceiver(mLedParamReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterLedParamReceiver() {
        if (mLedParamReceiver != null) {
            unregisterReceiver(mLedParamReceiver);
        }
    }

    /**
     * The same not-exported registration covers the unbond action and the adapter state changes.
     */
    private void registerCoolerServiceReceiver() {
        mCoolerServiceReceiver = new CoolerServiceReceiver();
        IntentFilter filter = new IntentFilter(UNBOND_DEVICE);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mCoolerServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCoolerServiceReceiver() {
        if (mCoolerServiceReceiver != null) {
            unregisterReceiver(mCoolerServiceReceiver);
        }
    }

    /**
     * The listener is told first, then the link is closed and the app's saved device info is
     * reset, and finally the foreground notification is removed.
     */
    private void unbondBlePeripheral(){
        Log.d(TAG,"unbondBlePeripheral");
        if(mCoolerServiceDataListener != null){
            mCoolerServiceDataListener.onCoolerDisconnected();
        }
        if (mCooler != null) {
            Log.d(TAG,"unbondBlePeripheral mCooler.close");
            mCooler.close();
            mCooler = null;
        }
        ToolkitApp  app = getApp();
        app.resetBleDeviceInfo();
        stopForeground(true);
    }

    /**
     * This is a snapshot of LED settings sent to the accessory. In this class, enabled gates only
     * the reapply in updateCoolerWorkMode.
     */
    static class LedParam {
        boolean enabled;
        int animMode;   // 1-breath, 2-rainbow, 0-other
        int colorMode;  // 0-mono, 1-other
        int color;
        int speed;

        @Override
        public String toString() {
            return "LedParam{" +
                    "enabled=" + enabled +
                    ", animMode=" + animMode +
                    ", colorMode=" + colorMode +
                    ", color=" + color +
                    ", speed=" + speed +
                    '}';
        }
    }

    private class LedParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"onReceive");
            final String action = intent.getAction();
            if (SHUTDOWN_LED_ACTION.equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later attach will not turn the LED back on until new parameters
                        // arrive, because enabled is now false.
                        mLedParam.enabled = false;
                        shutdownLed();
                    }
                });
            } else if (UPDATE_LED_PARAM_ACTION.equals(action)) {
                // All extras have fallbacks, so a missing value becomes "0" or 0. mLedParam is
                // replaced immediately, and the send is posted to run after this broadcast.
                final Bundle b = intent.getBundleExtra("led_param");
                String animTypeName = b.getString("anim_type", "0");
                String colorTypeName = b.getString("color_type", "0");
                int cycleDuration = b.getInt("cyc_duration", 0);
                String colorArcVal = b.getString("picker_arc", "0");
                mLedParam = convertToLedParam(true,animTypeName,colorTypeName,colorArcVal,cycleDuration);
                Log.d(TAG,"anim_type:"+animTypeName+", color_type:"+colorTypeName+", picker_arc:"+colorArcVal+", cyc_duration:"+cycleDuration+", colorValue:"+Integer.toHexString(mLedParam.color));

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLedParam(true,mLedParam.animMode,mLedParam.colorMode,mLedParam.color,mLedParam.speed);
                    }
                });
            }
        }
    }

    /**
     * Unknown animation names map to keep-on, non-mono color types map to 1, and color is parsed
     * only when the string is longer than 10 characters; otherwise it stays 0.
     */
    private LedParam convertToLedParam(boolean enabled,String animTypeName,String colorTypeName,String rgbColorArc,int speed){
        int animMode = BlePeripheral.LED_ANIM_TYPE_KEEP_ON;
        if (animTypeName.equals(Constant.Animator.ID_LOGO_BREATH)) {
            animMode = BlePeripheral.LED_ANIM_TYPE_BREATH;
        } else if (animTypeName.equals(Constant.Animator.ID_LOGO_RAINBOW)) {
            animMode = BlePeripheral.LED_ANIM_TYPE_RAINBOW;
        }
        int colorMode = colorTypeName.equals(Constant.Settings.VAL_COLOR_TYPE_MONO) ? 0 : 1;
        int colorValue = 0;
        if(rgbColorArc.length() > 10){
            // Everything after index 7 must be valid hex, or parseInt throws
            // NumberFormatException.
            colorValue = Integer.parseInt(rgbColorArc.substring(7), 16);
        }
        LedParam ledParam = new LedParam();
        ledParam.enabled = enabled;
        ledParam.animMode = animMode;
        ledParam.colorMode = colorMode;
        ledParam.color = colorValue;
        ledParam.speed = speed;
        return ledParam;
    }

    /**
     * Must run before each new BlePeripheral is built so connect-time callbacks apply the current
     * mode, gears and LED.
     */
    private void readSettings() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        mCoolingMode = sp.getInt(SP_COOLING_MODE,Constants.COOLER_MODE_AUTO);
        // The enum names round-trip through the save methods; a stored name that is not a constant
        // would make valueOf throw.
        mFanGear = FAN.valueOf(sp.getString(SP_COOLING_FAN,FAN.OFF.name()));
        mSemiGear = SEMICONDUCTOR.valueOf(sp.getString(SP_COOLING_SEMI,SEMICONDUCTOR.OFF.name()));
        initLedSettings();
    }

    /**
     * LED parameters are rebuilt from the database with defaults for every key, and the saved
     * on/off value is kept in enabled.
     */
    public void initLedSettings() {
        ExLightSQLiteOpenHelper helper = ExLightSQLiteOpenHelper.instance();
        boolean exlightOnOff = helper.getBoolValue(Constant.DB.KEY_BOL_LOGO_ON_OFF,Constant.DB.VAL_LOGO_DEFAULT_ON_OFF);
        String animTypeName = helper.getStrValue(Constant.DB.KEY_STR_LOGO_ANIM_NAME,Constant.DB.VAL_LOGO_DEFAULT_ANIM_NAME);
        String colorTypeName = helper.getStrValue(Constant.DB.KEY_STR_LOGO_COLOR_TYPE,Constant.DB.VAL_LOGO_DEFAULT_COLOR_TYPE);
        int cycleDuration = helper.getIntValue(Constant.DB.KEY_INT_LOGO_CYCLE_DUR_LV,Constant.DB.VAL_LOGO_DEFAULT_CYCLE_DUR_LV);
        String colorArcVal = helper.getStrValue(Constant.DB.KEY_STR_LOGO_COLOR_ARC_VAL,Constant.DB.VAL_LOGO_DEFAULT_COLOR_VAL);
        mLedParam = convertToLedParam(exlightOnOff,animTypeName,colorTypeName,colorArcVal,cycleDuration);
    }

    /**
     * These writes use apply, so they are asynchronous and do not block the caller.
     */
    private void saveCoolingMode(int value) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        sp.edit().putInt(SP_COOLING_MODE, value).apply();
    }

    private void saveFanLevel(FAN level) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        sp.edit().putString(SP_COOLING_FAN, level.name()).apply();
    }

    private void saveSemiLevel(SEMICONDUCTOR level) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        sp.edit().putString(SP_COOLING_SEMI, level.name()).apply();
    }

    /**
     * Does nothing if the mode is unchanged. Switching to auto applies the temperature levels at
     * once, but switching to a manual mode does not push the saved gears here.
     */
    public void setCoolingMode(int mode) {
        if (mCoolingMode != mode) {
            mCoolingMode = mode;
            saveCoolingMode(mode);
            refreshAutoModeIfNeeded();
            // the notification describes the cooler, so it needs a connected one
            if (mCooler != null && mCooler.isConnected()) {
                updateNotification();
            }
        }
    }

    /**
     * Casts the Application to ToolkitApp, which holds the saved accessory address.
     */
    private ToolkitApp getApp() {
        return (ToolkitApp)getApplication();
    }

    public int getCoolingMode() {
        return mCoolingMode;
    }

    public FAN getFanLevel() {
        return mFanGear;
    }
}
