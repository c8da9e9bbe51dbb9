/*
 * Passes action parameters from Java into a native inference session. The generic write entry
 * point casts the data to FasActionParam. Only a param whose paramName is "init_action_param" has
 * its fields handed to native code. A null param or any other name writes nothing and returns
 * false.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.text.TextUtils;

import com.valdanor.almighty.ai.io.DataWriter;
import com.valdanor.core.log.Logger;

public class FASInputWriter implements DataWriter {
  private static final String TAG = "FaceAntiSpoofing.FASInputWriter";

  @Override
  public boolean write(long sessionPtr, String dataName, Object data) {
    // A non-FasActionParam object throws ClassCastException here; null passes the cast and is
    // rejected in writeInput.
    return writeInput(sessionPtr, dataName, (FasActionParam) data);
  }

  public boolean writeInput(long sessionPtr, String name, FasActionParam fasActionParam) {
    Logger.i(TAG, "[writer] name: " + name);
    if (fasActionParam != null) {
      if (TextUtils.equals("init_action_param", fasActionParam.paramName)) {
        return initActionParam(sessionPtr, name, fasActionParam.actionType, fasActionParam.actionValue,
            fasActionParam.imagePath, fasActionParam.threshold, fasActionParam.enabled);
      }
    }
    return false;
  }

  private native boolean initActionParam(long sessionPtr, String name, int actionType, String actionValue,
      String imagePath, float threshold, boolean enabled);

}
