// Stand-in for the DFU SDK's FileTypeInfo: one content of an image file (its indicator bit, -1
// for a plain image that is all one content, and its length).
package com.realsil.sdk.dfu.model;

public class FileTypeInfo {
    private final int mIndicator;
    private final int mLength;

    public FileTypeInfo(int indicator, int length) {
        mIndicator = indicator;
        mLength = length;
    }

    @Override
    public String toString() {
        return "FileTypeInfo{indicator=" + mIndicator + ", length=" + mLength + "}";
    }
}
