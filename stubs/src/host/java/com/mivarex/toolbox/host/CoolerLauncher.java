/*
 * Stands in for the phone's launcher: starts the app under Robolectric on a phone of stand-ins
 * (PhoneHost, CoolerDevice, VersionServer), connects the cooler as a user would, prints what the
 * main screen shows and writes a screenshot to target/launcher.png. Not a test; run it with
 * mvn -q -o test -Dtest=CoolerLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.mivarex.toolbox.host;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivarex.toolbox.CoolerService;
import com.mivarex.toolbox.MainActivity;
import com.mivarex.toolbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class CoolerLauncher {
    private static final String SCREENSHOT = "target/launcher.png";

    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());
    private MainActivity mActivity;

    @Test
    public void launch() throws Exception {
        VersionServer.shared();

        PhoneHost host = new PhoneHost(true);
        host.getThermalSensors().setTemperatures(41.2f, 36.6f);
        CoolerService service = host.startCoolerService();
        CoolerDevice cooler = new CoolerDevice(CoolerDevice.DEFAULT_ADDRESS);
        cooler.install(host.getBluetoothAdapter());

        // Unlike a phone's launcher, which starts the app with a launch intent, this builds
        // MainActivity directly and carries it through creation, start and resume with
        // Robolectric's setup().
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mLooper.idle();
        dismissNotices();

        // Connect, then pick the cooler in the scan dialog.
        mActivity.findViewById(R.id.search_dev).performClick();
        mLooper.idleFor(1, TimeUnit.SECONDS);
        RecyclerView results = ShadowDialog.getLatestDialog().findViewById(R.id.scan_results);
        View row = null;
        for (int i = 0; i < results.getAdapter().getItemCount() && row == null; i++) {
            TextView text = results.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text);
            if (CoolerDevice.NAME.equals(text.getText().toString())) {
                row = text;
            }
        }
        if (row == null) {
            throw new AssertionError("the cooler is not in the scan results");
        }
        row.performClick();
        for (int i = 0; i < 100 && !service.isPeripheralConnected(); i++) {
            mLooper.idleFor(100, TimeUnit.MILLISECONDS);
        }
        mLooper.idleFor(2, TimeUnit.SECONDS);

        report(service, cooler);
        screenshot();
        if (!service.isPeripheralConnected()) {
            throw new AssertionError("the cooler did not connect");
        }
    }

    /** Dismisses the first-run guide page and notices with their buttons, as a user would. */
    private void dismissNotices() {
        View know = mActivity.findViewById(R.id.cooler_guide_know);
        if (know.isShown()) {
            know.performClick();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("notice: " + text(dialog.findViewById(android.R.id.message)));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        mLooper.idle();
    }

    private void report(CoolerService service, CoolerDevice cooler) {
        System.out.println("=== main screen ===");
        System.out.println("cooler " + cooler.getAddress() + ": connected " + service.isPeripheralConnected()
                + " (cooler side " + cooler.isConnected() + "), attached " + service.isPeripheralAttached()
                + ", firmware " + service.getPeripheralFirmwareVersion());
        System.out.println("bottom layout: "
                + (mActivity.findViewById(R.id.connected_bottom_layout).isShown() ? "connected" : "")
                + (mActivity.findViewById(R.id.disconnected_bottom_layout).isShown() ? "disconnected" : ""));
        ImageView batteryImage = mActivity.findViewById(R.id.battery_image);
        System.out.println("battery: " + text(mActivity.findViewById(R.id.battery_level))
                + "% (cooler " + cooler.getBatteryLevel() + "%), icon " + drawableName(batteryImage)
                + (batteryImage.isShown() ? "" : " (hidden)"));
        System.out.println("temperatures: battery " + text(mActivity.findViewById(R.id.battery))
                + ", cooler " + text(mActivity.findViewById(R.id.device_touch_value)));
        System.out.println("mode: " + service.getCoolingMode() + " " + selectedName(R.id.mode_ai, R.id.mode_low,
                R.id.mode_middle, R.id.mode_high) + ", hint \"" + text(mActivity.findViewById(R.id.connected_bottom_text_hint))
                + "\", fan gear " + cooler.getFanGear() + ", semiconductor gear " + cooler.getSemiconductorGear());
        PopupWindow tip = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        if (tip != null && tip.isShowing()) {
            System.out.println("tip: " + text(tip.getContentView().findViewById(R.id.tip_title)));
        }
        System.out.println("texts shown:");
        printTexts(mActivity.getWindow().getDecorView());
    }

    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view instanceof Button ? "[" + text(view) + "]" : text(view))
                    + "  (" + idName(view) + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String selectedName(int... ids) {
        for (int id : ids) {
            if (mActivity.findViewById(id).isSelected()) {
                return mActivity.getResources().getResourceEntryName(id);
            }
        }
        return "none";
    }

    private String drawableName(ImageView view) {
        for (int i = 0; i <= 10; i++) {
            int id = mActivity.getResources().getIdentifier("ic_battery_level_" + i, "drawable", mActivity.getPackageName());
            if (view.getDrawable().getConstantState() == mActivity.getDrawable(id).getConstantState()) {
                return "ic_battery_level_" + i;
            }
        }
        return view.getDrawable().getClass().getSimpleName();
    }

    private String idName(View view) {
        return view.getId() == View.NO_ID ? "no id" : mActivity.getResources().getResourceEntryName(view.getId());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void screenshot() throws Exception {
        View root = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + SCREENSHOT + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
