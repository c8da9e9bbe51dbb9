/*
 * Reads quality information out of a native session. The generic read entry point delegates to
 * readQualityInfo, which calls the native getter only for the name "fas_quality_info_reader" and
 * returns null for any other name. FaceAntiSpoofingSessionJni registers the reader under that same
 * name.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.text.TextUtils;

import com.valdanor.almighty.ai.io.DataReader;
import com.valdanor.core.log.Logger;

public class FASQualityInfoReader implements DataReader {
  private static final String TAG = "FaceAntiSpoofing.FASQualityInfoReader";

  @Override
  public Object read(long sessionPtr, String dataName) {
    return readQualityInfo(sessionPtr, dataName);
  }

  public FASQualityInfo readQualityInfo(long sessionPtr, String name) {
    Logger.i(TAG, "[read] name: " + name);
    if (TextUtils.equals("fas_quality_info_reader", name)) {
      return getQualityInfo(sessionPtr, name);
    }
    return null;
  }

  private native FASQualityInfo getQualityInfo(long sessionPtr, String name);
}
