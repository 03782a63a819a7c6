/*
 * Tests the app self-update started from the upgrade row of the settings screen, using the version
 * server from the shared test base. A signed APK and a smaller copy of it are built once and
 * reused; each test publishes a version, clicks upgrade, and waits for the asynchronous outcome
 * through conditions: a latest-version toast, an update dialog with size and notes, a downloaded
 * file with an installer intent, or a failure dialog. The installed app's signing certificate is
 * set on the package manager shadow before a download, so the signer check has something to
 * compare the update with.
 */
package com.mivarex.toolbox.ota;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivarex.toolbox.AppHarness;
import com.mivarex.toolbox.R;
import com.mivarex.toolbox.host.PhoneHost;
import com.mivarex.toolbox.host.ShadowArchivePackageManager;
import com.mivarex.toolbox.host.VersionServer;
import com.mivarex.toolbox.settings.SettingsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowArchivePackageManager.class)
public class AppUpdateTest extends UpdateTestBase {
    /**
     * Certificate of the signed APK, also used to mark that both APKs have already been built.
     */
    private static byte[] sCert;
    private static byte[] sApk;
    /** The same signed APK without its filler: still signed, but under 3,000,000 bytes. */
    private static byte[] sSmallApk;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SettingsMainActivity mActivity;

    /**
     * Synchronized, and returns early once the certificate is set, so the costly signing runs only
     * once and its result is shared by all tests.
     */
    private static synchronized void buildApks() throws Exception {
        if (sCert != null) {
            return;
        }
        File apk = File.createTempFile("update", ".apk", new File("target"));
        File small = File.createTempFile("small", ".apk", new File("target"));
        // Signs the resources into an APK padded with a filler entry; 3,000,000 is the size passed
        // to the builder, and the call returns the signing certificate.
        sCert = VersionServer.buildSignedApk(new File("target/resources.ap_"), 3_000_000, apk);
        // Copies every entry except assets/filler into the small APK, with the same names and
        // contents.
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(small))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                if (!entry.getName().equals("assets/filler")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.getInputStream(entry).readAllBytes());
                }
            }
        }
        sApk = Files.readAllBytes(apk.toPath());
        sSmallApk = Files.readAllBytes(small.toPath());
    }

    /** Tells the phone which certificate the installed app is signed with. */
    private void installedSigner(byte[] cert) {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
    }

    /**
     * The first call starts the cooler service on a new PhoneHost and sets up the settings
     * activity; later calls in the same test reuse that activity.
     */
    private void clickUpgrade() {
        if (mActivity == null) {
            new PhoneHost(true).startCoolerService();
            mActivity = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        }
        // Looks through the visible rows of the first fragment's list for the upgrade title and
        // clicks that row; the test fails if no row matches.
        RecyclerView list = (RecyclerView) mActivity.getSupportFragmentManager().getFragments().get(0).getView();
        String title = mActivity.getString(R.string.setting_upgrade);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(android.R.id.title);
            if (view != null && title.contentEquals(view.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        fail("no upgrade row");
    }

    private DialogFragment askDialog() {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ask_app_update");
    }

    /** Clicks upgrade and then Download now in the update dialog. */
    private void downloadUpdate() throws Exception {
        clickUpgrade();
        waitFor("update dialog", () -> askDialog() != null);
        ((AlertDialog) askDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void upgradeTellsLatestOrDownloadsAndInstalls() throws Exception {
        buildApks();
        // Publishing 1.2.1 gives the latest-version toast and no update dialog.
        mServer.publish("app", "APP1.2.1", "current", "toolbox-1.2.1.apk", sApk);
        clickUpgrade();
        String latest = mApp.getString(R.string.no_new_app_version);
        waitFor("toast", () -> latest.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(askDialog());

        // 1.2.10 is offered as newer where 1.2.1 was not.
        mServer.publish("app", "APP1.2.10", "Faster start", "toolbox-1.2.10.apk", sApk);
        installedSigner(sCert);
        clickUpgrade();
        waitFor("update dialog", () -> askDialog() != null);
        TextView message = askDialog().getDialog().findViewById(android.R.id.message);
        // The message is the file size in millions of bytes, a newline, and the published release
        // notes.
        assertEquals(mApp.getString(R.string.file_size, sApk.length / 1e6f) + "\nFaster start",
                message.getText().toString());
        ((AlertDialog) askDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] installer = new Intent[1];
        waitFor("installer", () -> (installer[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("toolbox-1.2.10.apk", installer[0].getData().getLastPathSegment());
        // The APK is saved under its published file name in the app's files directory, identical
        // byte for byte.
        assertArrayEquals(sApk, Files.readAllBytes(new File(mApp.getFilesDir(), "toolbox-1.2.10.apk").toPath()));
    }

    @Test
    public void rejectedApkShowsFailureAndNoInstaller() throws Exception {
        buildApks();
        // A certificate other than the APK's makes the download fail with the check-network
        // dialog, and no installer is started.
        installedSigner(new byte[] {1, 2, 3});
        mServer.publish("app", "APP1.2.10", "other signer", "toolbox-1.2.10.apk", sApk);
        downloadUpdate();
        waitFor("failure dialog", () -> AppHarness.dialog(R.string.download_check_network) != null);
        assertNull(shadowOf(mApp).getNextStartedActivity());
        ((AlertDialog) AppHarness.dialog(R.string.download_check_network)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();

        installedSigner(sCert);
        // With the right signer, the small APK is rejected the same way; only its size differs
        // from the accepted download.
        mServer.publish("app", "APP1.2.11", "too small", "toolbox-1.2.11.apk", sSmallApk);
        downloadUpdate();
        waitFor("failure dialog", () -> AppHarness.dialog(R.string.download_check_network) != null);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
