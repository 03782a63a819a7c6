/*
 * Runs the main screen of a companion app for a Bluetooth LE cooling peripheral. It starts and
 * binds CoolerService and receives the service's events through the CoolerServiceDataListener
 * interface. It then switches the screen between disconnected, connecting and connected layouts. A
 * connection comes from a saved device address, from a device picked in a scan dialog filled by a
 * manufacturer-filtered LE scan, or from the service reporting that it is connecting, and timeouts
 * on the main-looper handler fall back to the disconnected layout. Once connected, mode and fan
 * controls send commands to the service, battery and temperature events update the indicators, and
 * a debounced firmware check may offer an update. Guide video, popup tips and one-time warnings
 * keep their shown state in shared preferences.
 */
package com.mivarex.toolbox;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivarex.toolbox.ota.AskForFirmwareUpdateDialog;
import com.mivarex.toolbox.ota.FirmwareUpdateDialog;
import com.mivarex.toolbox.ota.VersionChecker;
import com.mivarex.toolbox.settings.SettingsMainActivity;
import android.support.v7.app.AlertDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONException;

/**
 * Once the service binding is delivered, CoolerService pushes connection, attach, battery, thermal
 * and charging events into this activity; the listener is cleared again in onDestroy and
 * onServiceDisconnected.
 */
