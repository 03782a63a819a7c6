// Stand-in for the DFU SDK's DfuProgressInfo: bytes sent of the image, as a percentage.
package com.realsil.sdk.dfu.model;

public class DfuProgressInfo {
    private final int mBytesSent;
    private final int mTotalBytes;

    public DfuProgressInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getProgress() {
        return (int) (mBytesSent * 100L / mTotalBytes);
    }
}
