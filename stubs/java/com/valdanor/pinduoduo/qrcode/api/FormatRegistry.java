// Stand-in for the pxing barcode decoder's format registry (the native decoder library, not in
// this build): the formats the loaded decoder supports. No decoder is loaded, so the list is
// empty and pxing's MultiFormatReader refuses every read with "Unsupported formats".
package com.valdanor.pinduoduo.qrcode.api;

import java.util.ArrayList;
import java.util.List;

public class FormatRegistry {

    public static List<Integer> getSupportedFormats() {
        return new ArrayList<>();
    }
}
