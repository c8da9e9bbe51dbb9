/*
 * Receives each decoded frame's pixel buffer, its presentation time and its byte size.
 */
package com.valdanor.video_record_core.psnr;

import java.nio.ByteBuffer;

/**
 * PSNR 相关的解码回调
 */

public interface PsnrDecodeCallback {
    void onDecodeData(ByteBuffer data, long pts, long size);

}
