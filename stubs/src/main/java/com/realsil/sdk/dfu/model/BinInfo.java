// Stand-in for the DFU SDK's BinInfo: what BinFactory found in an image file.
package com.realsil.sdk.dfu.model;

import java.util.List;

public class BinInfo {
    public List<FileTypeInfo> subFileInfos;
}
