// Stand-in for the DFU SDK's DfuHelper and its DfuHelperCallback, as OTAManager drives them.
// The SDK's part is real: connectDevice reports the target, startOtaProcess reads the image and
// sends it packet by packet, one packet per post on the main looper, reporting progress and then
// the finished state (267); abort and close stop it; errors go to onError. The OTA target is a
// stand-in: it takes plain packets (no buffer check) and counts the bytes it accepted.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DfuHelper {
    private static final int STATE_OTA_COMPLETE = 267;
    private static final int ERROR_TYPE_CONNECT = 1;
    private static final int ERROR_TYPE_PROCESS = 2;
    private static final int ERROR_NO_TARGET = 1;
    private static final int ERROR_BAD_IMAGE = 2;
    private static final int DEFAULT_PACKET_SIZE = 20;

    private final Handler mHandler;
    private final DfuHelperCallback mCallback;
    private OtaDeviceInfo mTarget;
    private DfuConfig mConfig;
    private byte[] mImage;
    private int mSent;
    private int mProgress;
    private long mStartTime;
    private int mTargetReceived;

    public DfuHelper(Context context, DfuHelperCallback callback) {
        mHandler = new Handler(context.getMainLooper());
        mCallback = callback;
    }

    public void connectDevice(final String address, boolean hid, final DfuConfig config) {
        ZLogger.d("connectDevice " + address + " hid:" + hid);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the address format is checked in this stub, and no Bluetooth link is opened
                // as the SDK's DfuHelper does to reach a device, so any well-formed address
                // becomes a target that reports buffer check off.
                if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                    mCallback.onError(ERROR_TYPE_CONNECT, ERROR_NO_TARGET);
                    return;
                }
                mTarget = new OtaDeviceInfo(address, false);
                mCallback.onTargetInfoChanged(mTarget, config);
            }
        });
    }

    public List<FileTypeInfo> getSupportedFileContents(BinInfo binInfo) {
        List<FileTypeInfo> supported = new ArrayList<>();
        if (mTarget != null && binInfo != null && binInfo.subFileInfos != null) {
            supported.addAll(binInfo.subFileInfos);
        }
        return supported;
    }

    public boolean startOtaProcess(DfuConfig config) {
        abort();
        if (mTarget == null) {
            postError(ERROR_TYPE_CONNECT, ERROR_NO_TARGET);
            return false;
        }
        byte[] image = null;
        try {
            if (config.getFilePath() != null) {
                image = Files.readAllBytes(Paths.get(config.getFilePath()));
            }
        } catch (IOException e) {
            ZLogger.d("cannot read image: " + e);
        }
        if (image == null || image.length == 0) {
            postError(ERROR_TYPE_PROCESS, ERROR_BAD_IMAGE);
            return false;
        }
        ZLogger.d("startOtaProcess " + config + " to " + mTarget);
        mConfig = config;
        mImage = image;
        mSent = 0;
        mProgress = 0;
        mTargetReceived = 0;
        mStartTime = SystemClock.uptimeMillis();
        mHandler.post(mSendPacket);
        return true;
    }

    public void abort() {
        mHandler.removeCallbacksAndMessages(null);
        mImage = null;
    }

    public void close() {
        abort();
        mTarget = null;
        ZLogger.d("closed");
    }

    private void postError(final int type, final int errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(type, errorCode);
            }
        });
    }

    // The stand-in target: accepts the packet and counts its bytes.
    private int writeToTarget(byte[] packet) {
        // In this stub every packet counts as fully accepted and nothing goes over the air, unlike
        // the SDK, which writes each packet to the connected device.
        mTargetReceived += packet.length;
        return packet.length;
    }

    private final Runnable mSendPacket = new Runnable() {
        @Override
        public void run() {
            int packetSize = mConfig.getMaxPacketSize() > 0 ? mConfig.getMaxPacketSize() : DEFAULT_PACKET_SIZE;
            int length = Math.min(packetSize, mImage.length - mSent);
            mSent += writeToTarget(Arrays.copyOfRange(mImage, mSent, mSent + length));
            if (mSent < mImage.length) {
                long delay = 0;
                if (mConfig.isSpeedControlEnabled() && mConfig.getControlSpeed() > 0) {
                    delay = length * 1000L / mConfig.getControlSpeed();
                }
                mHandler.postDelayed(this, delay);
            } else {
                mHandler.post(mFinish);
            }
            int progress = new DfuProgressInfo(mSent, mImage.length).getProgress();
            if (progress != mProgress) {
                mProgress = progress;
                mCallback.onProgressChanged(progress);
            }
        }
    };

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mImage = null;
            Throughput throughput = new Throughput(mTargetReceived, SystemClock.uptimeMillis() - mStartTime);
            ZLogger.d("ota complete " + throughput);
            mCallback.onProcessStateChanged(STATE_OTA_COMPLETE, throughput);
        }
    };

    public static class DfuHelperCallback {
        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo, DfuConfig dfuConfig) {
        }

        public void onError(int type, int errorCode) {
        }

        public void onProcessStateChanged(int processState, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }

        public void onProgressChanged(int progress) {
        }

        public void onBatteryLevelChanged(int progress) {
        }
    }
}