public class MainActivity extends AppCompatActivity implements CoolerService.CoolerServiceDataListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private TextView mGuideButton;

    private LinearLayout mDisconnectedBottomLayout;
    private boolean mShowGuideButton;
    private AskForFirmwareUpdateDialog mAskForFirmwareUpdateDialog;
    private Button[] mSpeedButtons;
    /**
     * Eleven icons indexed by level / 10: levels 0–9 use index 0, 57 uses index 5 and 100 uses
     * index 10, so the lookup stays in range only for levels 0 to 109.
     */
    private int BATTERY_LEVEL_RES[] = {R.drawable.ic_battery_level_0, R.drawable.ic_battery_level_1, R.drawable.ic_battery_level_2,
            R.drawable.ic_battery_level_3, R.drawable.ic_battery_level_4, R.drawable.ic_battery_level_5,
            R.drawable.ic_battery_level_6, R.drawable.ic_battery_level_7, R.drawable.ic_battery_level_8,
            R.drawable.ic_battery_level_9, R.drawable.ic_battery_level_10};
    private View[] mLightModeList;
    private AnimFrameLayout mAnimFrameLayout;

    private FrameLayout mRootLayout;
    /**
     * Last level passed to updateDeviceBatteryLevel; refreshBatteryUI reads it to pick the static
     * icon when charging stops.
     */
    private int mCurrentBatteryLevel = 0;
    /**
     * Charging flag, set by isUsbInsert callbacks and overwritten from the service on each battery
     * update; true shows the animated charging icon instead of a level icon.
     */
    private boolean mIsUsbInsert;
    private LinearLayout mConnectedBottomLayout;

    /**
     * Main-looper handler carrying the debounced firmware-check message plus the scan, connect and
     * popup-tip runnables; removeHandlerCallback and stopLeScan cancel the timeouts posted on it.
     */
    private Handler handler = new MainHandler(this);
    /**
     * Backing list of the scan dialog's adapter, holding at most one entry per device address; it
     * is cleared each time the dialog opens.
     */
    List<ScanResult> mScanResults = new ArrayList<>();

    /**
     * Non-null only while the low-battery dialog is showing, which keeps it to one instance; its
     * dismiss listener resets the field.
     */
    private AlertDialog lowBatteryDialog = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null only while the connect-timeout notice is showing, so repeated timeouts do not stack
     * dialogs.
     */
    private AlertDialog timeoutDialog = null;
    /**
     * Current scan dialog; the scan timeout, the Bluetooth-off receiver, the cancel button and row
     * taps all dismiss it, and its dismiss listener stops the scan.
     */
    private AlertDialog alertDialog;
    private AlertDialog mNotSupportedDialog;
    private AlertDialog mOsWarningDialog;
    /**
     * Set only by onServiceConnected and nulled on disconnect or destroy; most UI paths check it
     * before use.
     */
    private CoolerService mCoolerService;

    private int mCurrentGear = 0;
    /**
     * True from changeToConnectingUI until removeHandlerCallback or a timeout clears it; while
     * set, onResume leaves the connecting layout in place instead of resetting it.
     */
    private boolean isDuringConnecting = false;
    /**
     * Set at the end of onResume and cleared first thing in onPause; dialogs, popup tips, firmware
     * checks and the guide video check it so they are not started while the screen is in the
     * background.
     */
    private boolean mIsResumed = false;
    /**
     * The single popup tip currently on screen, or null; a new tip is built only while this is
     * null.
     */
    private PopupWindow mPopupWindow;

    /**
     * Device touch temperature
     */
    private RelativeLayout mTemperatureLayout;
    private RelativeLayout mDeviceSmartLayout;
    private static final int AUTO_SPEED_NONE = -1;
    private static final int AUTO_SPEED_GEAR = 99;
    private VideoView mGuideVideo;
    private ImageView mPlayBtn;
    /**
     * Refers to the raw guide video bundled in the app's resources, used by the guide VideoView
     * and the thumbnail helper.
     */
    private Uri mVideoUri = Uri.parse("android.resource://com.mivarex.toolbox/" + R.raw.guide_video);
    private Bitmap mBitmapGuideVideoThumbnail;
    private RelativeLayout mCoolerGuideLayout;
    /**
     * Shared formatter with no fraction digits, so a reading of 36.6 shows as 37 and 41.4 as 41.
     */
    static NumberFormat sTemperatureFormat;
    static {
        sTemperatureFormat = NumberFormat.getInstance();
        sTemperatureFormat.setMinimumFractionDigits(0);
        sTemperatureFormat.setMaximumFractionDigits(0);
    }

    /**
     * Origin of a connection attempt, which decides the timeout changeToConnectingUI posts: button
     * uses CONNECTING_TIMEOUT, select uses CONNECTING_BLE_TIMEOUT, and BLE posts none because the
     * service drives that attempt.
     */
    private static final int CONNECTING_FROM_BUTTON = 0;
    private static final int CONNECTING_FROM_SELECT = 1;
    private static final int CONNECTING_FROM_BLE = 2;
    /**
     * Set when the user accepts an update and cleared when the update dialog reports success or
     * error; while true, every firmware check returns early.
     */
    private boolean mIsFirmwareUpdating = false;

    /**
     * Message code for the debounced firmware check handled by MainHandler.
     */
    public static final int MSG_MAIN_CHECK_FIRMWARE = 1;

    private final int REQUEST_PERMISSION_CODE = 123;
    /**
     * Request code for the location-settings screen opened from the update flow; returning with it
     * reruns the firmware check.
     */
    private final int REQUEST_UPDATE_FIRMWARE = 10;
    /**
     * Request code for the app-details settings screen; returning with it reruns checkPermissions.
     */
    private final int REQUEST_CHECK_PERMISSION = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The adapter from the system BluetoothManager is used by every scan, enable check and
        // saved-address check below.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered before the rest of setup and unregistered in onDestroy, so Bluetooth-off
        // events are handled for the whole life of the activity.
        registerReceiver(mBlStateReceiver, filter);

        mRootLayout = findViewById(R.id.activity_root);
        mDisconnectedBottomLayout = findViewById(R.id.disconnected_bottom_layout);
        mConnectedBottomLayout = findViewById(R.id.connected_bottom_layout);
        mTemperatureLayout = findViewById(R.id.temperature_layout);
        mAnimFrameLayout = findViewById(R.id.anim_frame_layout);
        // Gives the animation layer a reference to the root layout it animates over.
        mAnimFrameLayout.setParentViewRoot(mRootLayout);
        changeToDisconnectedUI();
        checkPermissions();
        // False here means the guide page appears only while its preference still says to show it.
        showCoolerGuideView(false);// Boot Guide Page
        initShowGuideHelpButton();
        notSupportedPhonesAlert();
        showOsWarningDialog();
    }

    /**
     * Requests in one call only the listed permissions not yet granted, under
     * REQUEST_PERMISSION_CODE; when all are granted nothing happens. It runs again after returning
     * from the app settings page, so a user who denied permissions is asked once more.
     */
    private void checkPermissions() {
        final String[] perms = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
        };

        List<String> requestPerms = new ArrayList<>();
        for (String perm : perms) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                requestPerms.add(perm);
            }
        }
        if (!requestPerms.isEmpty()) {
            requestPermissions(requestPerms.toArray(new String[0]), REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * Maps three permissions to localized names for the denial dialog; any other permission
     * appears as its raw constant, for example android.permission.BLUETOOTH.
     */
    private String permissionToString(String perm) {
        if (Manifest.permission.READ_PHONE_STATE.equals(perm)) {
            return getString(R.string.permission_phone_state);
        }
        else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(perm)) {
            return getString(R.string.permission_location);
        }
        else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
            return getString(R.string.permission_storage);
        }


        return perm;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION_CODE) {
            List<String> notGranted = new ArrayList<>();
            // permissions and grantResults are parallel arrays, so grantResults[i] is the result
            // for permissions[i].
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(permissions[i]);
                    Log.d(TAG, "permission not granted: " + permissions[i] + ", " + grantResults[i]);
                }
            }
            if (notGranted.size() > 0) {
                StringBuffer msg = new StringBuffer(256);
                for (String perm : notGranted) {
                    msg.append(permissionToString(perm)).append("\n");
                }

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.check_permission_fail_message, msg.toString()))
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.permission_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, REQUEST_CHECK_PERMISSION);
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Returns without a dialog while the activity is finishing, so firmware-update results that
     * arrive then do not build a dialog on it.
     */
    private void showMessageDialog(int title, int message) {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_UPDATE_FIRMWARE == requestCode) {
            if (mCoolerService == null) {
                return;
            }

            if (mIsFirmwareUpdating) {
                return;
            }

            // Uses the same threshold as onNewVersionFound: a level of exactly 40 is rejected and
            // 41 passes.
            if (mCoolerService.getPeripheralBatteryLevel() > 40
                    && mCoolerService.isPeripheralConnected()
                    && isLocationEnabled()) {
                checkFirmwareVersion();
            }

        }
        else if (REQUEST_CHECK_PERMISSION == requestCode) {
            checkPermissions();
        }

    }

    /**
     * Debounces the check: the pending message is removed and a new one posted 500 ms out, so
     * several triggers within that window lead to a single checkFirmwareVersionInternal call.
     */
    private void checkFirmwareVersion() {
        handler.removeMessages(MSG_MAIN_CHECK_FIRMWARE);
        handler.sendEmptyMessageDelayed(MSG_MAIN_CHECK_FIRMWARE, 500);
    }

    /**
     * Runs on the main looper through MainHandler. It returns without a bound service, while
     * paused, or when the peripheral reports an empty version; otherwise VersionChecker compares
     * the version and calls back only when it finds a newer one.
     */
    private void checkFirmwareVersionInternal() {
        if (mCoolerService == null) {
            return;
        }

        if (!mIsResumed) {
            return;
        }

        String firmwareVersion = mCoolerService.getPeripheralFirmwareVersion();
        if (!TextUtils.isEmpty(firmwareVersion)) {
            VersionChecker versionChecker = new VersionChecker(getApplicationContext(), VersionChecker.VersionType.BLE_FIRMWARE);
            versionChecker.check(firmwareVersion, new VersionChecker.Listener() {
                @Override
                public void onNewVersionFound(VersionChecker.FirmwareVersion fw) {
                    // The service, resumed state and update flag are read again when the result
                    // arrives instead of relying on the values checked before the request.
                    if (mCoolerService == null) {
                        return;
                    }

                    if (!mIsResumed) {
                        return;
                    }

                    if (mIsFirmwareUpdating) {
                        return;
                    }

                    final int batteryLevel = mCoolerService.getPeripheralBatteryLevel();

                    Log.d(TAG, "versionChecker.onNewVersionFound: " + fw.version + ", battery: " + batteryLevel + ", " + fw.downloadUrl);
                    // An update is offered only above 40 percent battery; at 40 or below the new
                    // version is ignored until the next check.
                    if (batteryLevel > 40) {
                        updateBleFirmware(fw);
                    }
                }

                @Override
                public void onDownloadError() {
                }
            });
        }
    }

    /**
     * Dismisses any ask-dialog still attached before creating a new one, so only one is on screen;
     * its onDismiss clears the field. Accepting needs location on and a non-empty MAC; the update
     * dialog then runs with mIsFirmwareUpdating blocking further checks until it reports a result.
     * With location off the user is sent to location settings instead.
     */
    private void updateBleFirmware(VersionChecker.FirmwareVersion fw) {
        if (mAskForFirmwareUpdateDialog != null && mAskForFirmwareUpdateDialog.isAdded()) {
            // dismissAllowingStateLoss lets the old dialog close even when the fragment manager
            // has already saved its state.
            mAskForFirmwareUpdateDialog.dismissAllowingStateLoss();
        }
        mAskForFirmwareUpdateDialog = AskForFirmwareUpdateDialog.newInstance(fw, new AskForFirmwareUpdateDialog.Listener() {
            @Override
            public void onUpdate() {
                if (mCoolerService == null) {
                    return;
                }

                if (isLocationEnabled()) {
                    String mac = mCoolerService.getPeripheralMacAddress();
                    if (!TextUtils.isEmpty(mac)) {
                        mIsFirmwareUpdating = true;
                        // The update dialog gets the new version, its download URL, the peripheral
                        // MAC and the firmware type.
                        FirmwareUpdateDialog fDlg = FirmwareUpdateDialog.newInstance(fw.version, fw.downloadUrl, mac, FirmwareUpdateDialog.TYPE_FIRMWARE);
                        fDlg.setDownloadListener(new FirmwareUpdateDialog.DownloadListener() {
                            @Override
                            public void onDownloadSucceed(String fileName) {
                                showMessageDialog(R.string.cooler_updated_successfully, R.string.cooler_updated_successfully_message);
                                if (mCoolerService != null) {
                                    // After either result the service's GATT link is reset and the
                                    // flag cleared, which lets a later check run again.
                                    mCoolerService.resetCoolerGatt();
                                }
                                mIsFirmwareUpdating = false;
                            }

                            @Override
                            public void onDownloadError() {
                                showMessageDialog(R.string.cooler_update_failed, R.string.msg_cooler_firmware_update_error);
                                if (mCoolerService != null) {
                                    mCoolerService.resetCoolerGatt();
                                }
                                mIsFirmwareUpdating = false;
                            }
                        });
                        fDlg.show(getSupportFragmentManager(), "firmware_update");
                    }
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.turn_on_location_service_title)
                            .setMessage(R.string.turn_on_location_service_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent in = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Launched for a result so onActivityResult reruns the
                                    // firmware check with REQUEST_UPDATE_FIRMWARE when the user
                                    // comes back.
                                    startActivityForResult(in, REQUEST_UPDATE_FIRMWARE);
                                }
                            })
                            .create().show();
                    // The ask-dialog is closed while the user turns on location; the check rerun
                    // on return can offer it again.
                    mAskForFirmwareUpdateDialog.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onDismiss() {
                mAskForFirmwareUpdateDialog = null;
            }
        });
        mAskForFirmwareUpdateDialog.show(getSupportFragmentManager(), "ask_firmware_update");
    }

    /**
     * Starts the service with ACTION_CONNECT so it keeps running on its own, and binds with no
     * flags only to receive the instance in mCoolerServiceConnection. Each call also sends another
     * connect intent.
     */
    private void startCoolerService() {
        Intent intent = new Intent(getApplicationContext(), CoolerService.class);
        intent.setAction(CoolerService.ACTION_CONNECT);
        startService(intent);
        bindService(intent, mCoolerServiceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        handler.removeMessages(MSG_MAIN_CHECK_FIRMWARE);

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        unregisterReceiver(mBlStateReceiver);
        if (mCoolerService != null) {
            mCoolerService.setCoolerServiceDataListener(null);
            mCoolerService = null;
            unbindService(mCoolerServiceConnection);
        }
        removeHandlerCallback();
        releaseGuideVideo();
    }

    private ToolkitApp getApp() {
        return (ToolkitApp)getApplication();
    }

    /**
     * True only when the stored address differs from the default placeholder and Bluetooth is on;
     * the default means no device has been picked yet.
     */
    private boolean hasSavedDeviceAddress() {
        String address = getApp().readBleDeviceAddress();
        return !ToolkitApp.DeviceAddressDefault.equals(address) && mBluetoothAdapter.isEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Paired with recordPageEnd in onPause for the statistics SDK.
        MiStatInterface.recordPageStart(this, this.getClass().getSimpleName());

        if (mCoolerService != null && mCoolerService.isPeripheralConnected()) {
            playAnimation();
            changeToConnectedUI(mCoolerService.isPeripheralAttached());
        }
        else {
            if (!isDuringConnecting) {
                changeToDisconnectedUI();
            }

            startCoolerService();
        }

        startBatteryChargingAnim();
        resumeGuideVideo();

        mIsResumed = true;
    }

    /**
     * Exact match against the zh_CN locale; other Chinese locales such as zh_TW count as not
     * simplified.
     */
    private boolean isSimplifiedChinese() {
        Locale l = getResources().getConfiguration().locale;
        return l.equals(Locale.SIMPLIFIED_CHINESE);
    }


    /**
     * Tips appear one at a time in order of a saved index holding the last acknowledged tip;
     * popupNextTip shows the tip after it. Nothing is shown once the saved index passes
     * POP_GUIDE_FAST_KEY_BUTTON or while a popup is open. Each tip's confirm click saves its index
     * and calls this again to chain to the next.
     */
    private void checkForShowPopupTips() {
        if (!mIsResumed) {
            Log.w(TAG, "checkForShowPopupTips return for not resumed");
            return;
        }

        int idx = getApp().readPopGuideIndex();
        if (idx > Constants.POP_GUIDE_FAST_KEY_BUTTON) {
            return;
        }

        if (mIsResumed && mPopupWindow == null) {
            Log.d(TAG, "show popup tips");
            popupNextTip();
        }
    }

    private void popupNextTip() {
        if (mConnectedBottomLayout != null) {
            int index = getApp().readPopGuideIndex();
            popupTips(index + 1);
        }
    }

    /**
     * Builds the tip for one index; an index matching none of the three tip constants returns
     * without showing anything. The arrow offset is the anchor's screen x plus a per-tip
     * adjustment, for example an anchor at x 300 with the smart-mode offset 50 puts the arrow at
     * 350.
     */
    private void popupTips(int index) {
        int offset = 0;
        int[] location = new int[2];
        int w = getResources().getDimensionPixelSize(R.dimen.pop_guide_width);
        int h = getResources().getDimensionPixelSize(R.dimen.pop_guide_height);

        View anchor = null;
        PopGuideView contentView = (PopGuideView) LayoutInflater.from(this).inflate(R.layout.popup_guide, null, false);
        TextView titleView = contentView.findViewById(R.id.tip_title);
        TextView contentTextView = contentView.findViewById(R.id.tip_content);
        if (index == Constants.POP_GUIDE_BATTERY) {
            anchor = mRootLayout.findViewById(R.id.battery_image);
            titleView.setText(R.string.pop_guide_battery_indicator);
            contentTextView.setText(R.string.pop_guide_battery_indicator_summary);
            offset = -5;
        }
        else if (index == Constants.POP_GUIDE_SMART_MODE) {
            anchor = mRootLayout.findViewById(R.id.mode_ai);
            titleView.setText(R.string.pop_guide_smart_indicator);
            contentTextView.setText(R.string.pop_guide_smart_indicator_summary);
            contentView.setArrowDirection(PopGuideView.ArrowDir.Above);
            offset = 50;
        }
        else if (index == Constants.POP_GUIDE_FAST_KEY_BUTTON) {
            anchor = mRootLayout.findViewById(R.id.device_battery_indication);
            titleView.setText(R.string.pop_guide_fast_cold_indicator);
            contentTextView.setText(R.string.pop_guide_fast_cold_indicator_summary);
            offset = -250;
        }
        else {
            return;
        }

        // Only the x coordinate is used, to place the tip's arrow over its anchor.
        anchor.getLocationOnScreen(location);
        contentView.setArrowOffset(location[0] + offset);
        mPopupWindow = new PopupWindow(contentView, w, h);
        TextView textView = contentView.findViewById(R.id.tip_know);
        // Closes this tip, stores its index as acknowledged and chains to the next tip.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                mPopupWindow = null;

                getApp().savePopGuideIndex(index);
                checkForShowPopupTips();
            }
        });

        // The popup stays until its own button is pressed and does not take focus from the
        // activity.
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(false);

        // The smart-mode tip is placed at absolute coordinates instead of under its anchor: x is
        // the start margin and y is the screen height minus the bottom margin and the popup
        // height, for example 2160 − (120 + 300) = 1740 pixels.
        if (index == Constants.POP_GUIDE_SMART_MODE) {
            float height = getResources().getDimension(R.dimen.pop_guide_height);
            float marginStart = getResources().getDimension(R.dimen.popup_smart_mode_margin_start);
            float marginBottom = getResources().getDimension(R.dimen.popup_smart_mode_margin_bottom);
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            mPopupWindow.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, (int)marginStart, screenHeight - (int)(marginBottom + height));
        }
        else {
            mPopupWindow.showAsDropDown(anchor);
        }

    }

    /**
     * Redraws the animation from the service's current cooling mode and fan level; does nothing
     * without a bound service.
     */
    private void playAnimation() {
        if (mAnimFrameLayout != null && mCoolerService != null) {
            mAnimFrameLayout.showAnimation(
                    mCoolerService.getCoolingMode(),
                    mCoolerService.getFanLevel());
        }
    }

    private void stopAnimation() {
        if (mAnimFrameLayout != null) {
            mAnimFrameLayout.stopAnimation();
        }
    }

    /**
     * Click handler wired from the layout by view id. Fan buttons set a level and refresh the
     * animation, and mode entries go through changeMode. The settings entry passes the peripheral
     * firmware version, or an empty string when none is known or no service is bound.
     */
    public void onCustomClick(View view) throws JSONException {
        final int id = view.getId();
        switch (id) {
            case R.id.wind_low: {
                changeFanLevel(Constants.COOLER_FAN_LEVEL_LOW, true);
                break;
            }

            case R.id.wind_middle: {
                changeFanLevel(Constants.COOLER_FAN_LEVEL_MIDDLE, true);
                break;
            }

            case R.id.wind_high: {
                changeFanLevel(Constants.COOLER_FAN_LEVEL_HIGH, true);
                break;
            }

            case R.id.label_more: {
                Intent intent = new Intent(MainActivity.this, SettingsMainActivity.class);
                if (mCoolerService != null) {
                    String version = mCoolerService.getPeripheralFirmwareVersion();
                    intent.putExtra(SettingsMainActivity.FIRMWARE_VERSION, version != null ? version : "");
                }
                else {
                    intent.putExtra(SettingsMainActivity.FIRMWARE_VERSION, "");
                }
                MainActivity.this.startActivity(intent);
                break;
            }

            case R.id.mode_ai: {
                changeMode(Constants.COOLER_MODE_AUTO);
                break;
            }

            case R.id.mode_low: {
                changeMode(Constants.COOLER_MODE_LOW);
                break;
            }

            case R.id.mode_middle: {
                changeMode(Constants.COOLER_MODE_MIDDLE);
                break;
            }

            case R.id.mode_high: {
                changeMode(Constants.COOLER_MODE_HIGH);
                break;
            }
        }
    }

    /**
     * Passes changeLight through unchanged; changeMode calls it with false, so no animation runs
     * from here.
     */
    private void changeFanLevelWithNoAnimation(BlePeripheral.FAN fanLevel, boolean changeLight) {
        changeFanLevel(fanLevel, changeLight);
    }

    private void selectWindButtons(boolean low, boolean middle, boolean high) {
        Button lowBtn = mConnectedBottomLayout.findViewById(R.id.wind_low);
        Button midBtn = mConnectedBottomLayout.findViewById(R.id.wind_middle);
        Button highBtn = mConnectedBottomLayout.findViewById(R.id.wind_high);
        lowBtn.setSelected(low);
        midBtn.setSelected(middle);
        highBtn.setSelected(high);
    }

    private void enableWindButtons(boolean enable) {
        Button lowBtn = mConnectedBottomLayout.findViewById(R.id.wind_low);
        Button midBtn = mConnectedBottomLayout.findViewById(R.id.wind_middle);
        Button highBtn = mConnectedBottomLayout.findViewById(R.id.wind_high);
        lowBtn.setEnabled(enable);
        midBtn.setEnabled(enable);
        highBtn.setEnabled(enable);
    }

    /**
     * Sends the level only when a service is bound; with changeLight true the animation is
     * refreshed from the service's current mode and fan level.
     */
    private void changeFanLevel(BlePeripheral.FAN fan, boolean changeLight) {
        if (mCoolerService != null) {
            mCoolerService.setFanLevel(fan);

            if (changeLight) {
                playAnimation();
            }
        }
    }
    /**
     * Selected drives the highlighted state of the entry's layout, icon and text; enabled false
     * greys the entry out, which changeToConnectedUI uses when the cooler is not attached. The
     * low, middle and high helpers below do the same for their entries.
     */
    private void selectModeAi(boolean select, boolean enabled) {
        ImageView icon = mConnectedBottomLayout.findViewById(R.id.mode_ai_image);
        TextView text = mConnectedBottomLayout.findViewById(R.id.mode_ai_text);
        LinearLayout layout = mConnectedBottomLayout.findViewById(R.id.mode_ai);
        layout.setSelected(select);
        icon.setSelected(select);
        text.setSelected(select);
        layout.setEnabled(enabled);
        icon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    private void selectModeLow(boolean select, boolean enabled) {
        ImageView icon = mConnectedBottomLayout.findViewById(R.id.mode_low_image);
        TextView text = mConnectedBottomLayout.findViewById(R.id.mode_low_text);
        LinearLayout layout = mConnectedBottomLayout.findViewById(R.id.mode_low);
        layout.setSelected(select);
        icon.setSelected(select);
        text.setSelected(select);
        layout.setEnabled(enabled);
        icon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    private void selectModeMiddle(boolean select, boolean enabled) {
        ImageView icon = mConnectedBottomLayout.findViewById(R.id.mode_middle_image);
        TextView text = mConnectedBottomLayout.findViewById(R.id.mode_middle_text);
        LinearLayout layout = mConnectedBottomLayout.findViewById(R.id.mode_middle);
        layout.setSelected(select);
        icon.setSelected(select);
        text.setSelected(select);
        layout.setEnabled(enabled);
        icon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    private void selectModeHigh(boolean select, boolean enabled) {
        ImageView icon = mConnectedBottomLayout.findViewById(R.id.mode_high_image);
        TextView text = mConnectedBottomLayout.findViewById(R.id.mode_high_text);
        LinearLayout layout = mConnectedBottomLayout.findViewById(R.id.mode_high);
        layout.setSelected(select);
        icon.setSelected(select);
        text.setSelected(select);
        layout.setEnabled(enabled);
        icon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    private void selectChipCooler(boolean select) {
        mConnectedBottomLayout.findViewById(R.id.chip_indicator_image).setSelected(select);
        mConnectedBottomLayout.findViewById(R.id.chip_indicator_text).setSelected(select);
    }

    private void selectFanCooler(boolean select) {
        mConnectedBottomLayout.findViewById(R.id.fan_indicator_image).setSelected(select);
        mConnectedBottomLayout.findViewById(R.id.fan_indicator_text).setSelected(select);
        enableWindButtons(select);
    }

    /**
     * Needs a bound service, since it calls it directly. It sends the mode, highlights exactly one
     * mode entry, and sets fan and semiconductor gear to match: low, middle and high map to the
     * same-named levels, and every other mode, including AUTO, switches both off.
     */
    private void changeMode(int mode) {
        Log.d(TAG, "changeMode mode:" + mode);
        mCoolerService.setCoolingMode(mode);

        selectModeAi(mode == Constants.COOLER_MODE_AUTO, true);
        selectModeLow(mode == Constants.COOLER_MODE_LOW, true);
        selectModeMiddle(mode == Constants.COOLER_MODE_MIDDLE, true);
        selectModeHigh(mode == Constants.COOLER_MODE_HIGH, true);

        switch (mode) {
            case Constants.COOLER_MODE_LOW:
                changeFanLevelWithNoAnimation(Constants.COOLER_FAN_LEVEL_LOW, false);
                mCoolerService.setSemiconductorCoolerGear(Constants.SEMI_LEVEL_LOW);
                break;
            case Constants.COOLER_MODE_MIDDLE:
                changeFanLevelWithNoAnimation(Constants.COOLER_FAN_LEVEL_MIDDLE, false);
                mCoolerService.setSemiconductorCoolerGear(Constants.SEMI_LEVEL_MIDDLE);
                break;
            case Constants.COOLER_MODE_HIGH:
                changeFanLevelWithNoAnimation(Constants.COOLER_FAN_LEVEL_HIGH, false);
                mCoolerService.setSemiconductorCoolerGear(Constants.SEMI_LEVEL_HIGH);
                break;
            default:
                changeFanLevelWithNoAnimation(Constants.COOLER_FAN_LEVEL_OFF, false);
                mCoolerService.setSemiconductorCoolerGear(Constants.SEMI_LEVEL_OFF);
                break;
        }

        // The hint is cleared and recoloured, then set by mode; low and auto both fall to the else
        // branch and show the smart hint.
        TextView textView = mConnectedBottomLayout.findViewById(R.id.connected_bottom_text_hint);
        textView.setText("");
        textView.setTextColor(getColor(R.color.color_mode_hint_color));
        if (mode == Constants.COOLER_MODE_MIDDLE) {
            textView.setText(R.string.mode_middle_hint);
        }
        else if (mode == Constants.COOLER_MODE_HIGH) {
            textView.setText(R.string.mode_high_hint);
        }
        else {
            textView.setText(R.string.mode_smart_hint);
        }

        // One animation refresh after the fan level and gear have both been sent.
        playAnimation();
    }

    private void updateSmartModeIcon(int level) {
        ImageButton btn = mRootLayout.findViewById(R.id.mode_smart);
        btn.setImageDrawable(getDrawable(level == Constants.COOLER_MODE_AUTO ? R.drawable.ic_ai_on : R.drawable.ic_ai_off));

        playAnimation();
    }

    private void showThermalWarningUi(boolean hasThermalWarning) {
        TextView textView = findViewById(R.id.battery);
        if (textView != null) {
            textView.setSelected(hasThermalWarning);
        }

        textView = findViewById(R.id.device_touch_value);
        if (textView != null) {
            textView.setSelected(hasThermalWarning);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsResumed = false;

        pauseGuideVideo();

        if (mCoolerService != null && mCoolerService.isPeripheralConnected()) {
            stopAnimation();
        }

        MiStatInterface.recordPageEnd();
    }

    /**
     * Any LOCATION_MODE other than off counts as enabled, and a missing setting counts as
     * disabled; the scan dialog and the firmware update both depend on this.
     */
    public boolean isLocationEnabled() {
        try {
            int locationMode =  Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Connect button handler. With Bluetooth off it only asks the system to enable it, and the
     * user taps again afterwards. With a saved address it enters the connecting state with the
     * button timeout and sends no new connect intent; without one it opens the scan dialog.
     */
    public void onSearchDevice(View view) {
        MiStatInterface.recordCountEvent(null, "蓝牙搜索背夹");

        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (!hasSavedDeviceAddress()) {
                // No address, need select real device
                showBleSearchDlg();
            } else {
                // We have a saved ble device address, just connect to it.
                if (mDisconnectedBottomLayout != null) {
                    // Clears old connect timeouts before posting the new one, so only one timeout
                    // is pending.
                    removeHandlerCallback();
                    changeToConnectingUI(CONNECTING_FROM_BUTTON);
                }
            }
        }
    }

    /**
     * With location on, opens a dialog listing scan results and starts a filtered LE scan; the
     * dismiss listener stops the scan whichever way the dialog closes. With location off it only
     * offers location settings, and the user must tap connect again afterwards.
     */
    private void showBleSearchDlg() {
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (isLocationEnabled()) {
            alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(R.layout.fragment_bluetooth)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            stopLeScan();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    })
                    .create();

            // The dialog is shown before its views are looked up, because the content view set by
            // the builder is only inflated when the dialog is shown.
            alertDialog.show();
            // Emptied before the adapter is attached so the list starts fresh for this scan.
            mScanResults.clear();
            RecyclerView rv = alertDialog.findViewById(R.id.scan_results);
            rv.setLayoutManager(new LinearLayoutManager(MainActivity.this));
            rv.setAdapter(adapter);
            startLeScan();
        }
        else {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.turn_on_location_service_title)
                    .setMessage(R.string.turn_on_location_service_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MainActivity.this.startActivity(in);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Row tap: stops the scan, saves the device at the row's current adapter position, starts the
     * service to connect to it, and enters the connecting state with the new-device timeout before
     * closing the dialog.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopLeScan();

                    BluetoothDevice device = mScanResults.get(getAdapterPosition()).getDevice();
                    Log.i(TAG, "select device name:" + device.getName() + ",  bond state:" + device.getBondState() + ", address:" + device.getAddress());

                    // The picked device is stored first so the service started next, and later
                    // hasSavedDeviceAddress, find it.
                    getApp().saveBleDeviceInfo(device);
                    startCoolerService();

                    removeHandlerCallback();
                    changeToConnectingUI(CONNECTING_FROM_SELECT);

                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Rows show the advertised device name, or the MAC address when the name is empty.
     */
    private RecyclerView.Adapter<ViewHolder> adapter = new RecyclerView.Adapter<ViewHolder>() {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.fragment_item_list_dialog_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            BluetoothDevice device = mScanResults.get(position).getDevice();

            String title;

            if (TextUtils.isEmpty(device.getName())) {
                title = device.getAddress();
            }
            else {
                title = device.getName();
                // Outside zh_CN a fixed Chinese substring of the name is swapped for a Latin
                // label; names without it stay as they are.
                if (!isSimplifiedChinese()) {
                    title = title.replace("黑鲨散热背夹", "SharkCooler");
                }
            }

            holder.text.setText(title);
        }

        @Override
        public int getItemCount() {
            return mScanResults.size();
        }
    };

    /**
     * Results without raw record bytes are dropped. The first result per address is appended and
     * announced with notifyItemInserted at its index; later advertisements from the same address
     * are ignored, so each device appears once.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record.getBytes() != null) {
                for (int i = 0; i < mScanResults.size(); i++) {
                    if (result.getDevice().getAddress().equals(mScanResults.get(i).getDevice().getAddress())) {
                        return;
                    }
                }

                mScanResults.add(result);
                adapter.notifyItemInserted(mScanResults.size() - 1);
            }
        }
    };

    /**
     * Scans in low-latency mode with a single filter on the cooler's manufacturer id and the UTF-8
     * bytes of its manufacturer-data string, then posts a timeout that ends the scan after
     * BLESCAN_CONNECTING_TIMEOUT.
     */
    private void startLeScan() {
        Log.d(TAG, "startLeScan");

        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        List <ScanFilter> scanFilterList = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        byte[] manufacturerData = new byte[Constants.CoolerBlePeripheralManufacturerData.length()];
        try {
            manufacturerData = Constants.CoolerBlePeripheralManufacturerData.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.setManufacturerData(Constants.CoolerBlePeripheralManufacturerId, manufacturerData);
        scanFilterList.add(builder.build());

        bluetoothLeScanner.startScan(scanFilterList, scanSettings, mScanCallback);
        handler.postDelayed(mSearchBleDeviceTimeout, Constants.BLESCAN_CONNECTING_TIMEOUT);
    }

    /**
     * After the scan window it hides the searching indicator. With no results it closes the list
     * and, if resumed, offers to search again, which reopens the scan dialog; the back button just
     * closes. With results the list stays open for a pick, with scanning stopped.
     */
    Runnable mSearchBleDeviceTimeout = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
            alertDialog.findViewById(R.id.searching).setVisibility(View.GONE);

            if (mScanResults.size() == 0) {
                alertDialog.dismiss();

                if (!mIsResumed) {
                    return;
                }

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.no_ble_device_title)
                        .setMessage(R.string.no_ble_device_msg)
                        .setNegativeButton(R.string.search_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showBleSearchDlg();
                            }
                        })
                        .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create().show();
            }
        }
    };

    /**
     * Removes the pending timeout first so it cannot fire after a manual stop;
     * getBluetoothLeScanner returns null while Bluetooth is off, hence the null check.
     */
    private void stopLeScan() {
        Log.d(TAG, "stopLeScan");
        handler.removeCallbacks(mSearchBleDeviceTimeout);
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    public void onClickDisconnect(View view) {

    }

    /**
     * Negative values mean no reading and show as --℃; any other value is rounded to a whole
     * degree.
     */
    private String formatTemperature(float temperature) {
        if (temperature < 0) {
            return "--" + "℃";
        }
        else {
            return sTemperatureFormat.format(temperature) + "℃";
        }
    }

    @Override
    public void onThermalUpdate(float temp, float batTemp, float deviceTemp) {
        // battery temperature
        TextView textView = findViewById(R.id.battery);
        if (textView != null) {
            textView.setText(formatTemperature(batTemp));
        }

        // device touch temperature
        textView = findViewById(R.id.device_touch_value);
        if (textView != null) {
            if (mCoolerService != null && mCoolerService.isPeripheralConnected()) {
                textView.setText(formatTemperature(deviceTemp));
            }
            else {
                textView.setText("--" + "℃");
            }
        }
    }

    /**
     * While charging it switches to the charging animation only when the current drawable is not
     * already animatable, so repeated calls do not restart it. Otherwise it stops any animation
     * and shows the static icon for mCurrentBatteryLevel / 10, for example 73 gives index 7.
     */
    private void refreshBatteryUI(boolean insert) {
        Log.d(TAG, "refreshBatteryUI insert：" + insert);
        ImageView imageView = findViewById(R.id.battery_image);
        Drawable drawable = imageView.getDrawable();
        if (insert) {
            if (!(drawable instanceof Animatable)) {
                imageView.setImageResource(R.drawable.anim_battery_changing);
                drawable = imageView.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            }
        } else {
            if (drawable instanceof Animatable) {
                ((Animatable)drawable).stop();
            }

            int level = mCurrentBatteryLevel / 10;
            imageView.setImageResource(BATTERY_LEVEL_RES[level]);
        }
    }

    @Override
    public void onFastKeyProcessing(boolean processing) {
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        updateDeviceBatteryLevel(level);

        if (level < Constants.LOW_BATTERY_LEVEL) {
            showBatteryLowDialog();
        }
    }

    /**
     * Shown only while the preference is still true, the screen is resumed and no such dialog is
     * open. Pressing the button stores false so it never appears again; other dismissals keep the
     * preference, so it returns on a later low reading.
     */
    private void showBatteryLowDialog() {
        final SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(Constants.SP_COOLING_BATTERY_LOW_PROMPT, true)) {
            if (mIsResumed && lowBatteryDialog == null) {
                Log.i(TAG, "showBatteryLowDialog");
                lowBatteryDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_low_battery_title)
                        .setMessage(R.string.dialog_low_battery_message)
                        .setPositiveButton(R.string.got, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "showBatteryLowDialog got clock");
                                prefs.edit()
                                        .putBoolean(Constants.SP_COOLING_BATTERY_LOW_PROMPT, false)
                                        .apply();
                                dialog.dismiss();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                lowBatteryDialog = null;
                            }
                        })
                        .create();
                lowBatteryDialog.show();
            }
        }
    }

    @Override
    public void onCoolerConnecting() {
        // Service-driven attempts use CONNECTING_FROM_BLE, which posts no timeout of its own.
        Log.i(TAG, "onCoolerConnecting");
        changeToConnectingUI(CONNECTING_FROM_BLE);
    }

    @Override
    public void onCoolerConnected(boolean attached) {
        Log.i(TAG, "onCoolerConnected ");
        changeToConnectedUI(attached);

        checkFirmwareVersion();
    }

    @Override
    public void onCoolerDisconnected() {
        Log.i(TAG, "onCoolerDisconnected ");
        changeToDisconnectedUI();
    }

    /**
     * Redraws the connected layout with the new attached state, which enables or greys out the
     * mode entries.
     */
    @Override
    public void onCoolerAttached(boolean attached) {
        changeToConnectedUI(attached);
    }



    @Override
    public void isUsbInsert(boolean isUsbInsert) {
        mIsUsbInsert = isUsbInsert;
        refreshBatteryUI(isUsbInsert);
    }

    private void startBatteryChargingAnim() {
    }

    /**
     * Acts only when ACTION_STATE_CHANGED reports STATE_OFF: it closes the scan dialog, cancels
     * the connect timeouts and shows the disconnected layout. Bond changes are only logged, and
     * ACL and pairing broadcasts are received but ignored.
     */
    private BroadcastReceiver mBlStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive  action:" + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (alertDialog != null) {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }

                    removeHandlerCallback();
                    changeToDisconnectedUI();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "ACTION_BOND_STATE_CHANGED");
            }
        }
    };

    /**
     * Binding delivers the in-process service instance and registers this activity as its
     * listener; from then on service callbacks update the screen. When the connection to the
     * service is lost, the listener is removed and the disconnected layout shown.
     */
    private ServiceConnection mCoolerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            CoolerService.LocalBinder binder = (CoolerService.LocalBinder) service;
            mCoolerService = binder.getService();

            mCoolerService.setCoolerServiceDataListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected");
            if (mCoolerService != null) {
                mCoolerService.setCoolerServiceDataListener(null);
                mCoolerService = null;
            }

            changeToDisconnectedUI();
        }
    };

    /**
     * Cancels both connect timeouts and clears isDuringConnecting; every layout change and each
     * new attempt call it so an old timeout cannot revert a newer state. The scan timeout and
     * firmware message are cancelled elsewhere.
     */
    private void removeHandlerCallback() {
        Log.i(TAG, "removeHandlerCallback");
        handler.removeCallbacks(mConnectingTimeout);
        handler.removeCallbacks(mNewDeviceConnectTimeout);
        isDuringConnecting = false;
    }

    /**
     * Needs a bound service, as it reads the mode and battery level from it. Not attached shows a
     * warning hint, stops the animation and disables all four mode entries while still
     * highlighting the current mode. Popup tips are checked 1000 ms later through the handler.
     */
    private void changeToConnectedUI(boolean isCoolerOn) {
        Log.i(TAG, "changeToConnectedUI  attached:" + isCoolerOn);
        removeHandlerCallback();

        if (mConnectedBottomLayout != null) {
            mConnectedBottomLayout.setVisibility(View.VISIBLE);
            TextView hintTextView = mConnectedBottomLayout.findViewById(R.id.connected_bottom_text_hint);
            hintTextView.setText("");
            int mode = mCoolerService.getCoolingMode();
            if (!isCoolerOn) {
                hintTextView.setTextColor(getColor(R.color.cooler_not_attached));
                hintTextView.setText(R.string.cooler_not_attached);
                stopAnimation();
            }
            else {
                hintTextView.setTextColor(getColor(R.color.color_mode_hint_color));

                // Low and auto fall to the else branch and share the smart hint, matching
                // changeMode.
                if (mode == Constants.COOLER_MODE_MIDDLE) {
                    hintTextView.setText(R.string.mode_middle_hint);
                }
                else if (mode == Constants.COOLER_MODE_HIGH) {
                    hintTextView.setText(R.string.mode_high_hint);
                }
                else {
                    hintTextView.setText(R.string.mode_smart_hint);
                }
            }

            selectModeAi(mode == Constants.COOLER_MODE_AUTO, isCoolerOn);
            selectModeLow(mode == Constants.COOLER_MODE_LOW, isCoolerOn);
            selectModeMiddle(mode == Constants.COOLER_MODE_MIDDLE, isCoolerOn);
            selectModeHigh(mode == Constants.COOLER_MODE_HIGH, isCoolerOn);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForShowPopupTips();
                }
            }, 1000);
        }

        if (mDisconnectedBottomLayout != null) {
            mDisconnectedBottomLayout.setVisibility(View.GONE);
        }

        if (mRootLayout != null) {
            ImageView connectedMainBg = mRootLayout.findViewById(R.id.main_bg);

            connectedMainBg.setImageDrawable(getDrawable(R.drawable.ic_connect_main_bg));

            findViewById(R.id.battery_image).setVisibility(View.VISIBLE);
            findViewById(R.id.battery_level).setVisibility(View.VISIBLE);
        }

        // Refreshes the level text and icon from the service each time the connected layout is
        // drawn.
        updateDeviceBatteryLevel(mCoolerService.getPeripheralBatteryLevel());

        if (isCoolerOn) {
            playAnimation();
        }
    }

    /**
     * Resets the screen to the not-connected state: disconnected backgrounds, hidden battery
     * views, the connect button re-enabled with its label, touch temperature reset to --℃,
     * animation stopped and hidden. Any popup tip is closed and the field cleared so tips can show
     * on the next connection.
     */
    private void changeToDisconnectedUI() {
        Log.i(TAG, "changeToDisconnectedUI");
        removeHandlerCallback();
        if (mRootLayout != null) {
            ImageView connectedBg = mRootLayout.findViewById(R.id.mode_bg);
            ImageView connectedMainBg = mRootLayout.findViewById(R.id.main_bg);
            connectedBg.setImageDrawable(getDrawable(R.drawable.ic_disconnect_main));
            connectedMainBg.setImageDrawable(getDrawable(R.drawable.ic_disconnect_main_bg));
            mRootLayout.findViewById(R.id.battery_level).setVisibility(View.INVISIBLE);
            findViewById(R.id.battery_image).setVisibility(View.INVISIBLE);
        }

        if (mConnectedBottomLayout != null) {
            mConnectedBottomLayout.setVisibility(View.GONE);
        }

        if (mDisconnectedBottomLayout != null) {
            mDisconnectedBottomLayout.setVisibility(View.VISIBLE);
            Button button = mDisconnectedBottomLayout.findViewById(R.id.search_dev);
            button.setText(R.string.connect);
            button.setEnabled(true);

            ((TextView)findViewById(R.id.cooler_func_hint)).setText(R.string.cooler_func_indication);
        }

        if (mTemperatureLayout != null) {
            TextView textView = findViewById(R.id.device_touch_value);
            if (textView != null) {
                textView.setText("--" + "℃");
            }

        }

        stopAnimation();
        if (mAnimFrameLayout != null) {
            mAnimFrameLayout.setVisibility(View.GONE);
        }

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * The early return needs both conditions, so while the disconnected layout exists the call
     * always proceeds: it disables the connect button, shows the connecting hint and posts the
     * timeout for its origin. Button and select callers clear old timeouts first.
     */
    private void changeToConnectingUI(int from) {
        Log.i(TAG, "changeToConnectingUI: connectingType:" + from + ", isDuringConnecting:" + isDuringConnecting);
        if (isDuringConnecting && mDisconnectedBottomLayout == null) {
            return;
        }
        isDuringConnecting = true;
        Button btn = findViewById(R.id.search_dev);
        btn.setText(R.string.ready_to_connect);
        btn.setEnabled(false);
        if (from == CONNECTING_FROM_BUTTON) {
            handler.postDelayed(mConnectingTimeout, Constants.CONNECTING_TIMEOUT);
        }
        else if (from == CONNECTING_FROM_SELECT) {
            handler.postDelayed(mNewDeviceConnectTimeout, Constants.CONNECTING_BLE_TIMEOUT);
        }

        ((TextView)findViewById(R.id.cooler_func_hint)).setText(R.string.connecting_hint);
    }

    /**
     * Stores the level and shows it as text, refreshes the charging flag from the service, then
     * shows either the charging animation or the static icon for level / 10, for example 100 gives
     * the last icon at index 10.
     */
    private void updateDeviceBatteryLevel(int level) {
        mCurrentBatteryLevel = level;
        if (mRootLayout != null) {
            ((TextView)mRootLayout.findViewById(R.id.battery_level)).setText(String.valueOf(level));

            if (mCoolerService != null) {
                mIsUsbInsert = mCoolerService.isPeripheralCharging();
            }

            if (!mIsUsbInsert) {
                ImageView imageView = mRootLayout.findViewById(R.id.battery_image);
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).stop();
                }

                int index = level / 10;
                imageView.setImageResource(BATTERY_LEVEL_RES[index]);
            }
            else {
                refreshBatteryUI(true);
            }
        }
    }

    /**
     * Fires when a saved-address connect has not finished within CONNECTING_TIMEOUT. When resumed
     * it reverts to the disconnected layout and shows one notice dialog at a time; when paused it
     * only clears the flag, and onResume then redraws the disconnected layout.
     */
    Runnable mConnectingTimeout = new Runnable() {
        @Override
        public void run() {
            isDuringConnecting = false;
            if (mIsResumed) {
                changeToDisconnectedUI();
                if (timeoutDialog == null) {
                    timeoutDialog = new AlertDialog.Builder(MainActivity.this).setMessage(R.string.connecting_hint)
                            .setPositiveButton(R.string.got, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    timeoutDialog = null;
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * Fires when a newly picked device has not connected within CONNECTING_BLE_TIMEOUT: it
     * broadcasts the service's unbond action, reverts to the disconnected layout and shows a
     * failure toast, whether or not the screen is resumed.
     */
    Runnable mNewDeviceConnectTimeout = new Runnable() {
        @Override
        public void run() {
            isDuringConnecting = false;
            Intent intent = new Intent(CoolerService.UNBOND_DEVICE);
            sendBroadcast(intent);
            changeToDisconnectedUI();
            Toast.makeText(getApplicationContext(), R.string.cooler_connect_failed, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Static, with a weak reference, so queued messages do not hold the activity; onDestroy
     * removes the firmware message it would otherwise deliver.
     */
    static class MainHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public MainHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage  msg:" + msg.what);
            switch (msg.what) {
                case MSG_MAIN_CHECK_FIRMWARE: {
                    mActivity.get().checkFirmwareVersionInternal();
                    break;
                }
            }
        }
    }


    /**
     * The guide button and the function hint are mutually exclusive, decided by a preference that
     * defaults to true. The first tap stores false, replays the guide page and swaps the button
     * for the hint, so the button appears only until tapped once.
     */
    private void initShowGuideHelpButton() {
        final SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        mShowGuideButton = prefs.getBoolean(Constants.SP_COOLING_GUIDE_HELP_BUTTON, true);

        TextView functionHint = findViewById(R.id.cooler_func_hint);
        functionHint.setVisibility(mShowGuideButton ? View.GONE : View.VISIBLE);


        TextView guideButton = findViewById(R.id.cooler_guide_button);
        guideButton.setVisibility(mShowGuideButton ? View.VISIBLE : View.GONE);
        if (mShowGuideButton) {
            guideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShowGuideButton = false;
                    prefs.edit()
                            .putBoolean(Constants.SP_COOLING_GUIDE_HELP_BUTTON, mShowGuideButton)
                            .apply();
                    showCoolerGuideView(true);

                    functionHint.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the guide overlay while its preference is still true, or whenever forced from the
     * guide button. Playback starts at once with the play button hidden; completion reveals it for
     * a replay, which works only while resumed. The confirm button stores false so later launches
     * skip the page.
     */
    private void showCoolerGuideView(boolean fromGuideButton) {
        final SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        boolean showCoolerGuideLayout = prefs.getBoolean(Constants.SP_COOLING_GUIDE_PAGE, true);
        if (fromGuideButton) {
            showCoolerGuideLayout = true;
        }
        Log.i(TAG, "showCoolerGuideView show：" + showCoolerGuideLayout);

        mCoolerGuideLayout = findViewById(R.id.cooler_guide_layout);
        mCoolerGuideLayout.setVisibility(showCoolerGuideLayout ? View.VISIBLE : View.GONE);
        if (showCoolerGuideLayout) {
            mGuideVideo = findViewById(R.id.cooler_guide_video);
            mPlayBtn = findViewById(R.id.cooler_guide_play_btn);

            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsResumed && mGuideVideo != null) {
                        if (!mGuideVideo.isPlaying()) {
                            mGuideVideo.start();
                        }

                        if (mPlayBtn != null) {
                            mPlayBtn.setVisibility(View.GONE);
                        }
                    }

                }
            });

            mGuideVideo.setVideoURI(mVideoUri);
            mGuideVideo.start();
            mPlayBtn.setVisibility(View.GONE);

            mGuideVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "mGuideVideo play finish");
                    mPlayBtn.setVisibility(View.VISIBLE);
                }
            });

            View btn = findViewById(R.id.cooler_guide_know);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit()
                            .putBoolean(Constants.SP_COOLING_GUIDE_PAGE, false)
                            .apply();

                    mCoolerGuideLayout.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Acts only while the overlay is visible and the video is playing; onPause calls it.
     */
    private void pauseGuideVideo() {
        if (mCoolerGuideLayout != null
                && mCoolerGuideLayout.getVisibility() == View.VISIBLE
                && mGuideVideo != null && mGuideVideo.isPlaying()) {
            mGuideVideo.pause();
        }
    }

    /**
     * Called from onResume; starts the video whenever the overlay is visible, which resumes it
     * after a pause.
     */
    private void resumeGuideVideo() {
        if (mCoolerGuideLayout != null
                && mCoolerGuideLayout.getVisibility() == View.VISIBLE
                && mGuideVideo != null) {
            mGuideVideo.start();
        }
    }

    private void generateThumbnail() throws IOException {
        MediaMetadataRetriever media=new MediaMetadataRetriever();
        media.setDataSource(ToolkitApp.context(), mVideoUri);
        mBitmapGuideVideoThumbnail = media.getFrameAtTime();
        media.release();
    }

    /**
     * Stops playback and drops the reference, so later pause and resume calls find null and do
     * nothing.
     */
    private void releaseGuideVideo() {
        if (mGuideVideo != null) {
            mGuideVideo.stopPlayback();
            mGuideVideo = null;
        }
    }

    /**
     * Shown on devices where Constants.isSkyw() is false while the preference is still true; any
     * dismissal stores false so it does not appear again.
     */
    private void notSupportedPhonesAlert() {
        final SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        boolean enable = prefs.getBoolean(Constants.SP_COOLING_NOT_SUPPORTED_PHONE, true);
        if (enable && mNotSupportedDialog == null && !Constants.isSkyw()) {
            mNotSupportedDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.non_skyw_warning)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            prefs.edit()
                                    .putBoolean(Constants.SP_COOLING_NOT_SUPPORTED_PHONE, false)
                                    .apply();
                        }
                    })
                    .setNegativeButton(R.string.got, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            mNotSupportedDialog.show();
        }

    }

    /**
     * Closes an earlier instance first, then shows the warning while the preference is still true
     * and Constants.isOSVersionOld() holds. It cannot be cancelled, so only its button closes it,
     * and that dismissal stores false so it never returns.
     */
    private void showOsWarningDialog() {
        if (mOsWarningDialog != null) {
            mOsWarningDialog.dismiss();
        }

        final SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        final boolean enable = prefs.getBoolean(Constants.SP_COOLING_OS_WARNING, true);
        if (enable && Constants.isOSVersionOld()) {
            mOsWarningDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_os_warning)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            prefs.edit()
                                    .putBoolean(Constants.SP_COOLING_OS_WARNING, false)
                                    .apply();
                        }
                    })
                    .setNegativeButton(R.string.got, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
            mOsWarningDialog.show();
        }
    }

}
