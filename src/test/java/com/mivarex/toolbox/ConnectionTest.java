/*
 * Runs the whole app through AppHarness to check the connect flow as a user sees it. That covers
 * the Bluetooth and location prompts, the scan dialog and its list, the timeouts for a picked and
 * for a saved cooler, and what the service and screen show once linked and after the link drops.
 * Time moves only through AppHarness.idle, so each timeout is checked by idling to just before and
 * just after it.
 */
package com.mivarex.toolbox;

import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivarex.toolbox.host.CoolerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Extra coolers at other addresses for the scan list; UNNAMED gets no name.
     */
    private static final String SECOND = "C0:01:E5:00:00:02";
    private static final String UNNAMED = "C0:01:E5:00:00:03";

    /**
     * Collects the label text of each scan-result row, in adapter order.
     */
    private static List<String> rows(Dialog scan) {
        RecyclerView results = scan.findViewById(R.id.scan_results);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) results.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectAsksForBluetoothAndLocationThenScansAndPairs() {
        AppHarness h = new AppHarness(true, false);
        MainActivity a = h.start();
        h.dismissNotices();
        BluetoothAdapter adapter = h.host().getBluetoothAdapter();
        h.host().setBluetoothOn(false);
        a.findViewById(R.id.search_dev).performClick();
        // With Bluetooth off, Connect asks the system to enable it instead of scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());

        h.host().setBluetoothOn(true);
        h.host().setLocationOn(false);
        a.findViewById(R.id.search_dev).performClick();
        // With location off, a dialog explains why, and its positive button opens the location
        // settings.
        h.click(h.dialog(R.string.turn_on_location_service_msg), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        h.host().setLocationOn(true);
        a.findViewById(R.id.search_dev).performClick();
        // A minute into this scan the dialog is cancelled, and the next scan then starts its own
        // timer from zero.
        h.idle(60000);
        h.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // its timeout goes with it
        a.findViewById(R.id.search_dev).performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        // The scan dialog stays open for 120 s: it is still showing at 119 s, gone at 120 s, and
        // followed by the no-device dialog.
        h.idle(119000);
        assertTrue(scan.isShowing());
        h.idle(1000);
        assertFalse(scan.isShowing());
        Dialog none = h.dialog(R.string.no_ble_device_msg);

        h.cooler().install(adapter);
        new CoolerDevice(SECOND).install(adapter);
        shadowOf(adapter.getRemoteDevice(SECOND)).setName("黑鲨散热背夹");
        new CoolerDevice(UNNAMED).install(adapter);
        shadowOf(adapter.getRemoteDevice(UNNAMED)).setName(null);
        // Closing the no-device dialog with its negative button starts a new scan, which the
        // latest dialog now shows.
        h.click(none, DialogInterface.BUTTON_NEGATIVE);
        scan = ShadowDialog.getLatestDialog();
        h.idle(1500);
        // The cooler with no name is listed by its address.
        assertEquals(Arrays.asList(CoolerDevice.NAME, CoolerDevice.NAME, UNNAMED), rows(scan));

        ((RecyclerView) scan.findViewById(R.id.scan_results)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.text).performClick();
        assertFalse(scan.isShowing());
        // Picking a row closes the dialog, saves the address and shows the ready text until the
        // link is up.
        assertEquals(a.getString(R.string.ready_to_connect), h.text(R.id.search_dev));
        assertEquals(CoolerDevice.DEFAULT_ADDRESS, ((ToolkitApp) a.getApplication()).readBleDeviceAddress());
        h.idle(2000);
        assertTrue(h.cooler().isConnected());
        assertTrue(a.findViewById(R.id.connected_bottom_layout).isShown());
    }

    // A picked cooler gets 30 s to connect
    @Test
    public void pickedCoolerThatNeverAnswersIsForgottenAfter30s() {
        AppHarness h = new AppHarness();
        MainActivity a = h.start();
        h.dismissNotices();
        // A null interceptor keeps the connection request from being answered.
        shadowOf(h.host().getBluetoothAdapter().getRemoteDevice(CoolerDevice.DEFAULT_ADDRESS)).setGattConnectionInterceptor(null);
        h.pickCooler();
        ToolkitApp app = (ToolkitApp) a.getApplication();
        assertEquals(CoolerDevice.DEFAULT_ADDRESS, app.readBleDeviceAddress());
        h.idle(29000);
        // The button is still disabled at 29 s and enabled again by 30.5 s, so the 30 s limit lies
        // between. After it, the button text, toast and saved address all show the cooler as
        // forgotten.
        assertFalse(a.findViewById(R.id.search_dev).isEnabled());
        h.idle(1500);
        assertTrue(a.findViewById(R.id.search_dev).isEnabled());
        assertEquals(a.getString(R.string.connect), h.text(R.id.search_dev));
        assertEquals(a.getString(R.string.cooler_connect_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(ToolkitApp.DeviceAddressDefault, app.readBleDeviceAddress());
    }

    @Test
    public void savedCoolerReconnectsWithBluetoothAndConnectTimesOutAfter60s() {
        AppHarness h = new AppHarness();
        ((ToolkitApp) RuntimeEnvironment.getApplication()).saveBleDeviceInfo(h.host().getBluetoothAdapter().getRemoteDevice(CoolerDevice.DEFAULT_ADDRESS));
        MainActivity a = h.start();
        h.dismissNotices();
        h.idle(1000);
        assertTrue(h.service().isPeripheralConnected());
        assertTrue(a.findViewById(R.id.connected_bottom_layout).isShown());

        h.host().setBluetoothOn(false);
        h.idle(0);
        assertTrue(a.findViewById(R.id.disconnected_bottom_layout).isShown());
        h.cooler().disconnect();
        // Turning Bluetooth back on is enough to reconnect; no tap on Connect is needed.
        h.host().setBluetoothOn(true);
        h.idle(1000);
        assertTrue(h.cooler().isConnected());
        assertTrue(a.findViewById(R.id.connected_bottom_layout).isShown());

        h.cooler().disconnect();
        h.idle(0);
        a.findViewById(R.id.search_dev).performClick();
        assertEquals(a.getString(R.string.ready_to_connect), h.text(R.id.search_dev));
        // A tap while the saved cooler is gone waits 60 s: the ready text is still shown at 59 s,
        // and the hint dialog and Connect text appear by 60.5 s.
        h.idle(59000);
        assertEquals(a.getString(R.string.ready_to_connect), h.text(R.id.search_dev));
        h.idle(1500);
        assertNotNull(h.dialog(R.string.connecting_hint));
        assertEquals(a.getString(R.string.connect), h.text(R.id.search_dev));
    }

    @Test
    public void connectionReadsCoolerStateNotifiesAndDropResetsScreen() {
        AppHarness h = new AppHarness();
        CoolerDevice cooler = h.cooler();
        CoolerService service = h.service();
        cooler.setFirmwareVersion("2.3.4");
        cooler.setBatteryLevel(55);
        cooler.setUsbPlugged(true);
        // Two sensor readings are given; the notification title shows 37, the 36.6 reading
        // rounded, not 30.
        h.host().getThermalSensors().setTemperatures(30f, 36.6f);
        MainActivity a = h.connect();
        assertEquals("2.3.4", service.getPeripheralFirmwareVersion());
        assertEquals(55, service.getPeripheralBatteryLevel());
        assertTrue(service.isPeripheralCharging());
        assertTrue(service.isPeripheralAttached());
        assertEquals("55", h.text(R.id.battery_level));
        assertTrue(a.findViewById(R.id.battery_level).isShown());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.cooler_connected)));
        // Idling 8 s lets the service refresh the cooler's state and the foreground notification.
        h.idle(8000);
        assertEquals(a.getString(R.string.cooler_notify_mode_auto, 37), title(shadowOf(service).getLastForegroundNotification()));

        cooler.setBatteryLevel(15);
        h.idle(8000);
        assertEquals(15, service.getPeripheralBatteryLevel());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // At 15 percent the title switches to the low-battery form, with the same temperature.
        assertEquals(a.getString(R.string.cooler_notify_low_battery_level, 37), title(n));
        assertEquals(a.getString(R.string.battery_level_low), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        cooler.setAttached(false);
        // An attach change reaches the notification within 100 ms, without the 8 s wait.
        h.idle(100);
        assertEquals(a.getString(R.string.cooler_not_attached_title), title(shadowOf(service).getLastForegroundNotification()));

        cooler.disconnect();
        h.idle(100);
        assertEquals(a.getString(R.string.gatt_disconnect), ShadowToast.getTextOfLatestToast());
        // A dropped link stops the foreground service and returns the screen to the disconnected
        // layout.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(a.findViewById(R.id.disconnected_bottom_layout).isShown());
        assertFalse(a.findViewById(R.id.battery_image).isShown());
    }
}
