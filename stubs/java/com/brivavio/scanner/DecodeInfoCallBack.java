// Stand-in for the Brivavio scanner SDK's decode callback (the SDK ships with the device).
package com.brivavio.scanner;

public interface DecodeInfoCallBack {
    void onDecodeComplete(DecodeInfoParcel decodeInfo);
}
