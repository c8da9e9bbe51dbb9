/*
 * Wraps the on-device OCR detector. startRecognize fetches the shared detector and initializes it
 * for a scene, and recognizeFrame passes frames to detect only after the init callback has
 * reported SUCCESS. The init outcome and every frame result go to the single OcrResultCallback
 * stored by setResultCallback; if it is still null when a callback fires, that result is simply
 * dropped, so set it before starting. The nested reporter counts init failures and timing, and
 * report sends them as one metric. release clears the ready flag and then releases the engine.
 */
package com.valdanor.station.biztools.ocr;

import android.app.PddActivityThread;
import android.graphics.Rect;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.ocr.bean.IdentityResult;
import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.almighty.ocr.bean.OcrInput;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.VitaManager;

import java.util.Collections;
import java.util.HashMap;

public class AlmightyOcrManager {

    // 引擎命令执行
    private com.valdanor.almighty.ocr.OcrDetector ocrEngine;

    // 是否初始化成功
    private volatile boolean initComplete;

    // 结果回调
    private OcrResultCallback resultCallback;

    // ocr 初始化时的一些统计
    private OcrInitReporter reporter = new OcrInitReporter();

    public void startRecognize(String ocrScene, com.valdanor.almighty.ocr.bean.OcrType ocrType) {
        // Fetched lazily, so later starts reuse the same detector reference; doRecognize
        // dereferences it without a null check.
        if (ocrEngine == null) {
            ocrEngine = com.valdanor.almighty.ocr.OcrDetector.getInstance();
        }
        doRecognize(ocrScene, ocrType);
    }

    /**
     * 初始化ocr引擎
     * @param ocrScene ocr场景
     */
    public void doRecognize(final String ocrScene, final com.valdanor.almighty.ocr.bean.OcrType ocrType) {
        // Initializes the detector for the given scene in REALTIME mode. The outcome arrives
        // asynchronously in callback, and onDownload only writes a log line.
        ocrEngine.init(PddActivityThread.getApplication(), ocrType, com.valdanor.almighty.service.inference.session.SessionInitParam.create(ocrScene, 0, null, null, 0, com.valdanor.almighty.service.inference.option.ExecutionMode.REALTIME, null), new AlmightyCallbackWait<AlmightyAiCode>() {
            @Override
            public void callback(AlmightyAiCode almightyAiCode) {
                handleResult(almightyAiCode);
            }

            @Override
            public void onDownload() {
                Logger.i("AlmightyOcr", "downloading");
            }

            public void handleResult(AlmightyAiCode almightyAiCode) {
                Logger.i("AlmightyOcr", "callback result: " + almightyAiCode);
                // Anything other than SUCCESS, including null, counts as a failed init.
                boolean success = almightyAiCode != null && almightyAiCode == AlmightyAiCode.SUCCESS;
                if (success) {
                    // 设置成功
                    initComplete = true;
                    // The media type is set once init succeeds, which is also the point from which
                    // recognizeFrame starts calling detect.
                    ocrEngine.setMediaType(com.valdanor.almighty.ocr.bean.MediaType.Video);
                    // 记录初始化耗时
                    if (reporter != null) {
                        reporter.onInitSuccess();
                    }
                } else {
                    // 初始化失败
                    if (reporter != null) {
                        reporter.onInitFail();
                    }
                }
                if (resultCallback != null) {
                    // Called on both outcomes, with the scene string passed as the recognition id.
                    resultCallback.onRecognizeFinished(success, ocrScene, ocrType);
                }
            }
        });
    }


