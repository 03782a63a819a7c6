package com.mivarex.toolbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivarex.toolbox.host.CoolerDevice;
import com.mivarex.toolbox.host.PhoneHost;
import com.mivarex.toolbox.host.VersionServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone (PhoneHost) with CoolerService running, the stand-in cooler in range, and MainActivity
 * started and connected the way a user does it. One VersionServer serves the whole JVM, because
 * VersionChecker reads its host once.
 */
public class AppHarness {
    private final PhoneHost mHost;
    private final CoolerService mService;
    private final CoolerDevice mCooler;
    private ActivityController<MainActivity> mController;

    public AppHarness() {
        this(true, true);
    }

    /** coolerInRange false leaves the cooler out of range until cooler().install(adapter). */
    public AppHarness(boolean grantPermissions, boolean coolerInRange) {
        versionServer();
        mHost = new PhoneHost(grantPermissions);
        mService = mHost.startCoolerService();
        mCooler = new CoolerDevice(CoolerDevice.DEFAULT_ADDRESS);
        if (coolerInRange) {
            mCooler.install(mHost.getBluetoothAdapter());
        }
    }

    public static VersionServer versionServer() {
        try {
            return VersionServer.shared();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PhoneHost host() {
        return mHost;
    }

    public CoolerService service() {
        return mService;
    }

    public CoolerDevice cooler() {
        return mCooler;
    }

    public ActivityController<MainActivity> controller() {
        return mController;
    }

    public MainActivity activity() {
        return mController.get();
    }

    /** Starts (or starts again) MainActivity up to resumed and lets the main looper run. */
    public MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        return activity();
    }

    /** Closes the first-run guide page and every notice dialog with its button. */
    public void dismissNotices() {
        View know = activity().findViewById(R.id.cooler_guide_know);
        if (know.isShown()) {
            know.performClick();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                click(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    /** Taps Connect, waits for the scan dialog to list the cooler and picks its row. */
    public void pickCooler() {
        activity().findViewById(R.id.search_dev).performClick();
        idle(1000);
        RecyclerView results = ShadowDialog.getLatestDialog().findViewById(R.id.scan_results);
        assertTrue("no scan result", results.getAdapter().getItemCount() > 0);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text).performClick();
    }

    /** Starts MainActivity if not yet started, dismisses the notices, picks the cooler, waits for the link. */
    public MainActivity connect() {
        if (mController == null) {
            start();
        }
        dismissNotices();
        pickCooler();
        for (int i = 0; i < 50 && !mService.isPeripheralConnected(); i++) {
            idle(100);
        }
        assertTrue("cooler not connected", mService.isPeripheralConnected());
        idle(500);
        return activity();
    }

    /** Runs the main looper for the given time of the app's clock. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    public String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** The showing dialog whose message is the given string resource, or null. */
    public static Dialog dialog(int message) {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && expected.contentEquals(view.getText())) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps a button of an AlertDialog and lets its dismissal run. */
    public void click(Dialog dialog, int button) {
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(button).performClick();
        idle(0);
    }
}
