/*
 * Drives the camera preview used for OCR scanning during push-in. On PDA devices the preview is
 * hidden and most methods return early or return false, so scanning works without it. The
 * constructor sets visibility and wires listeners. beginOcrStop and resetOcrStopping set and clear
 * the preview's stopping flag around a request. The remaining methods restart the preview with
 * rescan, either at once or after a delay on the UI thread.
 */
package com.valdanor.station.push_repo.component;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.entity.ScanInResultResponse;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.util.ScanUtil;

public class CameraScanController {
    private Context context;
    private CameraPreView cameraView;

    /**
     * When begin is false, the context is cast to both OcrListener and BaseStationActivity, so a
     * context that is not both throws ClassCastException. When begin is true, the view is only
     * made INVISIBLE and none of this wiring happens.
     */
    public CameraScanController(Context context, CameraPreView cameraPreView, boolean begin) {
        this.context = context;
        this.cameraView = cameraPreView;
        if (AppInfo.isPda()) {
            this.cameraView.setVisibility(View.GONE);
        } else if (begin) {
            this.cameraView.setVisibility(View.INVISIBLE);
        } else {
            this.cameraView.setVisibility(View.VISIBLE);
            this.cameraView.setGetOcrResultListener((OcrListener) this.context);
            this.cameraView.setEventTrackMap(((BaseStationActivity) this.context).getPageParams());
            this.cameraView.setHasSaveBitmap(true);
            this.cameraView.setKeepLight(true);
            this.cameraView.setUseCapture(true);
        }
    }

    /**
     * Tops the wait up to one second after startMs, which must come from elapsedRealtime. For
     * example, a scan that started 300 ms ago gives 700. A duration of zero, a negative duration
     * or one of 1000 ms or more gives the full 1000.
     */
    public static long getRemainingQuickDelay(long startMs) {
        long quickDuration = SystemClock.elapsedRealtime() - startMs;
        Logger.i("CameraComponent", "quick duration:" + quickDuration);
        if (quickDuration > 0 && quickDuration < 1000) {
            return 1000 - quickDuration;
        }
        return 1000;
    }

    private static void enableView(TextView view) {
        view.setEnabled(true);
    }

    public CameraPreView getCameraView() {
        return this.cameraView;
    }

    /**
     * Returns true only when a stop is already in progress; in that case btnScan is re-enabled on
     * the UI thread so the caller can bail out. Otherwise it marks the preview as stopping and
     * returns false so the caller proceeds. On a PDA, or with no view, it returns false and sets
     * no flag.
     */
    public boolean beginOcrStop(TextView btnScan) {
        CameraPreView cameraPreView;
        if (AppInfo.isPda() || (cameraPreView = this.cameraView) == null) {
            return false;
        }
        if (cameraPreView.getOcrStopping()) {
            ((Activity) this.context).runOnUiThread(() -> enableView(btnScan));
            return true;
        }
        this.cameraView.setOcrStopping(true);
        return false;
    }

    /**
     * During a batch the stopping flag is left set; only non-batch flows clear it here.
     */
    public void resetOcrStopping(boolean isBatchNow) {
        CameraPreView cameraPreView;
        if (!isBatchNow && (cameraPreView = this.cameraView) != null) {
            cameraPreView.setOcrStopping(false);
        }
    }

    public void drawOcrResult(boolean isBatchScanErrorOnly, ScanResult2 result) {
        if (!AppInfo.isPda() && this.cameraView != null && !isBatchScanErrorOnly) {
            // result must be non-null. The bitmap is cropped to the preview's height and width,
            // passed in that order.
            this.cameraView.showResult(true, ImageUtils.cropBitmap(result.bitmap, this.cameraView.getHeight(), this.cameraView.getWidth(), false));
        }
    }

    /**
     * Rescans in every case except a batch no-match that is not error-only. For example,
     * (true,false) leaves the preview untouched, while (true,true) and (false,any) both rescan.
     */
    public void clearPreviewIfNeeded(boolean isBatchNoMatch, boolean isBatchScanErrorOnly) {
        CameraPreView cameraPreView;
        if (!AppInfo.isPda() && (cameraPreView = this.cameraView) != null) {
            if (isBatchNoMatch) {
                if (isBatchScanErrorOnly) {
                    cameraPreView.rescan();
                }
            } else {
                cameraPreView.rescan();
            }
        }
    }

    /**
     * Returns true when pstOneRequest holds and either the device is a PDA, or a view exists and
     * rescan is requested. Every other combination returns false, and in that case nothing is
     * touched.
     */
    public boolean finishBatchScan(boolean pstOneRequest, boolean isInRen, boolean rescan, String trackingNo) {
        if (pstOneRequest) {
            if (!AppInfo.isPda()) {
                CameraPreView cameraPreView = this.cameraView;
                if (cameraPreView != null && rescan) {
                    if (isInRen) {
                        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PushRepoActivity#clearData", new Runnable() {
                            @Override
                            public void run() {
                                // Reads cameraView when the task runs, one second later, not at
                                // the moment it was scheduled.
                                CameraScanController.this.cameraView.rescan();
                            }
                        }, 1000);
                    } else {
                        cameraPreView.rescan();
                    }
                    // The hint title is only set when a tracking number came back, and it depends
                    // on whether light-zone scanning is enabled.
                    if (!TextUtils.isEmpty(trackingNo)) {
                        if (ScanUtil.isLightZoneEnabled()) {
                            this.cameraView.setTitle("扫描下一灯条码即可入库本单");
                        } else {
                            this.cameraView.setTitle("扫描下一单即可入库本单");
                        }
                    }
                    return true;
                }
            }
            if (AppInfo.isPda()) {
                return true;
            }
        }
        return false;
    }


    public void hideCamera() {
        if (!AppInfo.isPda() && this.cameraView != null) {
            this.cameraView.setVisibility(View.GONE);
        }
    }

    public void resumePreview(boolean remain) {
        if (remain && !AppInfo.isPda() && this.cameraView != null) {
            // Only acts when remain is true; finishCapture ends the preview's capture state.
            this.cameraView.finishCapture();
        }
    }

    public void clearPreview(boolean isCompleteResponse) {
        if (isCompleteResponse && !AppInfo.isPda() && this.cameraView != null) {
            this.cameraView.rescan();
        }
    }

    /**
     * result is dereferenced only after rescanEnabled and isCompleteResponse both pass, so it may
     * be null otherwise. The rescan is skipped when the response carries a toast. The delay makes
     * the restart land about one second after startMs.
     */
    public void scheduleClearAfterScanIn(boolean rescanEnabled, boolean isCompleteResponse, ScanInResultResponse result, long startMs) {
        if (rescanEnabled && isCompleteResponse && result.toast == null && !AppInfo.isPda() && this.cameraView != null) {
            ThreadPool.getInstance().uiTaskDelay(
                    ThreadBiz.Tool,
                    "PushRepoActivity#confirmScanIn",
                    new Runnable() {
                        @Override
                        public void run() {
                            CameraScanController.this.cameraView.rescan();
                        }
                    },
                    getRemainingQuickDelay(startMs)
            );
        }
    }
}