    public void recognizeFrame(byte[] bytes, ImageType imageType, int width, int height, Rect rect, int rotation, final int frameId) {
        // Frames that arrive before init succeeds, or after release, are never detected.
        if (initComplete && ocrEngine != null) {
            OcrInput ocrInput = new OcrInput(bytes, imageType, width, height, rect, rotation);
            ocrEngine.detect(ocrInput, new AlmightyCallback<IdentityResult>() {
                @Override
                public void callback(IdentityResult identityResult) {
                    handleResult(identityResult);
                }

                public void handleResult(IdentityResult identityResult) {
                    // 帧回调
                    if (resultCallback != null) {
                        // frameId is captured by the callback so the caller can match each
                        // asynchronous result to the frame that produced it.
                        resultCallback.onFrameResult(identityResult, frameId);
                    }
                }
            });
        } else {
            Logger.i("AlmightyOcr", "isInitComplete false");
            if (resultCallback != null) {
                // A null result with the same frameId still answers the frame, so a caller waiting
                // per frame gets a reply even when detection is skipped.
                resultCallback.onFrameResult(null, frameId);
            }
        }
    }

    public void setResultCallback(OcrResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Resets initComplete, so recognizeFrame no longer calls detect on a released engine.
     */
    public void release() {
        initComplete = false;
        if (ocrEngine != null) {
            ocrEngine.release();
        }
    }

    public OcrInitReporter getReporter() {
        return reporter;
    }

    public interface OcrResultCallback {
        void onRecognizeFinished(boolean succ, String recognitionId, com.valdanor.almighty.ocr.bean.OcrType ocrType);
        void onFrameResult(IdentityResult identityResult, int frameId);
    }

    public static class OcrInitReporter {

        // ocr 初始化失败次数
        private int initFailCount;
        // ocr 初始化耗时
        private long initSuccessCost;
        // ocr 初始化结果
        private String initResult = "none_init";
        // 开始初始化的时间
        private final long startTime = System.currentTimeMillis();

        OcrInitReporter() {
        }

        // ocr 初始化失败
        public void onInitFail() {
            // Counts every failed init on this manager, while initResult only reflects the latest
            // outcome.
            initFailCount++;
            initResult = "init_fail";
        }

        // ocr 初始化成功
        public void onInitSuccess() {
            // Measured from reporter construction, not from the init call, and stays 0 if init
            // never succeeds.
            initSuccessCost = System.currentTimeMillis() - startTime;
            initResult = "init_success";
        }

        public void report(String ocrScene, String exitReason, String ocrInfo) {
            HashMap<String, String> strMap = new HashMap<>();
            NullSafeOps.safeMapPut(strMap, "ocr_scene", ocrScene);
            NullSafeOps.safeMapPut(strMap, "exit_page_reason", exitReason);
            NullSafeOps.safeMapPut(strMap, "init_result", initResult);

            // Elapsed seconds since the reporter was created; for example, 2500 ms becomes 2.5F.
            long now = System.currentTimeMillis();
            // 页面退出耗时
            float exitCost = (now - startTime) / 1000F;

            HashMap<String, Float> floatMap = new HashMap<>();
            NullSafeOps.safeMapPut(floatMap, "init_fail_count", initFailCount * 1.0F);
            NullSafeOps.safeMapPut(floatMap, "init_success_cost", initSuccessCost * 1.0F);
            NullSafeOps.safeMapPut(floatMap, "page_exit_cost", exitCost);


            HashMap<String, String> extraMap = new HashMap<>();
            // ocr_info is added only when this AB switch is on; otherwise extraMap is sent empty.
            if (AbTest.isTrue("ab_almighty_ocr_report_5050", false)) {
                NullSafeOps.safeHashMapPut(extraMap, "ocr_info", ocrInfo);
            }

            // All three maps are sent together in one metric report, with counts and costs
            // converted to floats.
            com.valdanor.station.util.PmmReportUtil.reportPmmAll(92174, strMap, extraMap, null, floatMap);
            PLog.i("AlmightyOcr.Reporter", "report success");
        }

    }

    public static void preloadWalletModel() {
        // Asks the component manager to preload this one named model component; it is static, so
        // no manager instance is needed.
        VitaManager.getInstance().preloadComps(Collections.singletonList("com.valdanor.pinduoduo.almighty.model.walletOCR"));
    }

}
