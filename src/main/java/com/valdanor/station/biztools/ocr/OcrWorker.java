/*
 * Runs posted tasks one at a time, in posting order, on a background thread named OcrRecognize.
 */
package com.valdanor.station.biztools.ocr;

import android.os.Handler;
import android.os.HandlerThread;

public class OcrWorker {

  private static volatile OcrWorker instance;

  private Handler handler;

  /**
   * Each construction starts its own thread, while getInstance shares a single one.
   */
  public OcrWorker() {
    initHandler();
  }

  public static OcrWorker getInstance() {
    // Double-checked lock with volatile on instance.
    if (instance == null) {
      synchronized (OcrWorker.class) {
        if (instance == null) {
          instance = new OcrWorker();
        }
      }
    }
    return instance;
  }

  private void initHandler() {
    if (handler == null) {
      HandlerThread recognizeThread = new HandlerThread("OcrRecognize");
      recognizeThread.start();
      handler = new Handler(recognizeThread.getLooper());
    }
  }

  public void post(Runnable runnable) {
    if (handler != null) {
      // The task is queued on the background looper and runs off the caller's thread.
      handler.post(runnable);
    }
  }
}
