/*
 * Drives the settings activities as a user would. Each test builds an activity with Robolectric,
 * finds preference rows in its RecyclerView by title text, and clicks them or picks dialog
 * entries. It then checks the started intents, the toasts, the values stored through
 * ExLightSQLiteOpenHelper and the frames the simulated cooler received. setUp empties the light
 * table and builds a fresh AppHarness, so stored values and the cooler start anew in each test.
 * The 3000dp-high qualifier lets the list bind every row at once, which row needs because it only
 * searches bound children.
 */
package com.mivarex.toolbox.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivarex.toolbox.AppHarness;
import com.mivarex.toolbox.MainActivity;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.ToolkitApp;
import com.mivarex.toolbox.database.ExLightSQLiteOpenHelper;
import com.mivarex.toolbox.settings.component.ColorPickArcView;
import com.mivarex.toolbox.settings.component.ColorPickGradientBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, driven through their rows as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SettingsScreensTest {
    /**
     * Emptied in setUp so each test starts from a clean light table.
     */
    private final ExLightSQLiteOpenHelper mDb = ExLightSQLiteOpenHelper.instance();
    private AppHarness mApp;
    private ToolkitApp mToolkit;

    @Before
    public void setUp() {
        mDb.clearExLightTableData();
        mApp = new AppHarness();
        // The application object, used to read and save the bonded cooler's address.
        mToolkit = (ToolkitApp) ToolkitApp.context();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every post due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume; the 300 ms idle then lets the screen's delayed
        // posts run before the test looks at it.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }

    private static Intent subLogo() {
        // These extras make ExLightSettingsActivity show the logo sub page, the same extras the
        // logo row on SettingLightActivity sends.
        return new Intent().putExtra("type", "sub_settings").putExtra("fragment", SubLogo.class.getName());
    }

    /** The shown row whose title reads the given string, or null. */
    private static View row(Activity activity, int titleRes) {
        // Takes the first shown RecyclerView in depth-first order.
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(android.R.id.title);
            // Hidden rows are skipped, so a row hidden by a policy reads as null, which the show
            // and hide asserts rely on.
            if (row.getVisibility() == View.VISIBLE && text != null && title.equals(text.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        // isShown also needs every ancestor visible, so a view inside a hidden row or container is
        // not found.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Activity activity, int titleRes) {
        // Fails the test with a NullPointerException when no shown row has the title.
        row(activity, titleRes).performClick();
        idle(300);
    }

    /** Opens a list row's dialog and picks an entry. */
    private static void choose(Activity activity, int titleRes, int entry) {
        row(activity, titleRes).performClick();
        // Runs the click's posted work so the list dialog exists before it is fetched as the
        // latest dialog.
        idle(0);
        // Picks the entry by its position in the dialog's list, counting from 0.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        idle(300);
    }

    private String started(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so null means nothing
        // was started since the last call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsMain_firmwareRow_entries_unbond() {
        // Set before connecting so the main screen has a version to hand to the settings screen.
        mApp.cooler().setFirmwareVersion("2.3.4");
        MainActivity main = mApp.connect();
        main.findViewById(R.id.label_more).performClick();
        // Built from the intent the More button started, then recreated, so the version text must
        // survive recreation.
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate().get(); // e.g. rotated
        idle(300);
        assertEquals("Firmware version: 2.3.4", text(settings, R.id.firmware_version));
        assertTrue(settings.findViewById(R.id.unbond_button).isEnabled());

        // With a connected cooler each entry starts its own page.
        click(settings, R.string.setting_light);
        assertEquals(SettingLightActivity.class.getName(), started(settings));
        click(settings, R.string.setting_fast_cold);
        assertEquals(OneKeySettingActivity.class.getName(), started(settings));

        settings.findViewById(R.id.unbond_button).performClick();
        // On this confirmation the negative button unbonds; the positive one cancels, as the next
        // test shows. The asserts expect the screen finishing, both ends of the link down and the
        // saved address back to the default.
        mApp.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        idle(300);
        assertTrue(settings.isFinishing());
        assertFalse(mApp.service().isPeripheralConnected());
        assertFalse(mApp.cooler().isConnected());
        assertEquals(ToolkitApp.DeviceAddressDefault, mToolkit.readBleDeviceAddress());
    }

    @Test
    public void settingsMain_entriesNeedSavedAndConnectedCooler() {
        // No saved cooler: unbond and both entries disabled, an empty version hides the row.
        SettingsMainActivity settings = open(SettingsMainActivity.class,
                new Intent(mToolkit, SettingsMainActivity.class).putExtra(SettingsMainActivity.FIRMWARE_VERSION, ""));
        assertFalse(settings.findViewById(R.id.unbond_button).isEnabled());
        assertFalse(settings.findViewById(R.id.firmware_version).isShown());
        click(settings, R.string.setting_light);
        click(settings, R.string.setting_fast_cold);
        assertNull(started(settings));
        // Robolectric resets toasts between tests, so null means these clicks showed no toast.
        assertNull(ShadowToast.getLatestToast());

        // Saved but not connected: enabled, a click only toasts; Cancel keeps the cooler.
        mToolkit.saveBleDeviceInfo(mApp.host().getBluetoothAdapter().getRemoteDevice(mApp.cooler().getAddress()));
        // Opened again without the version extra, so it reads the saved cooler on creation.
        settings = open(SettingsMainActivity.class, new Intent(mToolkit, SettingsMainActivity.class));
        click(settings, R.string.setting_light);
        assertEquals(settings.getString(R.string.cooler_light_not_connected), ShadowToast.getTextOfLatestToast());
        click(settings, R.string.setting_fast_cold);
        assertEquals(settings.getString(R.string.cooler_fastkey_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(started(settings));
        settings.findViewById(R.id.unbond_button).performClick();
        mApp.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.isFinishing());
        // Cancel leaves both the screen and the saved address as they were.
        assertEquals(mApp.cooler().getAddress(), mToolkit.readBleDeviceAddress());
    }

    @Test
    public void upgradeCheck_answeredAfterLeaving() {
        // The upgrade check is held in a paused executor, so the screen can be left before the
        // check answers.
        PausedExecutorService checks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(checks);
        // A newer app release gives the check an answer to deliver.
        AppHarness.versionServer().publish("app", "APP1.2.10", "", "toolbox-1.2.10.apk", null);
        ActivityController<SettingsMainActivity> controller =
                Robolectric.buildActivity(SettingsMainActivity.class).setup();
        click(controller.get(), R.string.setting_upgrade);
        controller.pause().stop(); // Home: the answer is dropped, the row can be tapped again
        // runAll runs the held check on the test thread; idle(0) then delivers its result through
        // the main looper while the screen is stopped.
        checks.runAll();
        idle(0);
        controller.start().resume();
        // The row is enabled again after returning, since the dropped answer did not leave the
        // check pending.
        assertTrue(row(controller.get(), R.string.setting_upgrade).isEnabled());

        click(controller.get(), R.string.setting_upgrade);
        controller.pause().stop().destroy(); // Back: the answer finds no screen
        // No asserts follow: the test passes as long as delivering the answer to a destroyed
        // screen does not throw.
        checks.runAll();
        idle(0);
        // This class does not extend UpdateTestBase, so it withdraws the app release from the
        // shared server itself.
        AppHarness.versionServer().publish("app", "APP0", "", "none", null);
    }

    @Test
    public void oneKeySettings_switchesStored() {
        OneKeySettingActivity page = open(OneKeySettingActivity.class, new Intent());
        // Each click flips one switch. Sound and vibration end "false" after one click and exlight
        // "true" after two, so all three start on.
        click(page, R.string.one_key_sound);
        click(page, R.string.one_key_vibration);
        click(page, R.string.one_key_exlight);
        click(page, R.string.one_key_exlight);
        assertEquals("false", mDb.getStrValue("sound_feedback_on_off", null));
        assertEquals("false", mDb.getStrValue("vibration_feedback_on_off", null));
        assertEquals("true", mDb.getStrValue("exlight_feedback_on_off", null));
        page = open(OneKeySettingActivity.class, new Intent()); // shown again as stored
        // find searches inside the row for its Switch widget.
        assertFalse(find(row(page, R.string.one_key_vibration), Switch.class).isChecked());
        assertTrue(find(row(page, R.string.one_key_exlight), Switch.class).isChecked());
    }

    @Test
    public void logoLight_valuesStored_ledSet_previewSent() {
        // Connected first, so the page's changes reach the simulated cooler.
        mApp.connect();
        ActivityController<ExLightSettingsActivity> controller =
                Robolectric.buildActivity(ExLightSettingsActivity.class, subLogo()).setup();
        idle(300);
        ExLightSettingsActivity page = controller.get();
        // The last event the host's ExLight recorded shows that opening the page started a logo
        // preview.
        assertEquals("logo_preview_start", lastEvent().get("name"));

        // Moving the cycle seek bar stores its progress, 2, as logo_cycle_dur_lv.
        find(row(page, R.string.exlight_cycle_duration), SeekBar.class).setProgress(2);
        ColorPickArcView arc = find(page.getWindow().getDecorView(), ColorPickArcView.class);
        // 100 px right of and 40 px below the centre lies at about 22 degrees, inside the slice
        // the comment names.
        touch(arc, arc.getWidth() / 2 + 100, arc.getHeight() / 2 + 40); // the first slice, 0-45 degrees
        idle(300);
        assertEquals(2, mDb.getIntValue("logo_cycle_dur_lv", -1));
        // The arc value and the logo colour are stored alike, so the picker writes both.
        assertEquals("000000,CC0000", mDb.getStrValue("logo_color_arc_val", null));
        assertEquals("000000,CC0000", mDb.getStrValue("logo_color_val", null));
        byte[] led = mApp.cooler().getLedFrame();
        assertTrue(mApp.cooler().isLedOn());
        assertEquals(1, led[6]); // breathing
        // Bytes 10 to 12 of the frame carry the picked CC0000, byte for byte.
        assertArrayEquals(new byte[] {(byte) 0xCC, 0, 0}, new byte[] {led[10], led[11], led[12]});

        choose(page, R.string.exlight_anim_style, 0); // always on
        // Picking entry 0 stores logo_keep_on, and the next frame sent to the cooler has 0 at byte
        // 6.
        assertEquals("logo_keep_on", mDb.getStrValue("logo_anim_name", null));
        assertEquals(0, mApp.cooler().getLedFrame()[6]);

        // Clicking the on row turns the light off: "false" is stored and the cooler gets a frame
        // that leaves its LED off.
        click(page, R.string.exlight_on);
        assertEquals("false", mDb.getStrValue("logo_on_off", null));
        assertFalse(mApp.cooler().isLedOn());
        controller.pause().stop();
        // Stopping the page ends the preview.
        assertEquals("logo_preview_ended", lastEvent().get("name"));
    }

    @Test
    public void logoLight_showHideRules() {
        ExLightSettingsActivity page = open(ExLightSettingsActivity.class, subLogo());
        // Breathing in a single colour: colour mode, cycle speed and the arc picker, no colour bars.
        assertNotNull(row(page, R.string.exlight_color_type));
        assertNotNull(row(page, R.string.exlight_cycle_duration));
        assertNotNull(find(page.getWindow().getDecorView(), ColorPickArcView.class));
        assertNull(find(page.getWindow().getDecorView(), ColorPickGradientBarView.class));

        choose(page, R.string.exlight_color_type, 1); // colourful: no pickers, no colour category
        assertNull(find(page.getWindow().getDecorView(), ColorPickArcView.class));
        assertNull(row(page, R.string.exlight_color));

        choose(page, R.string.exlight_anim_style, 0); // always on overrides: the arc again, no type or cycle
        assertNull(row(page, R.string.exlight_color_type));
        assertNull(row(page, R.string.exlight_cycle_duration));
        assertNotNull(row(page, R.string.exlight_color));
        assertTrue(find(page.getWindow().getDecorView(), ColorPickArcView.class).isEnabled());

        click(page, R.string.exlight_on); // off: the rest disabled
        // When turned off, the switch row shows its off title, so it is looked up by exlight_off
        // from here on.
        assertNotNull(row(page, R.string.exlight_off));
        assertFalse(row(page, R.string.exlight_anim_style).isEnabled());
        // The arc picker is still shown but disabled.
        assertFalse(find(page.getWindow().getDecorView(), ColorPickArcView.class).isEnabled());
    }

    @Test
    public void lightPages_summaries_enabledStates_entries() {
        SettingLightActivity light = open(SettingLightActivity.class, new Intent());
        click(light, R.string.exlight_logo_light);
        // The logo row opens ExLightSettingsActivity on the logo sub page.
        Intent logo = shadowOf(light).getNextStartedActivity();
        assertEquals(ExLightSettingsActivity.class.getName(), logo.getComponent().getClassName());
        assertEquals("sub_settings", logo.getStringExtra("type"));
        assertEquals(SubLogo.class.getName(), logo.getStringExtra("fragment"));
        click(light, R.string.exlight_scenes);
        Intent scenes = shadowOf(light).getNextStartedActivity();
        assertEquals(ExLightSettingsActivity.class.getName(), scenes.getComponent().getClassName());
        // The scenes row opens the same activity with no type extra, which is its scenes list.
        assertNull(scenes.getStringExtra("type"));

        // Stored before the scenes page opens, so its summaries reflect them.
        mDb.putStrValue("logo_anim_name", "logo_keep_on");
        mDb.putBoolValue("incoming_call_on_off", false);
        ActivityController<ExLightSettingsActivity> controller =
                Robolectric.buildActivity(ExLightSettingsActivity.class, scenes).setup();
        idle(300);
        Activity page = controller.get();
        // Stored values give "Always on" and "Off"; music and charging were never stored and show
        // "Default" and "On".
        assertEquals("Always on", summary(page, R.string.exlight_logo_light));
        assertEquals("Off", summary(page, R.string.exlight_incoming_call));
        assertEquals("Default", summary(page, R.string.exlight_music));
        assertEquals("On", summary(page, R.string.exlight_charging));
        assertTrue(row(page, R.string.exlight_boot).isEnabled());
        click(page, R.string.exlight_logo_light);
        assertEquals(SubLogo.class.getName(), shadowOf(page).getNextStartedActivity().getStringExtra("fragment"));

        mDb.putBoolValue("exlight_on_off", false); // read again on return: every scene disabled
        // Pausing and resuming the page makes it read the stored state again.
        controller.pause().resume();
        idle(300);
        assertFalse(row(page, R.string.exlight_boot).isEnabled());
        click(page, R.string.exlight_logo_light);
        // With the master switch off, clicking a scene starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    private static String summary(Activity activity, int titleRes) {
        return ((TextView) row(activity, titleRes).findViewById(android.R.id.summary)).getText().toString();
    }

    private Map lastEvent() {
        // The newest of the events the host's ExLight has recorded.
        return mApp.host().getExLight().getEvents().get(mApp.host().getExLight().getEvents().size() - 1);
    }

    private static void touch(View view, float x, float y) {
        // Down and up at the same point and time make a tap, not a drag. Both events go straight
        // to the view rather than through the window.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
