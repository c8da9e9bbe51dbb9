/*
 * Connects an inference engine interface to a native library through JNI. Static methods check
 * model status, device support and model config without a session. Instance methods drive one
 * native session whose handle, nativePtr, is set by init and cleared by destroy, so init must
 * succeed before the other session calls do anything. run pushes each named input through onFeed,
 * which either picks a native feed method by the AiData subtype or hands the input to a registered
 * DataWriter, then runs the session. Results come back through getData or getOutput, either from a
 * registered DataReader or as native bytes. Native results come back through one-element arrays
 * used as out-parameters, which are then wrapped in AlmightyAiStatus.
 */
package com.valdanor.almighty.ai.session;

import android.graphics.Bitmap;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.ai.io.DataReader;
import com.valdanor.almighty.ai.io.DataWriter;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.BitmapAiData;
import com.valdanor.almighty.service.inference.data.BitmapSizeAiData;
import com.valdanor.almighty.service.inference.data.ByteArrayAiData;
import com.valdanor.almighty.service.inference.data.ByteBufferAiData;
import com.valdanor.almighty.service.inference.data.ObjectAiData;
import com.valdanor.almighty.service.inference.data.YuvCropAiData;
import com.valdanor.almighty.service.inference.data.TensorAiData;
import com.valdanor.almighty.service.inference.data.FormattedBufferAiData;
import com.valdanor.almighty.service.inference.data.StridedBufferAiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.almighty.service.inference.option.ExecutionOptions;
import com.valdanor.almighty.service.inference.session.DeviceParam;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlmightyCommonSessionJni implements AiEngine {
    private static final String TAG = "Almighty.AlmightyCommonSessionJni";

    /**
     * Library name reported by getSoName.
     */
    private static final String soName = "pnn";
    private static final String abControlKey = "ab_almighty_ai_control_5540";
    private static final long timeoutMillis = 60 * 1000L;
    private static final int timeoutMs = 60 * 1000;
    private static final String normalModeName = "normal";
    private static final String realtimeModeName = "realtime";
    private static final String backendSuffix = " backend";
    private static final int errorCode10367 = 10367;
    private static final int errorCode10709 = 10709;
    private static final int errorCode10707 = 10707;
    private static final int errorCode10452 = 10452;
    private static final int errorCode10708 = 10708;
    private static final int errorCode10706 = 10706;
    private static final String faceDetectScene = "face_detect";
    private static final String identityCardScene = "identity_card";
    private static final String bankCardScene = "bank_card";

    /**
     * Both maps are created empty in the static block below.
     */
    private static final Map<String, Integer> intCodeMap;
    private static final Map<String, Integer> statusCodeMap;

    static {
        intCodeMap = new HashMap<>();
        statusCodeMap = new HashMap<>();
    }

    /**
     * Final and empty, so run-completion timing reported through the engine interface is dropped
     * here and subclasses cannot hook it.
     */
    @Override
    public final void onRunCompleted(double timeMillis) {

    }

    /**
     * Returns the top-level code and writes the business status into statusCode[0] and a message
     * into extraMsg[0].
     */
    protected static native int getModelStatus(int[] statusCode, String[] extraMsg, String componentName, String checksum,
                                               String modelType, int platform, String modelPath, int ovFlag, int ggmlFlag, int firstLoad, String orderArr,
                                               String logDir);

    /**
     * Static wrapper that needs no session. It allocates the out-arrays, calls the native query,
     * and combines the returned code, slot 0 of the status array and the message into one
     * AlmightyAiStatus, which it also logs.
     */
    public static AlmightyAiStatus getModelStatus(String componentName, String checksum, String modelType,
                                                  int platform, String modelPath, int ovFlag, int ggmlFlag, int firstLoad, String orderArr,
                                                  String logDir) {
        int[] statusCode = new int[1];
        String[] extraMsg = new String[1];
        int code = getModelStatus(statusCode, extraMsg, componentName, checksum, modelType, platform,
                modelPath, ovFlag, ggmlFlag, firstLoad, orderArr, logDir);
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(code),
                NullSafeOps.safeIntArrayGet(statusCode, 0), extraMsg[0]);
        Logger.i(TAG, "getModelStatus:%s, %s", componentName, status.toString());
        return status;
    }

    protected static native int isDeviceSupport(String[] extraMsg, String paramJson);

    /**
     * Static synchronized, so it shares the class lock with updateModelConfig, and concurrent
     * device checks or config updates run one at a time. deviceParam and its accelerator must be
     * non-null, because device.value is read without a check.
     */
    public static synchronized AlmightyAiStatus isDeviceSupport(DeviceParam deviceParam) {
        String device_id = deviceParam.getDeviceId();
        ExecutionOptions.Accelerator device = deviceParam.getDevice();
        // The empty start value exists only for definite assignment. The catch block returns, so
        // the native call never receives an empty string.
        String paramJson = "";
        try {
            // Builds {"id": deviceId, "device": accelerator value} as the single JSON argument the
            // native check reads.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", device_id);
            jsonObject.put("device", device.value);
            paramJson = jsonObject.toString();
        } catch (JSONException e) {
            Logger.w(TAG, "generate JSON failed!", e);
            // A JSON failure is reported as BUSINESS_ERROR and the native check is skipped.
            return new AlmightyAiStatus(AlmightyAiCode.BUSINESS_ERROR, e.getMessage());
        }
        Logger.i(TAG, "pnn param_json:%s", paramJson);
        String[] extraMsg = new String[1];
        int code = isDeviceSupport(extraMsg, paramJson);
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(code), extraMsg[0]);
        Logger.i(TAG, "pnn_debug param:%s, isDeviceSupport status:%s", paramJson, status.toString());
        return status;
    }

    /**
     * Forwards the flag unchanged to the native side. No session is needed.
     */
    public static void setAppGround(boolean isGroundForeground) {
        setAppGroundNative(isGroundForeground);
    }

    protected static native void setAppGroundNative(boolean isReleasePackage);

    /**
     * Returns the native result directly, with no logging or status wrapping.
     */
    public static boolean setOpenclProgramBinariesDir(String dir) {
        return setOpenclProgramBinariesDirNative(dir);
    }

    protected static native boolean setOpenclProgramBinariesDirNative(String dir);

    protected static native int updateModelConfig(String[] extraMsg, String configJson);

    /**
     * Synchronized on the class, like isDeviceSupport, so the two static calls never overlap.
     */
    public static synchronized AlmightyAiStatus updateModelConfig(String configJson) {
        String[] extraMsg = new String[1];
        int code = updateModelConfig(extraMsg, configJson);
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(code), extraMsg[0]);
        Logger.i(TAG, "updateModelConfig:%s", status.toString());
        return status;
    }


    /**
     * Fetched from AlmightyFacade at every init, including an init that later fails.
     */
    protected AlmightyClient almightyClient;
    protected String modelId;
    protected String componentName;
    /**
     * Default mode. init replaces it only when the model supplies a non-null mode.
     */
    protected ExecutionMode mode = ExecutionMode.REALTIME;
    protected int modelCount;
    /**
     * Stores model.getPriority() at init.
     */
    private int modelType;
    protected String experiment;
    protected String param;
    protected String scene;

    /**
     * Keyed by tensor name. Writers are used for ObjectAiData inputs in onFeed and setData.
     * Readers, when present, take priority over the native byte path in getData and getOutput.
     */
    protected final Map<String, DataWriter> writerMap = new ConcurrentHashMap<>();
    protected final Map<String, DataReader> readerMap = new ConcurrentHashMap<>();

    /**
     * After a reader is registered for a name, getData and getOutput return the reader's object
     * for that name instead of native bytes.
     */
    public <T> void addObjectAiDataReader(String name, DataReader<T> reader) {
        NullSafeOps.safeMapPut(readerMap, name, reader);
    }

    /**
     * Without a writer under the same name, ObjectAiData inputs for that name fail in run and in
     * setData.
     */
    public <T> void addObjectAiDataWriter(String name, DataWriter<T> writer) {
        NullSafeOps.safeMapPut(writerMap, name, writer);
    }


    /**
     * jni相关定义
     */
    protected long nativePtr = 0;

    /**
     * Returns the native handle and reports status through the arrays. init fills these slots by
     * position, so read init's argument list, not these parameter names, to see which ModelInfo
     * getter feeds each slot.
     */
    protected native long onInit(int[] statusCode, int[] extraMsg, String[] extraMsg2, int[] modelCount,
                                 String modelPath, String entryPoint, String inputName, String outputName, int timeout, String checkSum, int priority,
                                 int accelerator, int realTime, String modelParams, String mode, String onCacheKey);

    public String getScene() {
        return scene;
    }

    /**
     * Synchronized, and the handle is zeroed after the native destroy. A second call, or a call
     * before init, returns early instead of passing a stale or zero handle to native.
     */
    @Override
    public synchronized void destroy() {
        if (nativePtr == 0) {
            return;
        }
        onDestroy(nativePtr);
        nativePtr = 0;
    }

    protected native boolean onDestroy(long id);

    @Override
    public AlmightyAiStatus init(AiEngine.ModelInfo model) {
        String modelPath = model.getChecksum();
        modelId = modelPath;
        modelType = model.getPriority();
        componentName = model.getComponentName();
        if (model.getMode() != null) {
            mode = model.getMode();
        }
        experiment = model.getExtra();
        param = model.getOutputName();
        ExecutionOptions options = model.getOptions();
        ExecutionOptions.Accelerator accelerator = null;
        ExecutionOptions.Priority priority = null;
        if (options != null) {
            accelerator = options.getAccelerator();
            priority = options.getPriority();
        }
        if (accelerator == null) {
            accelerator = ExecutionOptions.Accelerator.CPU;
        }
        if (priority == null) {
            priority = ExecutionOptions.Priority.HIGH;
        }
        int[] statusCode = new int[1];
        int[] extraMsg = new int[1];
        int[] modelCount = new int[1];
        String[] extraMsg2 = new String[1];
        almightyClient = AlmightyFacade.getAlmightyClient();

        // The null-mode check runs after the fields and client are already overwritten. A rejected
        // init therefore still changes modelId, componentName, experiment and param, but leaves
        // nativePtr as it was.
        try {
            if (model.getMode() == null) {
                Logger.w(TAG, "onInit, %s", "mode is null");
                return new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR, "mode is null");
            }
            nativePtr = onInit(statusCode, extraMsg, extraMsg2, modelCount, modelPath, model.getEntryPoint(),
                    model.getModelName(), model.getInputName(), model.getTimeout(), model.getTag(), model.getMode().value,
                    accelerator.value, priority.value, model.getOutputName(), model.getExtra(), model.getComponentName());
        } catch (Throwable throwable) {
            Logger.w(TAG, "onInit", throwable);
            return new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR,
                    NullSafeOps.safeThrowableMessage(throwable));
        }
        // Reached only when onInit returned normally. The status is built from three slots:
        // statusCode[0] as the code, the int extraMsg[0] as the business status, and extraMsg2[0]
        // as the message. It is returned whatever handle came back, so a zero handle leaves later
        // calls returning NOT_INIT.
        this.modelCount = NullSafeOps.safeIntArrayGet(modelCount, 0);
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(NullSafeOps.safeIntArrayGet(statusCode, 0)),
                NullSafeOps.safeIntArrayGet(extraMsg, 0), extraMsg2[0]);
    }

    @Override
    public final AlmightyAiStatus run(AlmightyAiInput input) {
        if (nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        Map<String, AiData> inputs = input.getInputs();
        // Inputs are fed in the map's iteration order and feeding stops at the first failure.
        // Inputs fed before that point stay in the native session, and onRun is skipped.
        for (String name : inputs.keySet()) {
            AiData aiData = (AiData) NullSafeOps.safeMapGet(inputs, name);
            // Catches a key that is present but mapped to null, reported as RUN_NO_INPUT with the
            // key name.
            if (aiData == null) {
                return new AlmightyAiStatus(AlmightyAiCode.RUN_NO_INPUT, name + " not exist");
            }
            boolean feed = onFeed(name, aiData);
            if (!feed) {
                return new AlmightyAiStatus(AlmightyAiCode.RUN_INVALID_INPUT,
                        name + " input failed");
            }
        }
        int[] statusCode = new int[1];
        String[] extraMsg = new String[1];
        // Runs only after every input was accepted. The returned code and statusCode[0] become the
        // status.
        int code = onRun(nativePtr, statusCode, extraMsg);
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(code),
                NullSafeOps.safeIntArrayGet(statusCode, 0), extraMsg[0]);
    }

    protected native int onRun(long id, int[] statusCode, String[] extraMsg);

    /**
     * The instanceof chain takes the first matching branch, so an object that matches several
     * checks is handled by the earliest one. It returns false for a null payload, a missing
     * writer, a writer exception or an unknown type, and run turns each of these into
     * RUN_INVALID_INPUT.
     */
    protected boolean onFeed(String name, AiData aiData) {
        if (aiData instanceof BitmapSizeAiData) {
            BitmapSizeAiData sizeAiData = (BitmapSizeAiData) aiData;
            Bitmap bitmap = sizeAiData.getData();
            if (bitmap == null) {
                return false;
            }
            int width = sizeAiData.getWidth();
            int height = sizeAiData.getHeight();
            // Passes the bitmap with its dims plus the target width and height, so the native side
            // gets the resize size together with the tensor shape.
            return feedRgbaResize(nativePtr, name, bitmap, aiData.getDims(), width, height);
        } else if (aiData instanceof BitmapAiData) {
            BitmapAiData bitmapAiData = (BitmapAiData) aiData;
            Bitmap bitmap = bitmapAiData.getData();
            if (bitmap == null) {
                return false;
            }
            return feedRgba(nativePtr, name, bitmap, aiData.getDims());
        } else if (aiData instanceof TensorAiData) {
            TensorAiData tensorAiData = (TensorAiData) aiData;
            // array() returns the whole backing array and ignores the position. It throws for
            // buffers without an accessible array, so this branch and the two YUV branches below
            // need heap buffers with a backing array.
            ByteBuffer byteBuffer = aiData.getBuffer();
            if (byteBuffer == null) {
                return false;
            }
            // Carries both the crop rectangle and rows/cols, which are passed in the resize width
            // and height slots of feedYuvCropResize.
            return feedYuvCropResize(nativePtr, name, byteBuffer.array(), tensorAiData.getDims(),
                    tensorAiData.getRank(), tensorAiData.getFormat(), tensorAiData.isFlipped(), tensorAiData.isOwned(),
                    tensorAiData.getCropX(), tensorAiData.getCropY(), tensorAiData.getCropWidth(),
                    tensorAiData.getCropHeight(), tensorAiData.isCropFlag(), tensorAiData.getRows(),
                    tensorAiData.getCols());
        } else if (aiData instanceof YuvCropAiData) {
            YuvCropAiData yuv = (YuvCropAiData) aiData;
            ByteBuffer byteBuffer = aiData.getBuffer();
            if (byteBuffer == null) {
                return false;
            }
            return feedYuvCrop(nativePtr, name, byteBuffer.array(), yuv.getDims(), yuv.getRank(), yuv.getFormat(),
                    yuv.isFlipped(), yuv.isOwned(), yuv.getCropX(), yuv.getCropY(), yuv.getCropWidth(),
                    yuv.getCropHeight(), yuv.isCropFlag());
        } else if (aiData instanceof StridedBufferAiData) {
            // Row stride and pixel stride are passed so the native side can walk padded plane
            // rows.
            StridedBufferAiData yuv = (StridedBufferAiData) aiData;
            ByteBuffer byteBuffer = aiData.getBuffer();
            if (byteBuffer == null) {
                return false;
            }
            return feedYuvResize(nativePtr, name, byteBuffer.array(), yuv.getDims(), yuv.getRank(), yuv.getFormat(),
                    yuv.isFlipped(), yuv.isOwned(), yuv.getRowStride(), yuv.getPixelStride());
        } else if (aiData instanceof FormattedBufferAiData) {
            FormattedBufferAiData yuv = (FormattedBufferAiData) aiData;
            ByteBuffer byteBuffer = aiData.getBuffer();
            if (byteBuffer == null) {
                return false;
            }
            return feedYuv(nativePtr, name, byteBuffer.array(), yuv.getDims(), yuv.getRank(), yuv.getFormat(),
                    yuv.isFlipped(), yuv.isOwned());
        } else if (aiData instanceof ByteArrayAiData) {
            ByteArrayAiData byteData = (ByteArrayAiData) aiData;
            byte[] bytes = byteData.getData();
            if (bytes == null) {
                return false;
            }
            return feedByteArray(nativePtr, name, bytes, aiData.getDims(), aiData.getRank());
        } else if (aiData instanceof ByteBufferAiData) {
            ByteBuffer byteBuffer = aiData.getBuffer();
            if (byteBuffer == null) {
                return false;
            }
            // Only this branch checks isDirect. Direct buffers go to feedDirectByteBuffer because
            // they have no accessible array, and heap buffers fall back to feedByteArray using
            // their backing array.
            if (byteBuffer.isDirect()) {
                return feedDirectByteBuffer(nativePtr, name, byteBuffer, aiData.getDims(), aiData.getRank());
            } else {
                return feedByteArray(nativePtr, name, byteBuffer.array(), aiData.getDims(), aiData.getRank());
            }
        } else if (aiData instanceof ObjectAiData) {
            ObjectAiData objData = (ObjectAiData) aiData;
            Object object = objData.getData();
            if (object == null) {
                return false;
            }
            // The writer must be registered under the same input name. Without one the input is
            // rejected rather than passed to native.
            DataWriter writer = (DataWriter) NullSafeOps.safeMapGet(writerMap, name);
            if (writer == null) {
                Logger.d(TAG, "run, unsupported input name:%s for AlmightyObjectAiData " + aiData, name);
                return false;
            }
            try {
                return writer.write(nativePtr, name, object);
            } catch (Exception e) {
                // A writer exception is only logged and falls through to the final return false.
                Logger.w(TAG, "ObjectAiDataWriter write failed!", e);
            }
        } else {
            Logger.d(TAG, "run, unknown aiData type " + aiData);
        }
        return false;
    }

    protected native boolean feedByteArray(long id, String name, byte[] buffer, int[] dims, int rank);

    protected native boolean feedDirectByteBuffer(long id, String name, ByteBuffer buffer, int[] dims, int rank);

    protected native boolean feedRgba(long id, String name, Bitmap buffer, int[] dims);

    protected native boolean feedRgbaResize(long id, String name, Bitmap buffer, int[] dims, int width, int height);

    protected native boolean feedYuv(long id, String name, byte[] buffer, int[] dims, int rank, int format,
                                     boolean flipped, boolean owned);

    protected native boolean feedYuvResize(long id, String name, byte[] buffer, int[] dims, int rank, int format,
                                           boolean flipped, boolean owned, int rowStride, int pixelStride);

    protected native boolean feedYuvCrop(long id, String name, byte[] buffer, int[] dims, int rank, int format,
                                         boolean flipped, boolean owned, int cropX, int cropY, int cropWidth, int cropHeight, boolean cropFlag);

    protected native boolean feedYuvCropResize(long id, String name, byte[] buffer, int[] dims, int rank, int format,
                                               boolean flipped, boolean owned, int cropX, int cropY, int cropWidth, int cropHeight, boolean cropFlag, int width,
                                               int height);

    @Override
    public AlmightyAiStatus setData(String name, AiData data) {
        if (nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        if (data instanceof ObjectAiData) {
            ObjectAiData objData = (ObjectAiData) data;
            Object object = objData.getData();
            DataWriter writer = (DataWriter) NullSafeOps.safeMapGet(writerMap, name);
            if (writer == null) {
                Logger.d(TAG, "run, unsupported input name:%s for AlmightyObjectAiData", name);
                return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR,
                        SafeCalls.formatSafely("run, unsupported input name:%s for AlmightyObjectAiData", name));
            }
            try {
                if (!writer.write(nativePtr, name, object)) {
                    return new AlmightyAiStatus(AlmightyAiCode.BUSINESS_ERROR,
                            String.format(Locale.CHINA, "write %s failed", name));
                }
                return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
            } catch (Throwable throwable) {
                Logger.w(TAG, "ObjectAiDataWriter write failed!", throwable);
                return new AlmightyAiStatus(AlmightyAiCode.BUSINESS_ERROR,
                        NullSafeOps.safeThrowableMessage(throwable));
            }
        }
        // For null data, or data without a buffer, the native call gets null bytes. With null data
        // it also gets null dims and rank 0. A direct buffer throws at array(), and this method
        // does not catch that.
        byte[] bytes = null;
        int[] dims = null;
        int rank = 0;
        if (data != null) {
            ByteBuffer byteBuffer = data.getBuffer();
            if (byteBuffer != null) {
                bytes = byteBuffer.array();
            }
            dims = data.getDims();
            rank = data.getRank();
        }
        int[] statusCode = new int[1];
        String[] extraMsg = new String[1];
        int code = setData(nativePtr, statusCode, extraMsg, name, bytes, dims, rank);
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(code),
                NullSafeOps.safeIntArrayGet(statusCode, 0), extraMsg[0]);
    }

    protected native int setData(long id, int[] statusCode, String[] extraMsg, String name, byte[] dataBytes,
                                 int[] dims, int rank);

    @Override
    public AlmightyAiResponse<AiData> getData(String name) {
        if (nativePtr == 0) {
            return AlmightyAiResponse.fromCode(AlmightyAiCode.NOT_INIT);
        }
        DataReader reader = (DataReader) NullSafeOps.safeMapGet(readerMap, name);
        if (reader != null) {
            Object object = reader.read(nativePtr, name);
            return AlmightyAiResponse.success(new ObjectAiData(object));
        }

        // dims has four slots. The native call fills dims and rank[0] alongside the returned
        // bytes.
        int[] dims = new int[4];
        int[] rank = new int[1];
        int[] code = new int[1];
        int[] bizStatus = new int[1];
        String[] msg = new String[1];
        byte[] bytes = getData(nativePtr, code, bizStatus, msg, name, dims, rank);
        // A null byte array means failure. The status is rebuilt from code[0], bizStatus[0] and
        // msg[0].
        if (bytes == null) {
            return AlmightyAiResponse.fromStatus(new AlmightyAiStatus(AlmightyAiCode.valueOf(NullSafeOps.safeIntArrayGet(code, 0)),
                    NullSafeOps.safeIntArrayGet(bizStatus, 0), msg[0]));
        }
        // On success the business status is still carried, as the response's biz code.
        return AlmightyAiResponse.successWithBizCode(new ByteArrayAiData(bytes, dims,
                        NullSafeOps.safeIntArrayGet(rank, 0)),
                NullSafeOps.safeIntArrayGet(bizStatus, 0));
    }

    public ExecutionMode getMode() {
        return mode;
    }

    /**
     * Synchronized on the instance. The cached mode changes only when native returns 0, so after a
     * rejected change getMode still reports the last accepted mode.
     */
    public synchronized AlmightyAiStatus setMode(ExecutionMode mode) {
        if (this.nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        int code = setMode(this.nativePtr, mode.value);
        if (code == 0) {
            this.mode = mode;
        }
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(code));
    }

    protected native int setMode(long id, int value);

    protected native int setExperiment(long id, String exp);

    public String getExperiment() {
        return experiment;
    }

    /**
     * Same pattern as setMode, without synchronization: experiment is updated only on code 0.
     */
    public AlmightyAiStatus setExperiment(String exp) {
        if (nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        int code = setExperiment(nativePtr, exp);
        if (code == 0) {
            experiment = exp;
        }
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(code));
    }

    protected native int setScene(long id, String param);

    /**
     * scene is not set by init, so getScene returns null until a setScene call succeeds. It is
     * updated only when native returns 0.
     */
    public AlmightyAiStatus setScene(String param) {
        if (nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        int code = setScene(nativePtr, param);
        if (code != 0) {
            return new AlmightyAiStatus(AlmightyAiCode.valueOf(code));
        }
        scene = param;
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    protected native int setParam(long id, String param);

    public String getParam() {
        return param;
    }

    /**
     * init seeds param from the model's output name. This call replaces it only when native
     * returns 0.
     */
    public AlmightyAiStatus setParam(String param) {
        if (nativePtr == 0) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_INIT);
        }
        int code = setParam(nativePtr, param);
        if (code == 0) {
            this.param = param;
        }
        return new AlmightyAiStatus(AlmightyAiCode.valueOf(code));
    }

    protected native byte[] getOutput(long id, String name, int[] dims, int[] rank);

    @Override
    public Object getOutput(String name, int[] dims, int[] rank) {
        if (nativePtr == 0) {
            return null;
        }

        // The reader path writes four dims entries and rank[0], so callers must pass a dims array
        // of at least four and a rank array of at least one.
        DataReader reader = (DataReader) NullSafeOps.safeMapGet(readerMap, name);
        if (reader != null) {
            // object outputs are reported with a unit shape
            dims[0] = dims[1] = dims[2] = dims[3] = 1;
            rank[0] = 0;
            return reader.read(nativePtr, name);
        }
        // Otherwise native returns the bytes and fills the caller's dims and rank arrays.
        return getOutput(nativePtr, name, dims, rank);
    }

    protected native byte[] getData(long id, int[] code, int[] bizStatus, String[] msg, String name, int[] dims, int[] rank);

    @Override
    public String getSoName() {
        return soName;
    }

    protected native String[] getOutputNames(long id);

    @Override
    public String[] getOutputNames() {
        // Returns null rather than calling native with a zero handle.
        return nativePtr == 0 ? null : getOutputNames(nativePtr);
    }
}
