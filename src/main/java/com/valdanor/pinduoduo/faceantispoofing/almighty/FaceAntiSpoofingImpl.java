/*
 * Implements the client on one AiDetector session per instance. initialize opens a realtime
 * session for the "face_anti_spoofing" business type and forwards status codes and download
 * notices. The other calls send named inputs to that session. Colour name and image path are
 * instance state that setColor sets, initLightReflectionParam resets, and classifyImage adds to
 * every request beside the raw image. Each classification result is reduced to an integer state
 * plus the type the caller asked for.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.LiveFaceData;
import com.valdanor.almighty.bean.LiveFaceImageFormat;
import com.valdanor.almighty.service.inference.AiDetector;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.BasicTypeAiData;
import com.valdanor.almighty.service.inference.data.FormattedBufferAiData;
import com.valdanor.almighty.service.inference.data.ObjectAiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.input.AlmightyAiInputBuilder;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.faceantispoofing.almighty.data.FaceAntiSpoofingResult;

import java.util.HashMap;
import java.util.Map;

public class FaceAntiSpoofingImpl extends FaceAntiSpoofing {
  private static final String TAG = "FaceAntiSpoofing.FaceAntiSpoofingImpl";
  private final AiDetector sessionService;
  /**
   * The literal text "NULL" is what classifyImage sends for colour and image path until setColor
   * supplies real values.
   */
  private String colorName = "NULL";
  private String imagePath = "NULL";

  public FaceAntiSpoofingImpl() {
    super();
    sessionService = AiDetector.create();
  }

  @Override
  public void initialize(Context context, int versionCode, String modelVersion, AlmightyInitAndWaitCallback<AlmightyAiCode> callback) {
    SessionInitParam param = SessionInitParam.createWithBizType("face_anti_spoofing", versionCode, null,
          null, 0, ExecutionMode.REALTIME, null, modelVersion);
    sessionService.initSession(context.getApplicationContext(), param, new AlmightyCallbackWait() {
      @Override
      public void callback(Object data) {
        onStatus((AlmightyAiStatus) data);
      }

      public void onStatus(AlmightyAiStatus aiStatus) {
        Logger.i(TAG, "almighty ai status: " + aiStatus);
        // Only the status code reaches the caller; the full status object is just logged.
        callback.callback(aiStatus.code);
      }

      @Override
      public void onDownload() {
        Logger.i(TAG, "model download");
        callback.onDownload();
      }
    });
  }

  @Override
  public void writeInput(FasActionParam fasActionParam, AlmightyCallback<AlmightyAiStatus> callback) {
    // The name "fas_input_writer" matches the writer that FaceAntiSpoofingSessionJni registers, so
    // FASInputWriter unpacks this param natively.
    sessionService.detect("fas_input_writer", new ObjectAiData(fasActionParam), callback);
  }

  @Override
  public void initLightReflectionParam() {
    Logger.i(TAG, "[initLightReflectionParam]");
    // Reset so that a classifyImage issued next sends "NULL" for both until setColor runs again.
    // The status goes only to the logging callback, so the caller is not told the outcome.
    colorName = "NULL";
    imagePath = "NULL";
    sessionService.detect("init_light_reflection_param", new BasicTypeAiData(true), statusCallback);
  }

  @Override
  public void setType(int type, AlmightyCallback<AlmightyAiStatus> callback) {
    Logger.i(TAG, "[setType]: " + type);
    BasicTypeAiData typeAiData = new BasicTypeAiData(type);
    sessionService.detect("type", typeAiData, callback);
  }

  @Override
  public void setColor(String colorName, String imagePath) {
    Logger.i(TAG, "[setColor] color: %s, imagePath: %s", colorName, imagePath);
    // Nothing goes to the session here.
    this.colorName = colorName;
    this.imagePath = imagePath;
  }

  @Override
  public void classifyImage(LiveFaceData liveFaceData, final int type, final AlmightyCallback<FaceAntiSpoofingResult> callback) {
    Map<String, AiData> inputs = new HashMap<>();
    BasicTypeAiData colorData = new BasicTypeAiData(colorName);
    BasicTypeAiData imagePathData = new BasicTypeAiData(imagePath);
    NullSafeOps.safeMapPut(inputs, "color", colorData);
    NullSafeOps.safeMapPut(inputs, "image_path", imagePathData);

    int type1;
    int channels;
    LiveFaceImageFormat imageFormat = liveFaceData.getType();
    // A missing format is answered at once with state 1 and the requested type, without running
    // the session; the unknown-format default below does the same.
    if (imageFormat == null) {
      Logger.w(TAG, "classifyImage, session is null");
      callback.callback(new FaceAntiSpoofingResult(1, type));
      return;
    }
    // RGBA uses 4 channels and each YUV layout uses 3; type1 takes the format's own numeric value.
    switch (imageFormat) {
      case RGBA:
        type1 = LiveFaceImageFormat.RGBA.getValue();
        channels = 4;
        break;
      case YUV_I420:
        type1 = LiveFaceImageFormat.YUV_I420.getValue();
        channels = 3;
        break;
      case YUV_NV12:
        type1 = LiveFaceImageFormat.YUV_NV12.getValue();
        channels = 3;
        break;
      case YUV_NV21:
        type1 = LiveFaceImageFormat.YUV_NV21.getValue();
        channels = 3;
        break;
      default:
        Logger.w(TAG, "unknown image type:" + imageFormat);
        callback.callback(new FaceAntiSpoofingResult(1, type));
        return;
    }
    // The shape is batch, channels, height, width with a batch of 1. For example, an NV21 frame
    // 640 wide and 480 high gives {1, 3, 480, 640}.
    int[] shape = new int[]{1, channels, liveFaceData.getHeight(), liveFaceData.getWidth()};
    FormattedBufferAiData value = new FormattedBufferAiData(liveFaceData.getImage(), shape, type1,
            liveFaceData.getRotation(), liveFaceData.isMirror(), true);
    NullSafeOps.safeMapPut(inputs, "raw_data", value);
    AlmightyAiInputBuilder builder = AlmightyAiInput.getBuilder();
    // When the session reports back, handleSessionResult calls the caller's callback with the type
    // given to this call.
    sessionService.run2(builder.createInput(inputs), data -> handleSessionResult(callback, type, data));
  }

  @Override
  public void getSessionInfo(String dataName, AlmightyCallback<AlmightyAiResponse<AiData>> callback) {
    sessionService.queryData(dataName, callback);
  }

  @Override
  public void release() {
    sessionService.release();
  }

  /**
   * Takes the "state" entry from the returned inputs, falling back to 1 through getIntOrDefault.
   * This matches the value that classifyImage's early returns report.
   */
  private static void handleSessionResult(AlmightyCallback<FaceAntiSpoofingResult> callback, int type, final AlmightyInputProvider result) {
    int infoState = BasicTypeAiData.fromAiData((AiData) NullSafeOps.getMapValue(result.getInputs(), "state"))
        .getIntOrDefault(1);
    callback.callback(new FaceAntiSpoofingResult(infoState, type));
  }

  /**
   * Used where the caller supplies no callback, as in initLightReflectionParam; it only logs the
   * status.
   */
  private final AlmightyCallback<AlmightyAiStatus> statusCallback = FaceAntiSpoofingImpl::logStatus;

  private static void logStatus(AlmightyAiStatus status) {
    Logger.i(TAG, "almighty ai status: " + status);
  }
}
