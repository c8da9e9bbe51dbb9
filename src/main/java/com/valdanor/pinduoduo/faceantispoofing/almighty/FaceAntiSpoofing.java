/*
 * Declares the operations of a face anti-spoofing inference client: session setup with model
 * download notice, writing action parameters, setting the check type and flash colour, classifying
 * an image, querying session data, and release. create returns a new FaceAntiSpoofingImpl on each
 * call, so every caller gets its own detector.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.pinduoduo.faceantispoofing.almighty.data.FaceAntiSpoofingResult;

public abstract class FaceAntiSpoofing {
  public static synchronized FaceAntiSpoofing create() {
    return new FaceAntiSpoofingImpl();
  }

  public abstract void initialize(Context context, int versionCode, String modelVersion, AlmightyInitAndWaitCallback<AlmightyAiCode> callback);

  public abstract void writeInput(FasActionParam fasActionParam, AlmightyCallback<AlmightyAiStatus> callback);

  public abstract void initLightReflectionParam();

  public abstract void setType(int type, AlmightyCallback<AlmightyAiStatus> callback);

  /**
   * In the implementation this only stores the values; they are sent with each later classifyImage
   * call.
   */
  public abstract void setColor(String colorName, String imagePath);

  public abstract void classifyImage(LiveFaceData imageData, final int type, final AlmightyCallback<FaceAntiSpoofingResult> callback);

  public abstract void getSessionInfo(String key, AlmightyCallback<AlmightyAiResponse<AiData>> callback);

  public abstract void release();

}
