/*
 * Callbacks a host screen implements so the OCR flow can query its camera and capture state, crop
 * geometry and device model, and can receive scan results and raw frames. Only needCreatePhoneOcr
 * has to be implemented. Every other method defaults to false, null or a no-op, so a host opts in
 * by overriding it.
 */
package com.valdanor.station.biztools.ocr;

import android.graphics.Rect;

import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.station.biztools.image.ImageItem2;

public interface OcrListener {
  boolean needCreatePhoneOcr();

  default boolean shouldUseLocalOcr() {
    return false;
  }

  default boolean isAutoCapture(){return false;}

  default String getDeviceModel() {
    return null;
  }

  default int[] getCropPoints(int mode) {
    return null;
  }

  default Rect getCropRect(int width,int height,int mode){ return null;}

  default boolean isFlashOn() {
    return false;
  }

  default void getResult(ScanResult2 scanResult){}

  default void setFrame(ImageItem2 frame) {}

  default boolean isPreviewing() {
    return false;
  }

  default boolean isCapturing() {
    return false;
  }

  /**
   * A host that returns true keeps the raw frame out of the captured image, so no watermark is
   * added to it.
   */
  default boolean skipWaterMark() {
    return false;
  }

  default boolean isPaused() {
    return false;
  }

  default boolean isRecognizing(){
    return false;
  }

  /**
   * Receives raw frame bytes along with their frameId; the default implementation discards them.
   */
  default void onImageFrame(byte[] imageBytes, ImageType imageType, int width, int height, Rect rect, int rotation,int frameId){}

  default boolean hasImageFrame(){
    return false;
  }
}
