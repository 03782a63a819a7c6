/*
 * Checks the main screen's behaviour against simulated cooler and phone state under Robolectric.
 * Each test builds an AppHarness, starts or connects MainActivity through it, changes readings,
 * the battery, attachment, permissions or the build ID, idles for the screen's timed updates, and
 * then inspects views, dialogs, toasts and popup windows. Several tests start the activity a
 * second time in the same test to show that a dismissed guide, notice or tip is remembered and not
 * shown again.
 */
package com.mivarex.toolbox;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.mivarex.toolbox.host.CoolerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * isShown needs the view and every ancestor to be visible, so a view inside a hidden layout
     * counts as not shown.
     */
    private static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    @Test
    public void startShowsDisconnectedScreenGuideAndNoticeUntilDismissed() {
        AppHarness h = new AppHarness();
        MainActivity a = h.start();
        ToolkitApp app = (ToolkitApp) a.getApplication();
        // The application created for the activity is the same object that ToolkitApp.context()
        // returns.
        assertSame(app, ToolkitApp.context());
        // With nothing stored, the read device address is the app's default.
        assertEquals(ToolkitApp.DeviceAddressDefault, app.readBleDeviceAddress());
        assertTrue(ShadowLog.getLogsForTag("MiStatInterface").stream().anyMatch(l -> l.msg.startsWith("initialize")));

        assertEquals(a.getString(R.string.connect), h.text(R.id.search_dev));
        assertEquals("--℃", h.text(R.id.device_touch_value));
        assertFalse(shown(a, R.id.battery_image));
        assertFalse(shown(a, R.id.connected_bottom_layout));
        assertTrue(shown(a, R.id.cooler_guide_layout));
        VideoView video = a.findViewById(R.id.cooler_guide_video);
        assertEquals("android.resource://com.mivarex.toolbox/" + R.raw.guide_video, shadowOf(video).getVideoURIString());
        assertTrue(shown(a, R.id.cooler_guide_button));
        assertFalse(shown(a, R.id.cooler_func_hint));
        // With the default build ID no old-OS warning appears, but the unsupported-phone notice
        // does; h.dialog returns null when no dialog with that message is found.
        assertNull(h.dialog(R.string.dialog_os_warning));
        Dialog notice = h.dialog(R.string.non_skyw_warning);

        a.findViewById(R.id.cooler_guide_know).performClick();
        h.click(notice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shown(a, R.id.cooler_guide_layout));
        // The guide button reopens the guide, and the function hint is shown from now on.
        a.findViewById(R.id.cooler_guide_button).performClick();
        assertTrue(shown(a, R.id.cooler_guide_layout));
        assertTrue(shown(a, R.id.cooler_func_hint));

        // A second start in the same test shows that the dismissed guide and notice are
        // remembered.
        a = h.start();
        assertFalse(shown(a, R.id.cooler_guide_layout));
        assertFalse(shown(a, R.id.cooler_guide_button));
        assertTrue(shown(a, R.id.cooler_func_hint));
        assertNull(h.dialog(R.string.non_skyw_warning));
    }

    @Test
    public void refusedPermissionsAreListedWithSettingsAndCancel() {
        AppHarness h = new AppHarness(false, true);
        MainActivity a = h.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH, asked.requestedPermissions[0]);
        // Nine permissions are requested, with BLUETOOTH first.
        assertEquals(9, asked.requestedPermissions.length);
        shadowOf(a).getNextStartedActivityForResult(); // the system's permission request
        int[] results = new int[9];
        // Refuses four of the nine requested permissions and grants the rest, wherever they sit in
        // the request.
        for (int i = 0; i < 9; i++) {
            boolean refused = Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE).contains(asked.requestedPermissions[i]);
            results[i] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each refused permission has its own line ending in a newline; VIBRATE appears as its raw
        // permission name, while the others use their string resources.
        String list = a.getString(R.string.permission_location) + "\n" + Manifest.permission.VIBRATE + "\n"
                + a.getString(R.string.permission_phone_state) + "\n" + a.getString(R.string.permission_storage) + "\n";
        assertEquals(a.getString(R.string.check_permission_fail_message, list),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the system's app details page for this package.
        h.click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", a.getPackageName(), null), settings.intent.getData());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(a).receiveResult(settings.intent, 0, null);
        // Coming back from settings requests again only the permissions the shadow still reports
        // as not granted: 9 minus the newly granted location one leaves 8.
        asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(8, asked.requestedPermissions.length);

        // Refusing again and pressing the negative button finishes the activity.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        h.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void temperaturesShowBatteryAndThermistorAndDashWhenDisconnected() {
        AppHarness h = new AppHarness();
        h.host().getThermalSensors().setTemperatures(30f, 36.6f);
        h.cooler().setThermistorMillivolts(187); // 40.3 ℃ by the app's conversion
        h.start();
        h.idle(8000);
        // The second reading of 36.6 ℃ shows as 37 ℃ once an 8 s reading has run, even while no
        // cooler is connected.
        assertEquals("37℃", h.text(R.id.battery));
        assertEquals("--℃", h.text(R.id.device_touch_value));
        h.connect();
        // The cooler's 40.3 ℃ shows with no fraction as 40 ℃.
        assertEquals("40℃", h.text(R.id.device_touch_value));
        h.cooler().disconnect();
        h.idle(8000);
        // After the disconnect and the next reading, the cooler value is back to the dash, while
        // the battery value is unchanged.
        assertEquals("--℃", h.text(R.id.device_touch_value));
        assertEquals("37℃", h.text(R.id.battery));
    }

    // formatTemperature: no fraction digits, half-even, negative means no reading
    @Test
    public void temperatureRounding() {
        AppHarness h = new AppHarness();
        h.start();
        // 36.5 gives 36 and 37.5 gives 38, because a tie goes to the even neighbour; 0.4 gives 0,
        // and -0.5 is shown as the dash.
        float[] readings = {36.5f, 37.5f, 0.4f, -0.5f};
        String[] expected = {"36℃", "38℃", "0℃", "--℃"};
        for (int i = 0; i < readings.length; i++) {
            h.host().getThermalSensors().setTemperatures(30f, readings[i]);
            h.idle(8000);
            assertEquals(expected[i], h.text(R.id.battery));
        }
    }

    /**
     * Returns -1 for the charging animation, and otherwise the resource ID the icon drawable was
     * created from.
     */
    private static int batteryIcon(MainActivity a) {
        Drawable d = ((ImageView) a.findViewById(R.id.battery_image)).getDrawable();
        return d instanceof AnimationDrawable ? -1 : shadowOf(d).getCreatedFromResId();
    }

    // The icon index at its edges (level / 10)
    @Test
    public void batteryIconChargingLowDialogAndToasts() {
        AppHarness h = new AppHarness();
        CoolerDevice cooler = h.cooler();
        cooler.setBatteryLevel(100);
        MainActivity a = h.connect();
        assertEquals("100", h.text(R.id.battery_level));
        // Level 100 gives icon 10; later 19 and 10 both give icon 1, and 9 gives icon 0.
        assertEquals(R.drawable.ic_battery_level_10, batteryIcon(a));

        // A plugged USB cable swaps in a running charging animation; unplugging stops it and
        // brings back the level icon.
        cooler.setUsbPlugged(true);
        h.idle(100);
        AnimationDrawable charging = (AnimationDrawable) ((ImageView) a.findViewById(R.id.battery_image)).getDrawable();
        assertTrue(charging.isRunning());
        cooler.setUsbPlugged(false);
        h.idle(100);
        assertFalse(charging.isRunning());
        assertEquals(R.drawable.ic_battery_level_10, batteryIcon(a));

        int toasts = ShadowToast.shownToastCount();
        cooler.setBatteryLevel(19);
        h.idle(100);
        assertEquals(R.drawable.ic_battery_level_1, batteryIcon(a));
        // Dropping to 19 raises one low-battery toast and opens the low-battery dialog.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.battery_level_low), ShadowToast.getTextOfLatestToast());
        Dialog low = h.dialog(R.string.dialog_low_battery_message);
        int dialogs = ShadowDialog.getShownDialogs().size();
        cooler.setBatteryLevel(10);
        h.idle(100);
        assertEquals(R.drawable.ic_battery_level_1, batteryIcon(a));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Going down to 10 while the dialog is open adds neither a toast nor a second dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        h.click(low, DialogInterface.BUTTON_POSITIVE);
        cooler.setBatteryLevel(9);
        h.idle(100);
        assertEquals(R.drawable.ic_battery_level_0, batteryIcon(a));
        // After the dialog has been dismissed, 9 raises a second toast but the dialog does not
        // come back.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertNull(h.dialog(R.string.dialog_low_battery_message));
    }

    /**
     * Every mode button must have the same enabled state, and only the button with the given ID
     * may be selected.
     */
    private static void assertModes(MainActivity a, boolean enabled, int selected) {
        for (int id : new int[] {R.id.mode_ai, R.id.mode_low, R.id.mode_middle, R.id.mode_high}) {
            assertEquals(enabled, a.findViewById(id).isEnabled());
            assertEquals(id == selected, a.findViewById(id).isSelected());
        }
    }

    @Test
    public void detachedCoolerStopsAndAttachingRestoresMode() {
        AppHarness h = new AppHarness();
        CoolerDevice cooler = h.cooler();
        MainActivity a = h.connect();
        a.findViewById(R.id.mode_high).performClick();
        // 5.5 s covers the 5 s delay before the semiconductor gear is sent.
        h.idle(5500);
        assertEquals(3, cooler.getFanGear());
        assertEquals(4, cooler.getSemiconductorGear());

        cooler.setAttached(false);
        h.idle(100);
        assertEquals(a.getString(R.string.cooler_not_attached), h.text(R.id.connected_bottom_text_hint));
        // Detaching disables all mode buttons but keeps high selected, and both gears drop to 0.
        assertModes(a, false, R.id.mode_high);
        assertEquals(0, cooler.getFanGear());
        assertEquals(0, cooler.getSemiconductorGear());

        cooler.setAttached(true);
        // Reattaching resends the remembered high mode, and after the delay its hint and gears (3,
        // 4) are back.
        h.idle(5500);
        assertEquals(a.getString(R.string.mode_high_hint), h.text(R.id.connected_bottom_text_hint));
        assertModes(a, true, R.id.mode_high);
        assertEquals(3, cooler.getFanGear());
        assertEquals(4, cooler.getSemiconductorGear());
    }

    @Test
    public void threeTipsOneAfterAnotherThenRemembered() {
        AppHarness h = new AppHarness();
        MainActivity a = h.connect();
        int[] titles = {R.string.pop_guide_battery_indicator, R.string.pop_guide_smart_indicator,
                R.string.pop_guide_fast_cold_indicator};
        PopupWindow tip = null;
        // Each tip appears 1 s after connecting or after the previous one is closed, in the order
        // of titles; its know button closes it.
        for (int title : titles) {
            h.idle(1000);
            tip = shadowOf(a.getApplication()).getLatestPopupWindow();
            assertTrue(tip.isShowing());
            assertEquals(a.getString(title), ((TextView) tip.getContentView().findViewById(R.id.tip_title)).getText().toString());
            tip.getContentView().findViewById(R.id.tip_know).performClick();
            assertFalse(tip.isShowing());
        }
        h.idle(1000);
        // No fourth popup follows, so the latest one is still the last tip.
        assertSame(tip, shadowOf(a.getApplication()).getLatestPopupWindow());

        h.start();
        h.idle(1500);
        // A new start in the same test shows no tips again.
        assertSame(tip, shadowOf(a.getApplication()).getLatestPopupWindow());
    }

    // Constants: channel, unsupported phone (Build.ID "SKYW…") and old OS (MPX..MP2 on the
    // stand-in phone, an overseas build, with a SKYW build ID)
    @Test
    public void buildIdDecidesNoticesAndChannelIsMain() {
        assertTrue(Constants.isMainVersion());
        String[] ids = {"SKYW2001.MPX", "SKYW2001.mp0", "SKYW2001.MP2", "SKYW2001.MP3", "ALR1.2001.MP1"};
        // MPX, mp0 and MP2 after a SKYW prefix count as old, MP3 does not, and an ID without that
        // prefix is not old either.
        boolean[] old = {true, true, true, false, false};
        for (int i = 0; i < ids.length; i++) {
            ShadowBuild.setId(ids[i]);
            assertEquals(ids[i], old[i], Constants.isOSVersionOld());
        }
        ShadowBuild.setId("SKYW2001.MP1");
        AppHarness h = new AppHarness();
        h.start();
        // A SKYW build ID suppresses the unsupported-phone notice and shows the old-OS warning
        // instead.
        assertNull(h.dialog(R.string.non_skyw_warning));
        Dialog notice = h.dialog(R.string.dialog_os_warning);
        notice.onBackPressed();
        // Back does not dismiss this warning; only its buttons do.
        assertTrue(notice.isShowing());
        h.click(notice, DialogInterface.BUTTON_NEGATIVE);
        h.start();
        // Once dismissed with the negative button, the warning is not shown on the next start.
        assertNull(h.dialog(R.string.dialog_os_warning));
    }
}
