// Stand-in for the DFU SDK's BinFactory: reads an image file and describes it. A plain image
// (the only format here) is one content of the whole file.
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class BinFactory {
    public static BinInfo loadImageBinInfo(String path, int binFormat, OtaDeviceInfo target, int option)
            throws DfuException {
        if (path == null) {
            throw new DfuException("no image path");
        }
        byte[] image;
        try {
            image = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new DfuException("cannot read image " + path + ": " + e);
        }
        if (image.length == 0) {
            throw new DfuException("empty image " + path);
        }
        BinInfo binInfo = new BinInfo();
        binInfo.subFileInfos = new ArrayList<>();
        binInfo.subFileInfos.add(new FileTypeInfo(-1, image.length));
        ZLogger.d("loaded " + path + " format:" + binFormat + " for " + target + ": " + binInfo.subFileInfos);
        return binInfo;
    }
}
