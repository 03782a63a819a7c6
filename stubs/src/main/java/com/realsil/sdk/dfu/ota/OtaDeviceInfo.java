// Stand-in for the DFU SDK's OtaDeviceInfo: what the OTA target reported about itself.
package com.realsil.sdk.dfu.ota;

public class OtaDeviceInfo {
    private final String mAddress;
    private final boolean mBufferCheckEnabled;

    public OtaDeviceInfo(String address, boolean bufferCheckEnabled) {
        mAddress = address;
        mBufferCheckEnabled = bufferCheckEnabled;
    }

    public boolean isBufferCheckEnabled() {
        return mBufferCheckEnabled;
    }

    @Override
    public String toString() {
        return "OtaDeviceInfo{address=" + mAddress + ", bufferCheck=" + mBufferCheckEnabled + "}";
    }
}
