/*
 * Holds one process-wide bitmap, frame and scan result in static slots so that separate screens
 * can pass them along. Each setter replaces the previous value, and each clear method drops it.
 */
package com.valdanor.station.biztools.ocr;

import android.graphics.Bitmap;

import com.valdanor.station.biztools.image.ImageItem2;

public class OcrCache {

  private static Bitmap bitmap;

  private static ImageItem2 frame;

  private static ScanResult2 result;

  public static Bitmap getBitmap(){
    // A recycled bitmap is removed from the slot, so callers receive null instead.
    if(bitmap!=null&&bitmap.isRecycled()){
      bitmap = null;
    }
    return bitmap;
  }

  public static void setBitmap(Bitmap bitmap) {
    OcrCache.bitmap = bitmap;
  }

  public static ImageItem2 getFrame(){
    // The frame itself is kept, but a recycled bitmap inside it is cleared, so callers must handle
    // a frame whose bitmap is null.
    if(frame!=null&&frame.bitmap!=null&&frame.bitmap.isRecycled()){
      frame.bitmap = null;
    }
    return frame;
  }

  public static void setFrame(ImageItem2 frame) {
    OcrCache.frame = frame;
  }

  public static ScanResult2 getResult() {
    return result;
  }

  public static void setResult(ScanResult2 result) {
    OcrCache.result = result;
  }

  public static void clearBitmap(){
    bitmap = null;
  }

  public static void clearResult(){
    result = null;
  }

  public static void clearFrame(){
    frame = null;
  }

}
