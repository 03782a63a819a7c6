// Stand-in for the DFU SDK's DfuConfig: the settings of one OTA run that OTAManager sets and
// DfuHelper reads.
package com.realsil.sdk.dfu.model;

/**
 * Holds the settings of one OTA run in plain fields: each setter stores its value and each getter
 * returns it unchanged, with no checks, the file indicator starting at -1 and the packet size at
 * 20.
 */
public class DfuConfig {
    private String mAddress;
    private int mOtaWorkMode;
    private String mFilePath;
    private int mBinFormat;
    private int mFileIndicator = -1;
    private int mMaxBufferCheckSize;
    private boolean mSpeedControlEnabled;
    private int mControlSpeed;
    private int mMaxPacketSize = 20;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setOtaWorkMode(int otaWorkMode) {
        mOtaWorkMode = otaWorkMode;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public int getBinFormat() {
        return mBinFormat;
    }

    public void setFileIndicator(int fileIndicator) {
        mFileIndicator = fileIndicator;
    }

    public void setMaxBufferCheckSize(int maxBufferCheckSize) {
        mMaxBufferCheckSize = maxBufferCheckSize;
    }

    public boolean isSpeedControlEnabled() {
        return mSpeedControlEnabled;
    }

    public void setSpeedControlEnabled(boolean speedControlEnabled) {
        mSpeedControlEnabled = speedControlEnabled;
    }

    /** Bytes per second while speed control is on. */
    public int getControlSpeed() {
        return mControlSpeed;
    }

    public void setControlSpeed(int controlSpeed) {
        mControlSpeed = controlSpeed;
    }

    public int getMaxPacketSize() {
        return mMaxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        mMaxPacketSize = maxPacketSize;
    }

    @Override
    public String toString() {
        return "DfuConfig{address=" + mAddress + ", workMode=" + mOtaWorkMode + ", file=" + mFilePath
                + ", indicator=" + mFileIndicator + ", bufferCheck=" + mMaxBufferCheckSize
                + ", packet=" + mMaxPacketSize + "}";
    }
}
