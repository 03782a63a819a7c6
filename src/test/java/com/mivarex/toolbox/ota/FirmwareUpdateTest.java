/*
 * Runs the cooler firmware update end to end under Robolectric. Each test publishes a release on
 * the shared version server, connects the simulated cooler, and follows the prompt tagged
 * ask_firmware_update. Depending on the test, that leads through download, transfer and
 * reconnection, or to the failure dialog, a recreated activity or the battery limit. connect
 * builds a fresh AppHarness, so mApp and mActivity are set only after it. recreate replaces
 * mActivity with the new instance, so dialogs are always fetched again through askDialog rather
 * than kept. Between steps, waitFor from the base class pumps the main looper.
 */
package com.mivarex.toolbox.ota;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.mivarex.toolbox.AppHarness;
import com.mivarex.toolbox.MainActivity;
import com.mivarex.toolbox.R;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateTest extends UpdateTestBase {
    private AppHarness mApp;
    private MainActivity mActivity;

    /** Starts the app and connects the cooler (firmware 1.0.0) through the scan dialog. */
    private void connect(int battery) {
        mApp = new AppHarness(true, false);
        // The battery level is set before the cooler is installed and connected, so the level is
        // already in place when the app first talks to it.
        mApp.cooler().setBatteryLevel(battery);
        mApp.cooler().install(mApp.host().getBluetoothAdapter());
        mActivity = mApp.connect();
    }

    private DialogFragment askDialog() {
        // Looked up each time rather than cached, because recreating the activity brings a new
        // fragment manager; null until the prompt is shown.
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ask_firmware_update");
    }

    private void updateNow() throws Exception {
        // The prompt appears only once the version check has answered, so it is awaited before its
        // positive button is clicked.
        waitFor("update prompt", () -> askDialog() != null);
        ((AlertDialog) askDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerFirmwareIsAskedDownloadedSentAndLinkReset() throws Exception {
        byte[] image = new byte[5000];
        // A seeded Random fills the image with the same 5000 bytes on every run, so the saved file
        // can be compared byte for byte.
        new Random(5).nextBytes(image);
        mServer.publish("cooler", "1.0.10", "faster fan", "cooler-1.0.10.bin", image);
        connect(41);
        waitFor("update prompt", () -> askDialog() != null);
        TextView message = askDialog().getDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.update_firmware_message, "1.0.10"), message.getText().toString());
        // The device shadow keeps every BluetoothGatt opened to the cooler. The last one is the
        // live link, and the count is kept to check that the update opens exactly one more.
        List<BluetoothGatt> gatts = shadowOf(mApp.host().getBluetoothAdapter()
                .getRemoteDevice(mApp.cooler().getAddress())).getBluetoothGatts();
        int links = gatts.size();
        BluetoothGatt link = gatts.get(links - 1);

        updateNow();
        waitFor("success dialog", () -> AppHarness.dialog(R.string.cooler_updated_successfully_message) != null);
        // The download is saved in the app's files dir under the published file name.
        assertArrayEquals(image, Files.readAllBytes(new File(mActivity.getFilesDir(), "cooler-1.0.10.bin").toPath()));
        // The DFU SDK logs what its OTA target accepted.
        assertTrue(ShadowLog.getLogsForTag("OTA").stream().anyMatch(log -> log.msg.contains("bytes=5000,")));
        // After the transfer the old link is closed and one new gatt has been opened (links + 1),
        // which the reconnection wait then sees connected.
        assertTrue(shadowOf(link).isClosed());
        assertEquals(links + 1, gatts.size());
        waitFor("reconnection", mApp.service()::isPeripheralConnected);
    }

    @Test
    public void downloadErrorShowsFailureDialog() throws Exception {
        // A null image is published, so the download is expected to fail.
        mServer.publish("cooler", "1.0.11", "faster fan", "cooler-1.0.11.bin", null);
        connect(80);
        updateNow();
        waitFor("failure dialog", () -> AppHarness.dialog(R.string.msg_cooler_firmware_update_error) != null);
        // No success dialog may appear alongside the failure one.
        assertNull(AppHarness.dialog(R.string.cooler_updated_successfully_message));
    }

    /** Recreates MainActivity as a screen rotation does. */
    private void recreate() {
        mApp.controller().recreate();
        mActivity = mApp.activity();
    }

    @Test
    public void promptRecreatedWithTheActivityLeavesOneThatUpdates() throws Exception {
        mServer.publish("cooler", "1.0.13", "faster fan", "cooler-1.0.13.bin", new byte[3000]);
        connect(80);
        waitFor("update prompt", () -> askDialog() != null);
        recreate();
        waitFor("update prompt", () -> askDialog() != null);
        // Exactly one fragment with the tag must exist after recreation, so the restored prompt
        // was not joined by a second copy.
        assertEquals(1, mActivity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "ask_firmware_update".equals(fragment.getTag())).count());
        updateNow();
        waitFor("success dialog", () -> AppHarness.dialog(R.string.cooler_updated_successfully_message) != null);
    }

    @Test
    public void downloadRecreatedWithTheActivityEndsAndIsAskedAgain() throws Exception {
        mServer.publish("cooler", "1.0.14", "faster fan", "cooler-1.0.14.bin", new byte[3000]);
        connect(80);
        // Downloads run as AsyncTasks. Sending them to a paused executor holds the download until
        // runAll, so the activity can be recreated while it is pending.
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        updateNow();
        mApp.idle(0); // the download dialog opens; its download waits in the paused executor
        recreate();
        // Reset before runAll, so AsyncTasks started from here on run on the default executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held download finishes after the activity it started from is gone. The test expects
        // the prompt back, no download fragment and no file written.
        downloads.runAll();
        waitFor("update prompt again", () -> askDialog() != null);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("firmware_update"));
        assertFalse(new File(mActivity.getFilesDir(), "cooler-1.0.14.bin").exists());
    }

    @Test
    public void batteryOf40AsksNothing() throws Exception {
        mServer.publish("cooler", "1.0.12", "faster fan", "cooler-1.0.12.bin", new byte[100]);
        // 40 is the limit: the new version is found, as the log shows, yet no prompt appears,
        // while 41 in the first test is prompted.
        connect(40);
        // With no dialog to wait for, the app's log line is the sign that the check has answered.
        waitFor("version answer", () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("versionChecker.onNewVersionFound: 1.0.12")));
        assertNull(askDialog());
    }
}
