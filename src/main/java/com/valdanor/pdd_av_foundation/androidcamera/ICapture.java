/*
 * Capture contract with two result paths. A picture taken with a PictureConfig ends in a saved
 * file path or an int error code. A screen frame grab returns the raw ByteBuffer and its Size, or
 * an error code.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.config.PictureConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

import java.nio.ByteBuffer;

public interface ICapture {

    /**
     * @param config           配置
     * @param pictureCallback
     */
    void captureScreen(PictureConfig config, PictureCallback pictureCallback);

    /**
     * Takes no config, and results arrive as raw bytes rather than a file.
     */
    void captureScreen(FrameCallback frameCallback);

    /**
     * @param config           配置
     * @param pictureCallback
     */
    void captureHighQualityPicture(PictureConfig config, PictureCallback pictureCallback);

    interface PictureCallback {
        void onPictureFailure(int errorCode);

        /**
         * 返回成功的照片文件路径
         *
         * @param picturePath
         */
        void onPictureSuccess(String picturePath);
    }

    interface FrameCallback{
        void onFrameCaptured(ByteBuffer buffer, Size size);

        void onCaptureError(int errorCode);


    }

}
