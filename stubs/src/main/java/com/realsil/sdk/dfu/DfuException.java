// Stand-in for the DFU SDK's DfuException: thrown when an image can't be loaded.
package com.realsil.sdk.dfu;

public class DfuException extends Exception {
    public DfuException(String message) {
        super(message);
    }
}
