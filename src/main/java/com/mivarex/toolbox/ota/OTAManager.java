/*
 * Drives an over-the-air firmware update of a device through the DfuHelper library, as a single
 * shared instance. init builds the helper and its callback, and connectDeviceToOTA records which
 * image file goes to which address before asking the helper to connect. When the helper reports
 * target info, the callback takes the helper's config while keeping the address, parses the image,
 * picks a file content indicator and starts the transfer. Progress, success and errors go to one
 * registered listener. init must run first: until then, or after clear(), there is no helper and
 * connectDeviceToOTA returns false.
 */
package com.mivarex.toolbox.ota;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.HashMap;
import java.util.List;

public class OTAManager {
    private static final String TAG = "OTAManager";

    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    private Context mContext;
    private DfuHelper mDfuHelper;
    /**
     * Created lazily by getDfuConfig, replaced by the helper's own config in onTargetInfoChanged,
     * and dropped by clear().
     */
    private DfuConfig mDfuConfig;
    private OtaDeviceInfo mOtaDeviceInfo;
    /**
     * The parsed image; set to null when parsing throws, which makes the callback abort and report
     * an error.
     */
    private BinInfo mBinInfo;
    private OnUpgradeListener mOnUpgradeListener;

    /**
     * Maps a device address to (image path, isPatch), where true marks a firmware patch and false
     * an app image; connectDeviceToOTA overwrites the entry for an address, and clear() does not
     * empty the map.
     */
    private HashMap<String, Pair<String, Boolean>> mUpgradePath = new HashMap<>();

    private static OTAManager INSTANCE;
    private final static Object lockObj = new Object();

    private OTAManager() {
    }

