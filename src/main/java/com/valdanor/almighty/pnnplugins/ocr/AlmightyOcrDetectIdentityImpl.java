/*
 * Runs on-device card OCR through an AiDetector and turns the detector's raw output buffer into an
 * IdentityResult. init picks a model id and minimum version from the OcrType and initialises the
 * detector session on an IO thread. It then applies config from an AB string and from the
 * detector's version string to the native session, and only after that publishes the session.
 * detect packs the image and crop rectangle into named inputs, runs the detector and parses its
 * "out" buffer. One OcrReporter, shared by these steps, times each run from buildDetectInput to
 * the parse and reports the native result code; release drops the detector and session, and the
 * next ensureDetector creates a fresh detector.
 */
package com.valdanor.almighty.pnnplugins.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.bean.LiveFaceImageFormat;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.ocr.OcrDetector;
import com.valdanor.almighty.ocr.bean.IdentityResult;
import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.almighty.ocr.bean.MediaType;
import com.valdanor.almighty.ocr.bean.OcrInput;
import com.valdanor.almighty.ocr.bean.OcrResult2;
import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.almighty.ocr.bean.ResultCode;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.AiDetector;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.inference.data.ByteArrayAiData;
import com.valdanor.almighty.service.inference.data.ByteBufferAiData;
import com.valdanor.almighty.service.inference.data.FormattedBufferAiData;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReportHost only so the reporter can hold this instance through setHost; the interface
 * declares no methods.
 */
public class AlmightyOcrDetectIdentityImpl extends OcrDetector implements OcrReporter.ReportHost {
    private static final String TAG = "AlmightyOcrDetectIdentityImpl";
    private final Callable<Boolean> readyCheck;
    /**
     * Set to null by release and recreated on demand by ensureDetector; init and release
     * synchronize on this instance when they compare or swap it.
     */
    private AiDetector detector;
    private OcrType mediaType;
    /**
     * Published only after init's status callback confirms that the detector it started with is
     * still current; volatile so that readers such as setMediaType see the published value.
     */
    private volatile OcrSessionJni session;
    /**
     * Set from an AB hit test during init; when true, the accepted id and name text are handed to
     * the reporter as debug info.
     */
    private boolean uploadEnabled;
    private OcrReporter reporter;

    /**
     * Sixteen bytes hold the four crop edges as ints; every buildDetectInput call rewrites this
     * one buffer, so inputs built by overlapping calls share it.
     */
    ByteBuffer cropBuffer = ByteBuffer.allocate(16);


    /**
     * Registers OcrSessionJni as the context class for the bank_card and identity_card model names
     * before any init, and links the reporter back to this instance.
     */
    public AlmightyOcrDetectIdentityImpl(Callable<Boolean> readyCheck) {
        this.uploadEnabled = false;
        this.mediaType = OcrType.GENERAL;
        this.detector = AiDetector.create();
        this.reporter = new OcrReporter();
        this.readyCheck = readyCheck;
        reporter.setHost(this);
        AiDetector.bindContext("bank_card", OcrSessionJni.class);
        AiDetector.bindContext("identity_card", OcrSessionJni.class);
    }

    /**
     * Null-tolerant dispatch used on the init and detect exit paths, so callers may pass no
     * callback.
     */
    private <T> void invokeCallback(AlmightyCallback<T> callback, T result) {
        if (callback != null) {
            callback.callback(result);
        }
    }


