// Stand-in for the DFU SDK's DfuUtils: the buffer-check length (bytes the target takes before
// it confirms) for a link MTU, 0 meaning the default LE MTU of 23.
package com.realsil.sdk.dfu.utils;

public class DfuUtils {
    private static final int DEFAULT_MTU = 23;
    private static final int PACKETS_PER_CHECK = 16;

    public static int getBufferCheckLength(int mtu) {
        if (mtu <= 0) {
            mtu = DEFAULT_MTU;
        }
        return (mtu - 3) * PACKETS_PER_CHECK;
    }
}