    /**
     * The first call creates the instance; the second null check inside the lock stops a thread
     * that waited on the lock from building another one.
     */
    public static OTAManager getInstance() {
        if (null == INSTANCE) {
            synchronized (lockObj) {
                if (null == INSTANCE) {
                    INSTANCE = new OTAManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Calling init again closes the previous helper through clear() and builds a new one, so
     * listeners registered on the old helper stop receiving events.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        ZLogger.initialize("OTA", true);
        WriteLog.install(mContext, "OTA", 3);
        RtkDfu.initialize(mContext);

        clear();
        initialize();
    }

    /**
     * Returns the same object until clear() drops it or onTargetInfoChanged replaces it, so
     * settings made earlier stay on it.
     */
    private DfuConfig getDfuConfig() {
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
        }

        return mDfuConfig;
    }

    /**
     * Each override calls super first and then forwards the event; all target-info handling
     * happens on whatever thread the helper uses for callbacks.
     */
    private void initialize() {
        mDfuHelper = new DfuHelper(mContext, new DfuHelper.DfuHelperCallback() {
            @Override
            public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo, DfuConfig dfuConfig) {
                super.onTargetInfoChanged(otaDeviceInfo, dfuConfig);
                Log.v(TAG, "onTargetInfoChanged2, otaDeviceInfo:" + otaDeviceInfo + " dfuConfig:" + dfuConfig);
                mOtaDeviceInfo = otaDeviceInfo;
                // The address was stored on the old config by connectDeviceToOTA, so it is read
                // before mDfuConfig is replaced and then copied onto the new config.
                String address = mDfuConfig.getAddress();
                mDfuConfig = dfuConfig;
                mDfuConfig.setAddress(address);
                // Runs after the replacement so work mode 0 lands on the config that
                // startOtaProcess will pass to the helper.
                changeWorkMode();

                // Finds the file that connectDeviceToOTA registered for this address.
                Pair<String, Boolean> pair = mUpgradePath.get(address);
                String path = pair.first;

                // load and parse the patch file
                loadImageFile(path);
                // select file content type for ota
                if (mBinInfo == null || mBinInfo.subFileInfos == null) {
                    // If no image info came out of parsing, the connection is aborted and
                    // onError(0, 0) notifies the listener.
                    mDfuHelper.abort();
                    onError(0, 0);
                } else {
                    // 32 for a firmware patch, 16 for an app image
                    selectFileContentType(pair.second ? 32 : 16);
                }
            }

            @Override
            public void onError(int type, int errorCode) {
                super.onError(type, errorCode);
                Log.v(TAG, "onError, type:" + type + " errorCode:" + errorCode);
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onError();
                }
            }

            @Override
            public void onProcessStateChanged(int processState, Throughput throughput) {
                super.onProcessStateChanged(processState, throughput);
                Log.v(TAG, "onProcessStateChanged, state:" + processState);
                // Only state 267 reaches the listener; 265 and every other state are just logged.
                switch (processState) {
                    case 265:
                        break;
                    case 267:
                        // dfu finished successfully
                        if (mOnUpgradeListener != null) {
                            mOnUpgradeListener.onSuccess();
                        }
                        break;
                }
            }

            @Override
            public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
                super.onProgressChanged(dfuProgressInfo);
                Log.v(TAG, "onProgressChanged, dfuProgressInfo:" + dfuProgressInfo.getProgress());
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onProgressChanged(dfuProgressInfo.getProgress());
                }
            }

            @Override
            public void onProgressChanged(int progress) {
                super.onProgressChanged(progress);
                Log.v(TAG, "onProgressChanged, p:" + progress);
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onBatteryLevelChanged(int batteryLevel) {
                super.onBatteryLevelChanged(batteryLevel);
                Log.v(TAG, "onBatteryLevelChanged, batteryLevel:" + batteryLevel);
            }
        });
    }

    /**
     * Releases the helper and device state, but keeps mUpgradePath, mBinInfo and the listener;
     * init must be called again before a new connection.
     */
    public void clear() {
        if (mDfuHelper != null) {
            mDfuHelper.close();
            mDfuHelper = null;
        }
        mDfuConfig = null;
        mOtaDeviceInfo = null;
    }

    /**
     * @param address
     * @param newPatchPath 新固件压缩包路径（.bin）
     * @param appPath      新app压缩包路径（.bin）
     */
    public boolean connectDeviceToOTA(String address, String newPatchPath, String appPath) {
        // Returns false when no helper exists, that is before init or after clear().
        if (mDfuHelper != null) {
            // A patch path wins over an app path: ("AA", "/p.bin", "/a.bin") stores ("/p.bin",
            // true) and ignores "/a.bin"; with both empty nothing is stored and false is returned.
            if (!TextUtils.isEmpty(newPatchPath)) {
                mUpgradePath.put(address, new Pair<>(newPatchPath, true));
            } else if (!TextUtils.isEmpty(appPath)) {
                mUpgradePath.put(address, new Pair<>(appPath, false));
            } else {
                return false;
            }

            // The address must sit on the config so onTargetInfoChanged can recover it and look up
            // the file.
            getDfuConfig().setAddress(address);
            mDfuHelper.connectDevice(address, false, getDfuConfig());
            return true;
        }
        return false;
    }

    private void changeWorkMode() {
        // change target to normal mode
        getDfuConfig().setOtaWorkMode(0);
    }

    /**
     * The file path is always set on the config, but parsing needs the device info from the
     * target, so it is skipped when none has been received.
     */
    private void loadImageFile(String path) {
        getDfuConfig().setFilePath(path); // path is the full path of dfu file

        if (mOtaDeviceInfo != null) {
            try {
                mBinInfo = BinFactory.loadImageBinInfo(
                        path,
                        getDfuConfig().getBinFormat(),
                        mOtaDeviceInfo, 0);
            } catch (DfuException e) {
                // On a parse failure the helper is aborted here, and mBinInfo becomes null so the
                // caller also reports an error.
                e.printStackTrace();
                mBinInfo = null;
                mDfuHelper.abort();
            }
        }
    }

    /**
     * If the helper lists any supported content for the image, the requested indicator is used;
     * otherwise -1 is used. The transfer starts in both cases.
     */
    private void selectFileContentType(int fileContentType) {
        List<FileTypeInfo> supportList = mDfuHelper.getSupportedFileContents(mBinInfo);
        if (supportList != null && supportList.size() > 0) {
            getDfuConfig().setFileIndicator(fileContentType);
        } else {
            // use default type, when current binInfo not supported some of the OTA file type
            getDfuConfig().setFileIndicator(-1);
        }

        startOtaProcess();
    }

    /**
     * Needs mOtaDeviceInfo to be set, because it is dereferenced here; it runs only from the
     * target-info callback.
     */
    private void startOtaProcess() {
        // set the parameter once the process is ready to start
        if (mOtaDeviceInfo.isBufferCheckEnabled()) {
            // set the buffer check enabled if supported by the target
            getDfuConfig().setMaxBufferCheckSize(DfuUtils.getBufferCheckLength(0));
        } else {
            // Without buffer check, speed control is turned off and packets are capped at 20.
            getDfuConfig().setSpeedControlEnabled(false);
            getDfuConfig().setControlSpeed(0);
            getDfuConfig().setMaxPacketSize(20);
        }

        // The result is only logged; later failures arrive through onError.
        boolean result = mDfuHelper.startOtaProcess(getDfuConfig());
        Log.d(TAG, "startOtaProcess : " + result);
    }

    /**
     * Only one listener is kept: each call replaces the last, and null is allowed because every
     * callback checks for it.
     */
    public void setOnUpgradeListener(OnUpgradeListener onUpgradeListener) {
        mOnUpgradeListener = onUpgradeListener;
    }

    /**
     * onError carries no type or code, so the listener cannot tell causes apart.
     */
    public interface OnUpgradeListener {
        void onError();
        void onSuccess();
        void onProgressChanged(int progress);
    }

}
