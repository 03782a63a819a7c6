package com.mivarex.toolbox.host;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.CoolerService;
import com.mivarex.toolbox.MainActivity;
import com.mivarex.toolbox.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class Issue9ScratchTest {
    static VersionServer sServer;
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = VersionServer.shared();
    }


    void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            mLooper.idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static Dialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && message.equals(text(d, android.R.id.message))) return d;
        }
        return null;
    }

    MainActivity connect(PhoneHost host, CoolerService service) throws Exception {
        CoolerDevice cooler = new CoolerDevice(CoolerDevice.DEFAULT_ADDRESS);
        cooler.install(host.getBluetoothAdapter());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mLooper.idle();
        View know = activity.findViewById(R.id.cooler_guide_know);
        if (know.isShown()) know.performClick();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        mLooper.idle();
        activity.findViewById(R.id.search_dev).performClick();
        mLooper.idleFor(1, TimeUnit.SECONDS);
        RecyclerView results = ShadowDialog.getLatestDialog().findViewById(R.id.scan_results);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text).performClick();
        waitFor("connected", service::isPeripheralConnected);
        System.out.println("SCRATCH connected fw=" + service.getPeripheralFirmwareVersion() + " battery=" + service.getPeripheralBatteryLevel());
        return activity;
    }

    @Test
    public void firmware() throws Exception {
        ShadowLog.stream = System.out;
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        sServer.publish("cooler", "1.0.10", "faster fan", "cooler-1.0.10.bin", image);
        PhoneHost host = new PhoneHost(true);
        CoolerService service = host.startCoolerService();
        MainActivity activity = connect(host, service);
        waitFor("ask dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("ask_firmware_update") != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        System.out.println("SCRATCH ask: " + text(ask, android.R.id.message));
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Object[] seenGatt = {null};
        waitFor("updated dialog", () -> shown(activity.getString(R.string.cooler_updated_successfully_message)) != null);
        System.out.println("SCRATCH updated: " + text(shown(activity.getString(R.string.cooler_updated_successfully_message)), android.R.id.title) + " / " + activity.getString(R.string.cooler_updated_successfully));
        System.out.println("SCRATCH file " + new java.io.File(activity.getFilesDir(), "cooler-1.0.10.bin").length());
        waitFor("reconnected", service::isPeripheralConnected);
        System.out.println("SCRATCH gatts " + shadowOf(host.getBluetoothAdapter().getRemoteDevice(CoolerDevice.DEFAULT_ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void firmwareDownloadError() throws Exception {
        ShadowLog.stream = System.out;
        sServer.publish("cooler", "1.0.11", "faster fan", "cooler-1.0.11.bin", null);
        PhoneHost host = new PhoneHost(true);
        CoolerService service = host.startCoolerService();
        MainActivity activity = connect(host, service);
        waitFor("ask dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("ask_firmware_update") != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("failed dialog", () -> shown(activity.getString(R.string.msg_cooler_firmware_update_error)) != null);
        System.out.println("SCRATCH failed: " + activity.getString(R.string.cooler_update_failed));
        waitFor("reconnected", service::isPeripheralConnected);
    }

    android.support.v4.app.FragmentActivity openSettingsAndUpgrade() throws Exception {
        new PhoneHost(true).startCoolerService();
        com.mivarex.toolbox.settings.SettingsMainActivity a = Robolectric.buildActivity(com.mivarex.toolbox.settings.SettingsMainActivity.class).setup().get();
        mLooper.idle();
        View row = findRow(a.getWindow().getDecorView(), a.getString(R.string.setting_upgrade));
        assertNotNull(row);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        return a;
    }

    static View findRow(View v, String title) {
        if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findRow(g.getChildAt(i), title);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void appNoNewVersion() throws Exception {
        ShadowLog.stream = System.out;
        sServer.publish("app", "APP1.2.1", "same", "toolbox-1.2.1.apk", new byte[10]);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        openSettingsAndUpgrade();
        waitFor("toast", () -> app.getString(R.string.no_new_app_version).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        System.out.println("SCRATCH toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUpdate() throws Exception {
        appUpdate(true);
    }

    @Test
    public void appUpdateOtherSigner() throws Exception {
        appUpdate(false);
    }

    void appUpdate(boolean sameSigner) throws Exception {
        ShadowLog.stream = System.out;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.File apk = java.io.File.createTempFile("update", ".apk");
        byte[] cert = VersionServer.buildSignedApk(new java.io.File("target/resources.ap_"), 3000000, apk);
        sServer.publish("app", "APP1.2.10", "Faster start\nFixes", "toolbox-1.2.10.apk", java.nio.file.Files.readAllBytes(apk.toPath()));
        if (sameSigner) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new android.content.pm.Signature[] {new android.content.pm.Signature(cert)};
        }
        android.support.v4.app.FragmentActivity a = openSettingsAndUpgrade();
        waitFor("app update dialog", () -> a.getSupportFragmentManager().findFragmentByTag("ask_app_update") != null);
        Dialog ask = ((android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ask_app_update")).getDialog();
        System.out.println("SCRATCH app ask: " + text(ask, android.R.id.message) + " | button " + ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (sameSigner) {
            final android.content.Intent[] started = {null};
            waitFor("installer", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            System.out.println("SCRATCH installer: " + started[0] + " type=" + started[0].getType() + " data=" + started[0].getData());
        } else {
            waitFor("failure dialog", () -> shown(app.getString(R.string.download_check_network)) != null);
            System.out.println("SCRATCH app failure dialog: " + app.getString(R.string.download_fail));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