    /**
     * Also stamps the reporter's start time, so the cost reported later covers input packing,
     * inference and parsing up to recordResult.
     */
    private AlmightyAiInput buildDetectInput(OcrInput input) {
        reporter.markStart();
        ImageType type = input.getImageType();
        int height = input.getHeight();
        int width = input.getWidth();
        HashMap<String, AiData> aiInputs = new HashMap<String, AiData>();
        String imageKey = "input";
        // The tensor shape is {1, channels, height, width}: RGBA gives 4 channels of raw bytes,
        // both YUV formats give 3 channels and carry the format and the input rotation, and any
        // other type is passed as a single channel.
        switch (type) {
            case RGBA:
                Logger.d(TAG, "data length =%d ,  height = %d, width = %d ", input.getImageData().length, height, width);
                NullSafeOps.safeMapPut(aiInputs, imageKey, new ByteArrayAiData(
                        input.getImageData(),
                        new int[]{1, 4, height, width},
                        4
                ));
                break;
            case YUV_NV21:
                NullSafeOps.safeMapPut(aiInputs, imageKey, new FormattedBufferAiData(
                        input.getImageData(),
                        new int[]{1, 3, height, width},
                        LiveFaceImageFormat.YUV_NV21.getValue(),
                        input.getRotation(),
                        false,
                        true
                ));
                break;
            case YUV_I420:
                NullSafeOps.safeMapPut(aiInputs, imageKey, new FormattedBufferAiData(
                        input.getImageData(),
                        new int[]{1, 3, height, width},
                        LiveFaceImageFormat.YUV_I420.getValue(),
                        input.getRotation(),
                        false,
                        true
                ));
                break;
            default:
                NullSafeOps.safeMapPut(aiInputs, imageKey, new ByteArrayAiData(
                        input.getImageData(),
                        new int[]{1, 1, height, width},
                        4
                ));
                break;
        }

        // The crop edges are written in native byte order as left, right, bottom, top, so Rect(10,
        // 20, 110, 70) is written as 10, 110, 70, 20.
        Rect cropFrame = input.getCropFrame();
        this.cropBuffer.order(ByteOrder.nativeOrder());
        this.cropBuffer.clear();
        this.cropBuffer.putInt(cropFrame.left);
        this.cropBuffer.putInt(cropFrame.right);
        this.cropBuffer.putInt(cropFrame.bottom);
        this.cropBuffer.putInt(cropFrame.top);
        // The shape {1, 1, 1, 4} matches the four ints just written.
        NullSafeOps.safeMapPut(aiInputs, "param", new ByteBufferAiData(
                this.cropBuffer,
                new int[]{1, 1, 1, 4},
                6
        ));

        return AlmightyAiInput.getBuilder().createInput(aiInputs);
    }

