/*
 * Declares image scanning and decoding that return ScanResult2, and encoding into QR or Code 128
 * bitmaps. It extends GlobalService and defines a URI string constant.
 */
package com.valdanor.pinduoduo.qrcode.api;

import android.graphics.Bitmap;

import com.valdanor.router.GlobalService;

public interface QRCodeService extends GlobalService {
    public String URI = "router_qrcode_service";

    ScanResult2 scanImage(ImageInput input);

    ScanResult2 decode1DImage(ImageInput input);

    ScanResult2 decodeQRImage(ImageInput input);

    Bitmap encodeQRImage(EncodeInput input);

    Bitmap encodeCode128(EncodeInput input);
}
