// Stand-in for the DFU SDK's Throughput: bytes sent and the time it took.
package com.realsil.sdk.dfu.model;

public class Throughput {
    private final int mBytes;
    private final long mMillis;

    public Throughput(int bytes, long millis) {
        mBytes = bytes;
        mMillis = millis;
    }

    @Override
    public String toString() {
        return "Throughput{bytes=" + mBytes + ", millis=" + mMillis + "}";
    }
}