    /**
     * Every failed check returns an IdentityResult that keeps the parsed result code but holds no
     * items, so callers still see the native status.
     */
    private IdentityResult buildOcrResult(Map<String, AiData> aiOutputs) {
        ResultCode resultCode = ResultCode.NO_RESULT;
        OcrResult2 bankCardResult = null;
        List<OcrResult2> bankCardResultList = null;
        if (aiOutputs != null) {
            // Only the "out" entry is read; a null map or a missing entry leaves the code at
            // NO_RESULT.
            AiData ocrResults = (AiData) NullSafeOps.safeMapGet(aiOutputs, "out");
            if (ocrResults != null) {
                DetectResult detectCardResult = parseResultBuffer(ocrResults);
                bankCardResultList = detectCardResult.items;
                resultCode = detectCardResult.type;
            }
            if (bankCardResultList != null && !bankCardResultList.isEmpty()) {
                IdentityResult identityResult;
                // With two items, item 1 fills the second IdentityResult slot and item 0 the
                // third. The result is kept only if its id text is exactly 18 characters and its
                // name text is 2 to 6 characters; a 17-character id or a 7-character name, for
                // example, drops both items.
                if (NullSafeOps.safeListSize(bankCardResultList) == 2) {
                    bankCardResult = NullSafeOps.safeListGet(bankCardResultList, 1);
                    OcrResult2 idCardResult = NullSafeOps.safeListGet(bankCardResultList, 0);
                    identityResult = new IdentityResult(resultCode, bankCardResult, idCardResult);

                    if (identityResult.getId() == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    String identity = identityResult.getId().getText();
                    if (identity == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    if (NullSafeOps.safeStringLength(identity) != 18) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    if (identityResult.getName() == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    String name = identityResult.getName().getText();
                    if (name == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    int nameLength = NullSafeOps.safeStringLength(name);
                    if (nameLength < 2 || nameLength > 6) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    if (this.uploadEnabled) {
                        this.reporter.setDebugInfo(identity + "\n" + name);
                    }
                } else {
                    // Any count other than one or two returns an empty result; a single item fills
                    // only the third slot and passes with the 18-character id check alone.
                    if (NullSafeOps.safeListSize(bankCardResultList) != 1) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    OcrResult2 idCardResult2 = NullSafeOps.safeListGet(bankCardResultList, 0);
                    identityResult = new IdentityResult(resultCode, null, idCardResult2);

                    if (identityResult.getId() == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    String identity2 = identityResult.getId().getText();
                    if (identity2 == null) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    if (NullSafeOps.safeStringLength(identity2) != 18) {
                        return new IdentityResult(resultCode, null, null);
                    }
                    if (this.uploadEnabled) {
                        this.reporter.setDebugInfo(identity2);
                    }
                }
                return identityResult;
            }
        }

        // Reached when there is no output map, no "out" entry, or no item with text.
        IdentityResult result = new IdentityResult(resultCode, null, null);
        return result;

    }

    /**
     * Acts only for BANK_CARD sessions whose config is a non-empty JSON object. The two tag keys
     * go to the reporter as ints. Every other key is read with optDouble, which gives NaN for
     * non-numeric values, and sent to the native session as a float. Config that does not parse as
     * JSON is logged and nothing from it is applied.
     */
    private void applyConfig(OcrSessionJni sessionJni, String config, OcrType sessionType) {
        if (config != null && !config.isEmpty() && sessionType == OcrType.BANK_CARD) {
            try {
                JSONObject keys = new JSONObject(config);
                Iterator<String> it = keys.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (NullSafeOps.safeStringEquals(key, "ConfigureTag")) {
                        this.reporter.setConfigureTag(keys.optInt(key));
                    } else if (NullSafeOps.safeStringEquals(key, "SecondConfigureTag")) {
                        this.reporter.setSecondConfigureTag(keys.optInt(key));
                    } else {
                        float value = (float) keys.optDouble(key);
                        // Without a session the tag keys still reach the reporter, but the numeric
                        // keys are dropped.
                        if (sessionJni == null) {
                            Logger.i(TAG, "setBankcardConfig, mOcrSessionJni is null");
                        } else if (!TextUtils.isEmpty(key)) {
                            sessionJni.applyConfig(sessionType, key, value);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "setConfig: parse ab cfg ", e);
            }
        }
    }

    /**
     * Gives the model id for each OcrType; an unmapped type yields an empty string, which init
     * rejects with MODEL_NOT_FOUND.
     */
    private String modeName(OcrType type) {
        if (type == OcrType.BANK_CARD) {
            return "bank_card";
        }
        if (type == OcrType.IDENTITY) {
            return "identity_card";
        }
        if (type == OcrType.CODE_DETECT) {
            return "code_detect";
        }
        if (type == OcrType.GENERAL) {
            return "wallet_ocr";
        }
        return "";
    }

    /**
     * Gives the minimum model version that goes with modeName's id; unmapped types get -1, which
     * init also rejects.
     */
    private int modeMiniVersion(OcrType type) {
        if (type == OcrType.BANK_CARD) {
            return 29;
        }
        if (type == OcrType.IDENTITY) {
            return 12;
        }
        if (type == OcrType.CODE_DETECT) {
            return 6;
        }
        if (type == OcrType.GENERAL) {
            return 3;
        }
        return -1;
    }

    /**
     * Synchronized with release so that a detector is not recreated while another call is
     * releasing it; after a release, the next init gets a fresh detector.
     */
    private synchronized AiDetector ensureDetector() {
        if (this.detector == null) {
            this.detector = AiDetector.create();
        }
        return this.detector;
    }

    /**
     * Returns SUCCESS at once if a session is already published; otherwise the work runs on an IO
     * thread and the outcome arrives later through callback.
     */
    @Override
    public void init(Context context, OcrType type, SessionInitParam sessionInitParam, AlmightyCallbackWait<AlmightyAiCode> callback) {
        Context appContext = context.getApplicationContext();
        if (this.session != null) {
            Logger.w(TAG, "initAndWait, already init");
            invokeCallback(callback, AlmightyAiCode.SUCCESS);
            return;
        }
        AiDetector localDetector = ensureDetector();
        if (localDetector == null) {
            Logger.w(TAG, "initAndWait, detector is null");
            invokeCallback(callback, AlmightyAiCode.PLUGIN_AI_NOT_START);
            return;
        }
        String mode = modeName(type);
        int version = modeMiniVersion(type);
        if (mode.isEmpty() || version < 0) {
            Logger.w(TAG, "initAndWait, miniVersion is " + version + " modeID is empty");
            invokeCallback(callback, AlmightyAiCode.MODEL_NOT_FOUND);
            return;
        }
        // The model id and minimum version are written into the caller's SessionInitParam, so this
        // call changes that object.
        sessionInitParam.setModelId(mode);
        sessionInitParam.setMinVersion(version);
        this.mediaType = type;

        // Environment setup, the AB lookup and session init all run off the calling thread.
        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiInit", new Runnable() {

            public void run() {
                AlmightyEnv.setup();
                AlmightyEnv.start();

                AlmightyClient client = AlmightyFacade.getAlmightyClient();
                if (client == null) {
                    invokeCallback(callback, AlmightyAiCode.UNKNOWN_ERROR);
                    return;
                }
                AlmightyConfigSystem configureSystem = client.getConfigSystem();

                // The bank-card blur AB string is passed to the session as its init param and is
                // later applied as per-key config. Its default is empty, and in that case
                // applyConfig does nothing.
                String fetchBlurUpload = configureSystem.getAbTestString("pinduoduo_Android.almighty.bankcard_blur", "");
                sessionInitParam.setParam(fetchBlurUpload);
                localDetector.initSession(appContext, sessionInitParam, new AlmightyCallbackWait<AlmightyAiStatus>() {

                    public void callback(AlmightyAiStatus result) {
                        onStatus(result);
                    }

                    public void onStatus(AlmightyAiStatus result) {
                        // The reporter's type is set even when init fails, so later reports carry
                        // the requested type.
                        AlmightyOcrDetectIdentityImpl.this.reporter.setType(type);
                        if (result.code != AlmightyAiCode.SUCCESS) {
                            Logger.w(TAG, "detector init failed");
                            invokeCallback(callback, AlmightyAiCode.UNKNOWN_ERROR);
                            return;
                        }
                        // The engine is expected to be the OcrSessionJni bound in the constructor;
                        // a null engine reports NOT_INIT.
                        OcrSessionJni ocrSessionJni = (OcrSessionJni) localDetector.getEngine();
                        if (ocrSessionJni == null) {
                            invokeCallback(callback, AlmightyAiCode.NOT_INIT);
                            return;
                        }
                        reporter.setGroupId(localDetector.getModelName());
                        String support_fp16 = ocrSessionJni.fetchConfig("is_support_fp16");
                        reporter.setSupportFp16(support_fp16);
                        // Config is applied twice, first from the AB string and then from the
                        // detector's version string, so a key present in both keeps the version
                        // string's value.
                        applyConfig(ocrSessionJni, fetchBlurUpload, type);
                        uploadEnabled = configureSystem.isHitTest("ab_ai_ocr_upload_6470", false);
                        applyConfig(ocrSessionJni, localDetector.getVersion(), type);
                        reporter.setModelVersion(ocrSessionJni.getInitResult());
                        reporter.setFrameworkVersion(1);
                        String ai_lib_version = ocrSessionJni.fetchConfig("ocr_module_version");
                        reporter.putExtraTag("ModuleVersion", ai_lib_version);
                        String so_version = ocrSessionJni.getSoVersion();

                        reporter.setEngineInfo(so_version);

                        boolean current;
                        // If release ran, or another detector was created, while init was in
                        // flight, detector no longer equals localDetector. The session is then not
                        // published and the caller gets NOT_INIT.
                        synchronized (AlmightyOcrDetectIdentityImpl.this) {
                            current = detector == localDetector;
                            if (current) {
                                session = ocrSessionJni;
                            }
                        }
                        if (!current) {
                            invokeCallback(callback, AlmightyAiCode.NOT_INIT);
                            return;
                        }
                        // result.code is SUCCESS at this point, because failures returned earlier.
                        invokeCallback(callback, result.code);
                    }

                    public void onDownload() {
                        callback.onDownload();
                    }
                });
            }
        });
    }

    /**
     * Clearing session together with detector makes later setMediaType calls log and skip, and
     * stops an init still in flight from publishing its session.
     */
    @Override
    public synchronized void release() {
        if (this.detector != null) {
            this.detector.release();
            this.detector = null;
            this.session = null;
        }
    }

    /**
     * Takes a local copy of the detector so the null check and run2 use the same object; without a
     * detector, the callback gets NO_RESULT immediately.
     */
    @Override
    public void detect(final OcrInput input, final AlmightyCallback<IdentityResult> callback) {
        AiDetector candidate = this.detector;
        if (candidate == null) {
            Logger.w(TAG, "detectIdentity, ai Detector is null");

            invokeCallback(callback, new IdentityResult(ResultCode.NO_RESULT, null, null));
            return;
        }
        // The callback reads the detector's output map from the provider's getInputs and converts
        // it with buildOcrResult.
        candidate.run2(buildDetectInput(input), new AlmightyCallback<AlmightyInputProvider>() {

            public void callback(AlmightyInputProvider param) {
                Map<String, AiData> aiOutputs = param.getInputs();

                invokeCallback(callback, buildOcrResult(aiOutputs));
            }
        });
    }

    /**
     * Only logs until init has published a session; once it has, the change is submitted to the
     * detector's executor rather than applied on the caller's thread.
     */
    @Override
    public void setMediaType(MediaType type) {
        AiDetector candidate = this.detector;
        OcrSessionJni session = this.session;
        if (candidate == null || session == null) {
            Logger.d(TAG, "setMediaType, session is null");
        } else {
            candidate.getExecutor().submit(new Runnable() {

                public void run() {
                    session.applyMediaType(type);
                }
            });
        }
    }

    // Buffer layout: result code, item count, then per item the rect, bitmap size and pixels,
    // followed by the text length, its padded size and the text bytes.
    private DetectResult parseResultBuffer(AiData namedData) {
        // A missing buffer, or one under 4 bytes and so too short for the result code, gives
        // NO_RESULT.
        if (namedData == null) {
            return new DetectResult(ResultCode.NO_RESULT);
        }
        ByteBuffer buffer = namedData.getBuffer();
        if (buffer == null) {
            return new DetectResult(ResultCode.NO_RESULT);
        }
        if (buffer.limit() < 4) {
            return new DetectResult(ResultCode.NO_RESULT);
        }
        // Reading the code stamps the reporter's end time and triggers its report. The reporter
        // then maps the code before it is converted to ResultCode; for a bank card, 200 becomes 4
        // and 150 becomes 5.
        int resultCode = buffer.getInt();
        this.reporter.recordResult(resultCode);
        ResultCode code = ResultCode.fromCode(this.reporter.mapResultCode(resultCode));
        // A count of zero or less returns the mapped code with no item list, which buildOcrResult
        // treats as no items.
        int cardItemLength = buffer.getInt();
        if (cardItemLength <= 0) {
            return new DetectResult(code);
        }
        List<OcrResult2> results = new ArrayList<>();
        for (int i = 0; i < cardItemLength; i++) {
            int x = buffer.getInt();
            int y = buffer.getInt();
            int width = buffer.getInt();
            int height = buffer.getInt();
            int bitmapWidth = buffer.getInt();
            int bitmapHeight = buffer.getInt();
            int bitmapSize = buffer.getInt();
            // A declared bitmap size smaller than width times height aborts the whole parse and
            // drops items already read; a 100 by 50 bitmap, for example, needs a size of at least
            // 5000.
            if (bitmapSize < bitmapWidth * bitmapHeight) {
                Logger.w(TAG, "ocr data size not match");
                return new DetectResult(code);
            }
            byte[] bitmapBytes = new byte[bitmapSize];
            buffer.get(bitmapBytes);
            // stringLength bytes hold the text and are decoded with the platform default charset;
            // the remaining stringSize minus stringLength bytes are padding, skipped to reach the
            // next item.
            int stringLength = buffer.getInt();
            int stringSize = buffer.getInt();
            byte[] stringBytes = new byte[stringLength];
            buffer.get(stringBytes);
            String text = new String(stringBytes);
            if (stringSize > stringLength) {
                byte[] paddedStringBytes = new byte[(stringSize - stringLength)];
                buffer.get(paddedStringBytes);
            }
            // Items with empty text are read past but not kept, so the list can be shorter than
            // the count. The rect turns x, y, width, height into edges, so 10, 20, 100, 50 becomes
            // Rect(10, 20, 110, 70).
            if (!TextUtils.isEmpty(text)) {
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                ByteBuffer buffer2 = ByteBuffer.wrap(bitmapBytes);
                buffer2.rewind();
                bitmap.copyPixelsFromBuffer(buffer2);
                Logger.d(TAG, "parseIdentityResultData: obtain bitmap");
                results.add(new OcrResult2(text, new Rect(x, y, width + x, height + y), bitmap));
            }
        }
        return new DetectResult(code, results);
    }


    /**
     * items stays null when the object is built from the code alone.
     */
    private static class DetectResult {
        ResultCode type;
        List<OcrResult2> items;

        public DetectResult(ResultCode resultCode) {
            this.type = resultCode;
        }

        public DetectResult(ResultCode lastResult, List<OcrResult2> items) {
            this.type = lastResult;
            this.items = items;
        }
    }
}
