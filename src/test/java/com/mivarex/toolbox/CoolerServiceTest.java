/*
 * Drives the cooler service through a simulated phone and cooler under Robolectric. Each test gets
 * the host, service and cooler from a fresh AppHarness, usually connects the main screen, and then
 * acts through view clicks, broadcasts, key presses, and the telephony and audio shadows. The
 * service's timed work runs only when the main looper's clock is advanced, so the helpers idle for
 * the spans the service uses: 5 s before a semiconductor gear follows the fan gear, and 8 s
 * between temperature readings. Results are read back from the cooler's gears and LED frame,
 * stored preferences, feedback shadows, light events and the service's dump text.
 */
package com.mivarex.toolbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;
import com.mivarex.toolbox.host.CoolerDevice;
import com.mivarex.toolbox.host.ExLightService;
import com.mivarex.toolbox.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoolerServiceTest {
    /**
     * Shadow of the main looper; the service's delayed steps and the UI callbacks in these tests
     * only run when it is idled or its clock is moved forward.
     */
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());
    private final Context mApp = RuntimeEnvironment.getApplication();
    private AppHarness mHarness;
    private PhoneHost mHost;
    private CoolerService mService;
    private CoolerDevice mCooler;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        ValueAnimator.setDurationScale(0f); // else Robolectric plays the views' endless animators 16 s per idle
        // Clears the stored light values before the harness is built, so each test reads the
        // store's defaults rather than values written earlier, such as the feedback switches
        // turned off in the fast-cold test.
        ExLightSQLiteOpenHelper.instance().clearExLightTableData();
        mHarness = new AppHarness();
        mHost = mHarness.host();
        mService = mHarness.service();
        mCooler = mHarness.cooler();
    }

    /**
     * Keeps the returned activity for the click and hint helpers, then idles 6 s so the work that
     * follows the connection has run before any assertion.
     */
    private void connect() {
        mActivity = mHarness.connect();
        idle(6000);
    }

    private void idle(long ms) {
        mLooper.idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Idling without advancing the clock runs only messages that are already due, so delayed steps
     * stay pending; this is why a mode click shows the new fan gear but still the old
     * semiconductor gear.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        mLooper.idle();
    }

    /**
     * Compares against the gears the simulated cooler last received, with a label naming the gear
     * that failed.
     */
    private void assertGears(int fan, int semi) {
        assertEquals("fan", fan, mCooler.getFanGear());
        assertEquals("semiconductor", semi, mCooler.getSemiconductorGear());
    }

    /**
     * The bottom hint must equal the text of the given string resource exactly.
     */
    private void assertHint(int res) {
        assertEquals(mApp.getString(res), ((TextView) mActivity.findViewById(R.id.connected_bottom_text_hint)).getText().toString());
    }

    /**
     * Only the first reading moves the AI thresholds; the second stays at 30 ℃ and is the one the
     * main screen shows as battery temperature.
     */
    private void setCpu(float cpu) {
        mHost.getThermalSensors().setTemperatures(cpu, 30f);
        idle(13000); // the next 8 s reading, then the semiconductor's 5 s
    }

    @Test
    public void modeButtonsSendGearsStoreModeAndShowHint() {
        connect();
        click(R.id.mode_high);
        // High sends fan gear 3 at once; the semiconductor gear 4 follows only after the 5 s
        // delay, so it still reads 0 here.
        assertGears(3, 0);
        idle(5000);
        assertGears(3, 4);
        // The chosen mode is stored under cooling_mode as a number: 3 after high and 1 after low,
        // as checked at the end.
        assertEquals(3, mApp.getSharedPreferences("cooler", 0).getInt("cooling_mode", 0));
        assertHint(R.string.mode_high_hint);
        assertTrue(mActivity.findViewById(R.id.mode_high).isSelected());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.anim_ice_snow).getVisibility());
        click(R.id.mode_middle);
        idle(5000);
        assertGears(6, 6);
        assertHint(R.string.mode_middle_hint);
        click(R.id.mode_low);
        // Turning the semiconductor off is not delayed, unlike turning it on, so (6, 0) shows
        // without idling.
        assertGears(6, 0); // off goes at once
        // Low mode shows the smart-mode hint text.
        assertHint(R.string.mode_smart_hint);
        assertEquals(View.GONE, mActivity.findViewById(R.id.anim_semiconductor).getVisibility());
        assertEquals(1, mApp.getSharedPreferences("cooler", 0).getInt("cooling_mode", 0));
    }

    @Test
    public void fanButtonsSendFanGearAndRestartAnimation() {
        connect();
        // Middle mode is chosen first so that a cooling mode is running when the fan buttons are
        // pressed.
        click(R.id.mode_middle);
        click(R.id.wind_high);
        assertEquals(3, mCooler.getFanGear());
        // The fan view's animation is restarted with a duration tied to the gear: 1000 ms for gear
        // 3 and 2000 ms for gear 6.
        assertEquals(1000, mActivity.findViewById(R.id.anim_fan).getAnimation().getDuration());
        click(R.id.wind_low);
        assertEquals(6, mCooler.getFanGear());
        assertEquals(2000, mActivity.findViewById(R.id.anim_fan).getAnimation().getDuration());
        // The fan level is stored as the gear's name string, not as its number.
        assertEquals("GEAR6", mApp.getSharedPreferences("cooler", 0).getString("cooling_fan_level", null));
    }

    @Test
    public void aiModeFollowsCpuThresholdsReadEvery8Seconds() {
        connect(); // AI mode, the phone at 25 ℃
        assertGears(0, 0);
        // Only the fan gear is checked after this one 8 s period, because the semiconductor gear
        // may still be inside its 5 s delay.
        mHost.getThermalSensors().setTemperatures(40f, 30f);
        idle(8000);
        assertEquals(6, mCooler.getFanGear());
        // from 36 to 37 and from 42 to 43 ℃ the gears stay as they are
        float[][] steps = {{42.5f, 6, 6}, {37f, 6, 6}, {44f, 3, 4}, {43f, 3, 4}, {35.9f, 0, 0}, {36.5f, 0, 0}};
        // Each row is {CPU ℃, fan, semiconductor}. Starting from (6, 6): 42.5 keeps (6, 6), 37
        // keeps (6, 6), 44 moves to (3, 4), 43 keeps (3, 4), 35.9 drops to (0, 0) and 36.5 keeps
        // (0, 0). So 42.5 or 36.5 can give different gears depending on the gears already running.
        for (float[] step : steps) {
            setCpu(step[0]);
            assertGears((int) step[1], (int) step[2]);
        }
        click(R.id.mode_low);
        // In low mode the CPU no longer sets the gears: 44 ℃, which gave (3, 4) in AI mode, leaves
        // low mode's (6, 0).
        setCpu(44f);
        assertGears(6, 0);

        mService.onDestroy(); // the readings end with the service
        ShadowLog.clear();
        // Two full 8 s periods pass with the log cleared; no ThermalSensors lines shows that no
        // reading ran after onDestroy.
        idle(16000);
        assertTrue(ShadowLog.getLogsForTag("ThermalSensors").isEmpty());
    }

    @Test
    public void fastColdKeyRunsHighFor10SecondsWithTheChosenFeedback() throws Exception {
        connect();
        // Low mode gives the resting gears (6, 0) that the boost must return to.
        click(R.id.mode_low);
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        // The light service's own event list, so the last entry can be read after each key press.
        List<Map> events = mHost.getExLight().getEvents();
        mCooler.pressFastColdKey();
        mLooper.idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(sound().wasResourcePlayed(R.raw.cooler_fastkey_track));
        assertEquals("sides_preview_start", events.get(events.size() - 1).get("name"));
        // Bytes 10 to 12 of the LED frame hold one value while the boost runs and another once it
        // ends, as the checks below compare.
        assertEquals("0000ff", hex(mCooler.getLedFrame(), 10, 13));
        idle(5000);
        // The boost runs high mode, so after the 5 s semiconductor delay the gears are (3, 4); 5 s
        // later, 10 s in all, they fall back to (6, 0).
        assertGears(3, 4);
        idle(5000);
        assertGears(6, 0);
        assertEquals("sides_preview_ended", events.get(events.size() - 1).get("name"));
        assertEquals("00ff00", hex(mCooler.getLedFrame(), 10, 13));

        mHarness.controller().pause().stop().destroy(); // the main screen closed, the service goes on
        mCooler.pressFastColdKey();
        mLooper.idle();
        idle(5000);
        assertGears(3, 4);
        assertEquals("0000ff", hex(mCooler.getLedFrame(), 10, 13));
        idle(5000);
        assertGears(6, 0);
        assertEquals("00ff00", hex(mCooler.getLedFrame(), 10, 13));

        ExLightSQLiteOpenHelper db = ExLightSQLiteOpenHelper.instance();
        db.putBoolValue("sound_feedback_on_off", false);
        db.putBoolValue("vibration_feedback_on_off", false);
        db.putBoolValue("exlight_feedback_on_off", false);
        // Clears the played-sound record so the check below sees only this press.
        sound().clearPlayed();
        events.clear();
        mCooler.pressFastColdKey();
        mLooper.idle();
        // With all three feedback switches off, the key still starts the boost, but there is no
        // vibration, no sound and no light event, and the LED bytes keep their resting value.
        assertEquals(3, mCooler.getFanGear());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(sound().wasResourcePlayed(R.raw.cooler_fastkey_track));
        assertTrue(events.isEmpty());
        assertEquals("00ff00", hex(mCooler.getLedFrame(), 10, 13));
    }

    @Test
    public void fastColdKeyNeedsAttachedBatteryAt20AndNoCall() {
        connect();
        click(R.id.mode_low);
        // 19 is below the needed level, so the key is ignored and the fan stays at low mode's 6.
        mCooler.setBatteryLevel(19);
        mCooler.pressFastColdKey();
        mLooper.idle();
        assertEquals(6, mCooler.getFanGear());
        // Exactly 20 is enough, so the boost starts with fan gear 3.
        mCooler.setBatteryLevel(20);
        mCooler.pressFastColdKey();
        mLooper.idle();
        assertEquals(3, mCooler.getFanGear());
        // Waits out the 10 s boost so the next press starts from rest.
        idle(10000);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call drops the gears to 0 and the key is ignored, so the fan stays at 0.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mCooler.pressFastColdKey();
        mLooper.idle();
        assertEquals(0, mCooler.getFanGear());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The call ends but the cooler is detached in the same step, so the gears stay 0 and the
        // key is refused again.
        mCooler.setAttached(false);
        mCooler.pressFastColdKey();
        mLooper.idle();
        assertEquals(0, mCooler.getFanGear());
    }

    @Test
    public void callOffHookStopsCoolingAndIdleRestoresIt() {
        connect();
        click(R.id.mode_high);
        idle(5000);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off hook stops both gears at once, without the 5 s delay.
        mLooper.idle();
        assertGears(0, 0);
        click(R.id.mode_middle); // stored, not sent, during the call
        idle(5000);
        assertGears(0, 0);
        // When the call ends, the mode chosen during the call is sent, and after the 5 s delay the
        // gears are middle's (6, 6).
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(5000);
        assertGears(6, 6);
    }

    @Test
    public void usbHeadsetPlugAndUnplugTellTheCooler() {
        connect();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        ShadowAudioManager audio = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE));
        // The true flag makes the shadow notify registered audio device callbacks, which is how a
        // plug or unplug reaches the service.
        audio.addOutputDevice(headset, true);
        mLooper.idle();
        assertTrue(mCooler.isHeadsetOn());
        audio.removeOutputDevice(headset, true);
        mLooper.idle();
        assertFalse(mCooler.isHeadsetOn());
    }

    /**
     * Packs the LED settings into a Bundle under the keys these tests use, broadcasts it as
     * led_param with the update action, and idles so the service handles it. The arc holds
     * comma-separated hex colours.
     */
    private void sendLedParam(String anim, String color, int cycle, String arc) {
        Bundle b = new Bundle();
        b.putString("anim_type", anim);
        b.putString("color_type", color);
        b.putInt("cyc_duration", cycle);
        b.putString("picker_arc", arc);
        mApp.sendBroadcast(new Intent(CoolerService.UPDATE_LED_PARAM_ACTION).putExtra("led_param", b));
        mLooper.idle();
    }

    @Test
    public void ledBroadcastsSetTheLedFrameAndShutItDown() {
        connect();
        // Mono breath with the arc 000000,12AB34 puts 12ab34 into the frame, so the arc's second
        // colour is the one used.
        sendLedParam("logo_breath", "mono", 0, "000000,12AB34");
        assertEquals("2a01000003000101010812ab34000000000000000000ffffff"
                + "2222100000222210000022221000000707", hex(mCooler.getLedFrame(), 0, 42));
        // Colorful rainbow frames carry none of the arc colours.
        sendLedParam("logo_rainbow", "colorful", 2, "000000,12AB34");
        assertEquals("2a010000030001010108ff000000ff000000ff000000ffffff"
                + "666610c300666610c500666610c6000707", hex(mCooler.getLedFrame(), 0, 42));
        // any other animation keeps the colour on; a short arc value gives colour 0
        sendLedParam("logo_keep_on", "colorful", 1, "FF0000");
        assertEquals("2a010000030000000008000000000000000000000000ffffff"
                + "444410c300444410c500444410c6000707", hex(mCooler.getLedFrame(), 0, 42));
        assertTrue(mCooler.isLedOn());
        mApp.sendBroadcast(new Intent(CoolerService.SHUTDOWN_LED_ACTION));
        mLooper.idle();
        assertFalse(mCooler.isLedOn());
    }

    @Test
    public void exLightServiceReadsAndWritesLightValuesThroughTheListener() throws Exception {
        // Runs before connect: the listener exists as soon as the harness has started the service.
        ExLightService exLight = mHost.getExLight();
        assertTrue(exLight.hasListener());
        exLight.writeValue("logo_on_off", "false");
        // A value put straight into the store comes back through the light service's readValue, so
        // both use the same table.
        ExLightSQLiteOpenHelper.instance().putStrValue("logo_anim_name", "logo_rainbow");
        assertEquals("logo_rainbow", exLight.readValue("logo_anim_name"));
        connect(); // the logo switch written by the service keeps the LED off
        // Once connected, the frame is still built and sent, but the stored logo switch keeps the
        // LED off.
        assertNotNull(mCooler.getLedFrame());
        assertFalse(mCooler.isLedOn());
    }

    /**
     * Returns the value of the most recent smart-policy trigger and checks that it was raised for
     * the app's package.
     */
    private String lastSmartPolicyValue() {
        List<String[]> triggers = mHost.getSmartPolicy().getTriggers();
        String[] last = triggers.get(triggers.size() - 1);
        assertEquals("com.mivarex.toolbox", last[0]);
        return last[1];
    }

    @Test
    public void highCoolingAndAiModeTriggerSmartPolicy() {
        connect(); // AI mode
        assertEquals("{\"onoff\":\"1\"}", lastSmartPolicyValue());
        click(R.id.mode_low);
        assertEquals("{\"onoff\":\"0\"}", lastSmartPolicyValue());
        click(R.id.mode_high);
        assertEquals("{\"onoff\":\"1\"}", lastSmartPolicyValue());
        // Detaching the cooler turns the policy off even though high mode stays selected.
        mCooler.setAttached(false);
        mLooper.idle();
        assertEquals("{\"onoff\":\"0\"}", lastSmartPolicyValue());
    }

    /**
     * Calls the service's dump with no file descriptor and no arguments, and captures what it
     * prints.
     */
    private String dump() {
        StringWriter out = new StringWriter();
        mService.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    @Test
    public void dumpPrintsServiceAndCoolerState() {
        // Before any connection the dump reports that there is no cooler.
        assertTrue(dump().contains("mCooler is null"));
        connect();
        click(R.id.mode_high);
        String dump = dump();
        assertTrue(dump, dump.contains("mFanGear:GEAR3") && dump.contains("mSemiGear:GEAR4"));
        // 1.0.0, 80 and attached are the state the simulated cooler starts with.
        assertTrue(dump, dump.contains("mFirmwareVersion='1.0.0'") && dump.contains("mConnected=true")
                && dump.contains("mBatteryLevel=80") && dump.contains("mAttached=true"));
    }

    @Test
    public void exLightStoreKeepsTypedValuesAndValueMaps() {
        ExLightSQLiteOpenHelper db = ExLightSQLiteOpenHelper.instance();
        // A missing key returns the given default.
        assertEquals(7, db.getIntValue("k_int", 7));
        db.putIntValue("k_int", 3);
        // A second put overwrites the first, so 5 is read back.
        db.putIntValue("k_int", 5);
        assertEquals(5, db.getIntValue("k_int", 7));
        db.putStrValue("k_int", "x");
        // A non-numeric string under the key makes getIntValue fall back to the default.
        assertEquals(7, db.getIntValue("k_int", 7));
        assertTrue(db.getBoolValue("k_bool", true));
        db.putStrValue("k_bool", "yes");
        // Only the stored text true counts as true, so "yes" reads as false even with a true
        // default.
        assertFalse(db.getBoolValue("k_bool", true));
        db.putStrValue("k_str", "");
        // An empty stored string reads as missing and returns the default.
        assertEquals("d", db.getStrValue("k_str", "d"));

        Map<String, String> map = new HashMap<>();
        map.put("db_column_key", "k_map");
        map.put("db_column_val", "TRUE");
        db.setValueMap(map);
        // The value-map form stores a boolean-like value in lower case: TRUE is saved as true.
        assertEquals("true", db.getStrValue("k_map", null));
        map.put("db_column_val", "");
        // An empty value does not overwrite, so the key keeps true; getValueMap then replaces the
        // map's "on" with the stored true.
        db.setValueMap(map);
        map.put("db_column_val", "on");
        db.getValueMap(map);
        assertEquals("true", map.get("db_column_val"));
        map.put("db_column_val", "abc");
        db.setValueMap(map);
        // A value that is not true is stored as false.
        assertEquals("false", db.getStrValue("k_map", null));
        map.clear();
        map.put("db_column_key", "k_none");
        // Reading a key that was never stored adds no db_column_val entry to the map.
        db.getValueMap(map);
        assertFalse(map.containsKey("db_column_val"));
    }

    /** The service's key sound is only reachable through its private fields. */
    private ShadowSoundPool sound() throws Exception {
        // Two reflective hops: the service's sound wrapper, then the SoundPool inside it, whose
        // shadow records played resources.
        Field pool = CoolerService.class.getDeclaredField("mCoolerSoundPool");
        pool.setAccessible(true);
        Field sound = CoolerSoundPool.class.getDeclaredField("soundPool");
        sound.setAccessible(true);
        return shadowOf((SoundPool) sound.get(pool.get(mService)));
    }

    /**
     * Renders bytes from index from up to but not including to as two lowercase hex digits each,
     * so (10, 13) gives six characters; %02x prints a byte's unsigned value, so -1 becomes ff.
     */
    static String hex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }
}
