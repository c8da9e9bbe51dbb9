/*
 * Declares only native methods: createInstance returns a long handle, and encode takes that handle
 * to render content bytes into a Bitmap, as does destroyInstance.
 */
package com.valdanor.pinduoduo.pddxing.writer;

import android.graphics.Bitmap;
import com.valdanor.pinduoduo.pxing.writer.BaseWriter;

public class MultiFormatWriter extends BaseWriter {
  private native long createInstance(int nfmt);
  private native void destroyInstance(long instance);

  private native Bitmap encode(long instance, byte[] content, int nwidth, int nheight,
      int nbackcolor, int ncharset, int necl);
}
