/*
 * Shows a live camera preview and feeds its frames to OCR and barcode recognition, handing results
 * to an OcrListener. Once the surface exists, openCamera starts the camera, which delivers frames
 * through onFrame and onFrame2. The captureReady flag keeps at most one frame queued on OcrWorker
 * at a time. Each frame goes either to endCapture, when capture mode is set, or to processFrame,
 * which picks a recognizer from the listener's current state. The view also runs the flashlight,
 * focus, rescan and hint controls and a wait dialog driven by OCR component status messages, and
 * frees the camera when the hosting activity is destroyed.
 */
package com.valdanor.station.scan_component;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_foundation.monitor.AppLifecycle;
import com.valdanor.pdd_av_foundation.androidcamera.BaseXCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CaptureSurfaceView;
import com.valdanor.pdd_av_foundation.androidcamera.config.XCameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BaseFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrComponentManager;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.OcrEngine;
import com.valdanor.station.biztools.ocr.OcrWorker;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.location.LocationUtils;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.scan_component.util.BitmapProcessorUtils;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.StationBaseUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * initCamera passes this instance to the camera's state and focus listeners, so the camera calls
 * onFrame, onFrame2 and onFocusStatus directly.
 */
public class CameraPreView extends FrameLayout implements FrameCallback, FocusStatusListener, FrameListener {
    private static final String TAG = "CameraPreView";
    private BaseXCamera xCamera;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Volatile because it is set from the UI thread, read on the OcrWorker thread and cleared on
     * that worker in onDestroy. While it is null, frames are not posted and queued frames are
     * dropped.
     */
    private volatile OcrListener mGetOcrResultListener;
    private Handler mHandler;

    private TextView mQuestion;
    private TextView mHintText;
    private TextView mTvReScan;
    private ImageView mImageShowResult;
    private CaptureSurfaceView surfaceView;

    /**
     * Stored by reference; getFocusRect clamps its right and bottom edges in place, so the
     * caller's Rect changes too.
     */
    private Rect sanBoxRect;
    private String mQuestionText;
    /**
     * Battery temperature in degrees, kept up to date by batteryReceiver and sent with each OCR
     * stats report.
     */
    private float temperature;

    private boolean mShowRescan = false;
    private boolean mShowFlashLight = true;
    private boolean openLight = false;
    private boolean keepLight = false;
    private boolean useCapture;
    private boolean useBottomMargin;
    /**
     * 是否先保存图片
     */
    private boolean hasSaveBitmap = false;
    /**
     * Frame gate: onFrame2 sets it false when it posts a frame and the worker sets it true again
     * after processing, so frames that arrive meanwhile are skipped. openCamera and rescan reopen
     * it, and surfaceDestroyed closes it.
     */
    private boolean captureReady;
    /**
     * Set only after surfaceCreated has run and cleared in releaseResources; rescan opens or
     * switches the camera only while it is true.
     */
    private boolean surfaceReady = false;
    /**
     * 下一张图是否开始拍照识别
     */
    private boolean beginCapture = false;
    /**
     * 当前图是否结束识别
     */
    private boolean endCapture = false;
    /**
     * Tracks the last focus state so that onFocusStatus logs only on a change between focusing and
     * not focusing.
     */
    private boolean focusing;
    private ImageView mImageFlash;
    private CameraCloseListener mCameraCloseListener;
    private Map<String, String> mEventTrackMap;
    private ShakeDetector mFocusHelper = null;
    /**
     * 1080x1920
     */
    private Size previewSize = new Size(1080, 1920);
    private StandardNormalDialog dialog;
    /**
     * 开始识别时间--用于上报
     */
    private long startRecognitionTime;

    /**
     * 发送识别时间--用于上报
     */
    private long sendOcrTime;

    /**
     * Non-zero frame counts gathered across frames until a result is reported, then cleared. They
     * are also cleared when frames are dropped because OCR is stopping.
     */
    private final List<Integer> pendingFlags = new ArrayList<>();

    /**
     * Called by openCamera just before the camera is asked to open.
     */
    public interface CameraCloseListener {
        void onOpen();
    }

    public CameraPreView(Context context) {
        this(context, null);
    }

    public CameraPreView(Context context, AttributeSet attrs) {
        // Passes -1 as defStyleAttr to the three-argument constructor.
        this(context, attrs, -1);
    }

    public CameraPreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run before initView, because initView's visibility updates and bottom-margin step
        // read the fields it sets. With no attributes, the rescan button stays hidden (field
        // default false) and the flashlight stays shown.
        readAttributes(context, attrs);
        initView(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraPreView);
            mQuestionText = typedArray.getString(4);
            mShowFlashLight = typedArray.getBoolean(2, true);
            mShowRescan = typedArray.getBoolean(3, true);
            useBottomMargin = typedArray.getBoolean(1, false);
            typedArray.recycle();
        }
    }

    private void initView(Context context) {
        // Only non-PDA devices listen for component status messages, but releaseResources
        // unregisters the receiver in every case.
        if (!AppInfo.isPda()) {
            Logger.i(TAG, "initView");
            MessageCenter2.getInstance().registerReceivers(messageReceiver, Arrays.asList("message_ocr_comp_status_change"));
        }
        initHandler();
        initCamera(context);
        // The layout is attached to this view, so the findViewById calls below search it.
        View view = LayoutInflater.from(context).inflate(R.layout.station_camera_pre_view, this, true);
        // When this flag is on, tapping the view triggers focus and onAutoFocusRequest ignores
        // shakes. When it is off, only shakes trigger focus.
        if(AbTest.isTrue("ab_focus_action_opt_3040", false)){
            view.setOnClickListener(this::onFocusClick);
        }
        mImageShowResult = findViewById(R.id.image_show_result);
        if (null != mImageShowResult) {
            NullSafeOps.safeSetImageVisibility(mImageShowResult, View.GONE);
            mImageShowResult.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        mQuestion = findViewById(R.id.tv_question_text);

        // The hint stays hidden until setHintText shows it.
        mHintText = findViewById(2131362696);
        mHintText.setVisibility(View.GONE);
        mTvReScan = findViewById(R.id.tv_re_scan);
        updateRescanVisibility();
        mImageFlash = findViewById(R.id.image_flash);
        updateFlashlightVisibility();

        // Must follow the inflate, since it looks up the preview surface view from the layout.
        initSurface();

        mFocusHelper = new ShakeDetector(context);
        mFocusHelper.setOnShakeListener((shake, screenOn) -> onAutoFocusRequest(shake, screenOn));

        // Must run after the views are found, because it edits their layout params.
        if(useBottomMargin) {
            applyBottomMargins();
        }
        registerLifecycle();
    }
    /**
     * 注册生命周期监听，等activity ondestroy时候，释放资源
     */
    private void registerLifecycle() {
        Context currentContext = getContext();
        // Only a FragmentActivity context gets the destroy hook; in any other context
        // releaseResources is never called by this class.
        if (currentContext instanceof FragmentActivity) {
            Lifecycle lifecycle = ((FragmentActivity) currentContext).getLifecycle();
            // Removing the observer first keeps a repeat call from registering it twice.
            lifecycle.removeObserver(lifecycleObserver);
            lifecycle.addObserver(lifecycleObserver);
        }
    }

    private void initHandler() {
        // Main-looper handler, so the image updates that showResult posts run on the UI thread
        // whatever thread calls it.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void initCamera(Context context) {
        try {
            // If creation throws, xCamera stays null and every camera method in this class quietly
            // does nothing.
            xCamera = BaseXCamera.create(context, XCameraConfig.builder().setCameraMode(1).setPreviewType(0).build());
            xCamera.setStateListener(this);
            xCamera.setFocusStatusListener(this);
            xCamera.setBusinessId("station_ocr");
        } catch (Exception e) {
            PLog.e(TAG, "registerXCamera error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Also shows the question text, or hides it when the text is empty. The flash click handler is
     * attached only when the flashlight is shown.
     */
    private void updateFlashlightVisibility() {
        if (!TextUtils.isEmpty(mQuestionText)) {
            NullSafeOps.safeSetText(mQuestion,mQuestionText);
            mQuestion.setVisibility(View.VISIBLE);
        } else {
            mQuestion.setVisibility(View.GONE);
        }

        if (mShowFlashLight) {
            mImageFlash.setOnClickListener(this::onFlashlightClick);
            NullSafeOps.safeSetImageVisibility(mImageFlash, View.VISIBLE);

        } else {
            NullSafeOps.safeSetImageVisibility(mImageFlash, View.GONE);
        }
    }

    /**
     * The click handler is attached only when the button is shown.
     */
    private void updateRescanVisibility() {
        if (mShowRescan) {
            mTvReScan.setOnClickListener(this::onRescanClick);
            mTvReScan.setVisibility(View.VISIBLE);
        } else {
            mTvReScan.setVisibility(View.GONE);
        }
    }

    /**
     * A tap rescans only while a result image is on screen; otherwise it is ignored.
     */
    private void onRescanClick(View v) {
        if (mImageShowResult != null && mImageShowResult.getVisibility() == View.VISIBLE) {
            rescan();
        }
    }

    /**
     * Shakes trigger focus only when tap-to-focus is off, so only one of the two triggers is ever
     * active.
     */
    private void onAutoFocusRequest(boolean shake, boolean screenOn) {
        if (shake && !AbTest.isTrue("ab_focus_action_opt_3040", false)) {
            triggerFocus();
        }
    }
    private void onFocusClick(View v){
        triggerFocus();
    }

    /**
     * Flips openLight, swaps the icon and applies the torch. A click is tracked only after
     * setEventTrackMap has supplied parameters.
     */
    private void onFlashlightClick(View v) {
        if (openLight) {
            openLight = false;
            mImageFlash.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            openLight = true;
            mImageFlash.setImageResource(R.drawable.icon_flashlight_open);
        }
        setTorch(openLight);
        if (mEventTrackMap != null) {
            EventTracker.trackClick("6366148", mEventTrackMap, null, true);
        }
    }

    /**
     * Same rule as onRescanClick; this is the handler that setRescanVisible attaches.
     */
    private void onResultImageClick(View v) {
        if (mImageShowResult != null && mImageShowResult.getVisibility() == View.VISIBLE) {
            rescan();
        }
    }


    /**
     * 传递给ocr识别bitmap
     */
    private void endCapture(byte[] data, int width, int height, int rotation) {
        if (endCapture) {
            PLog.i(TAG, "endCapture");
            ImageItem2 imageItem = new ImageItem2();
            imageItem.rotation = 0;
            if (mGetOcrResultListener != null && mGetOcrResultListener.isCapturing() && AbTest.isTrue("ab_ocr_add_water_mark_3250", false)) {
                PLog.i(TAG, "needAddWaterMark capture");
                imageItem.data = data;
                imageItem.width = width;
                imageItem.height = height;
                imageItem.rotation = rotation;
            }
            imageItem.bitmap = saveBitmap(data, width, height, rotation, false);
            ConsumerUtil.acceptIfNonNull(mGetOcrResultListener, listener -> applyFrame(imageItem, listener));
            endCapture = false;
        }
        // Reopened in both branches so the next frame can be posted.
        captureReady = true;
    }

    /**
     * 获取bitmap
     */
    private Bitmap saveBitmap(byte[] data, int width, int height, int rotation, boolean mirror) {
        try {
            int previewCameraViewWidth = surfaceView != null ? surfaceView.getWidth() : 0;
            int previewCameraViewHeight = surfaceView != null ? surfaceView.getHeight() : 0;
            return BitmapProcessorUtils.nv21ToBitmap(getContext(), data, width, height, previewCameraViewWidth, previewCameraViewHeight, rotation, mirror);
        } catch (Exception e) {
            PLog.e(TAG, "saveBitmap failed:" + NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }


    /**
     * Shows or hides the flash, rescan and question controls together, ignoring the
     * mShowFlashLight and mShowRescan settings.
     */
    public void setControlsVisible(boolean show) {
        if (show) {
            NullSafeOps.safeSetImageVisibility(mImageFlash, View.VISIBLE);
            mTvReScan.setVisibility(View.VISIBLE);
            mQuestion.setVisibility(View.VISIBLE);
        } else {
            NullSafeOps.safeSetImageVisibility(mImageFlash, View.GONE);
            mTvReScan.setVisibility(View.GONE);
            mQuestion.setVisibility(View.GONE);
        }
    }

    /**
     * 对焦区域：没有扫描框时取整个预览宽度，有扫描框时将其限制在预览尺寸内
     */
    private Rect getFocusRect() {
        Rect rect = new Rect();
        if (sanBoxRect == null) {
            rect.top = 0;
            rect.bottom = getHeight() > previewSize.getHeight() ? previewSize.getHeight() : getHeight();
            rect.left = 0;
            rect.right = previewSize.getWidth();
        } else {
            rect = sanBoxRect;
            if (rect.right > previewSize.getWidth()) {
                rect.right = previewSize.getWidth();
            }
            if (rect.bottom > previewSize.getHeight()) {
                rect.bottom = previewSize.getHeight();
            }
        }
        return rect;
    }

    @Override
    public void onFrame2(final byte[] data, final int width, final int height, final int stride, final int count) {
        if (captureReady && mGetOcrResultListener != null) {
            captureReady = false;
            OcrWorker.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, because onDestroy clears the listener on this
                    // same thread after the frame was queued.
                    if (mGetOcrResultListener == null)
                        return;
                    // beginCapture routes frames to the one-shot capture path instead of
                    // recognition.
                    if (beginCapture) {
                        endCapture(data, width, height, stride);
                    } else {
                        processFrame(data, width, height, stride, count);
                    }
                }
            });
        }
    }

    /**
     * Updates the stored settings, then reapplies both visibility rules, including the click
     * handlers.
     */
    public void setTitleOptions(String question, boolean showFlashlight, boolean showRescan) {
        mQuestionText = question;
        mShowFlashLight = showFlashlight;
        mShowRescan = showRescan;
        updateFlashlightVisibility();
        updateRescanVisibility();
    }

    /**
     * Shows or hides the hint and sets its text in either case.
     */
    public void setHintText(boolean shouldShow, String content) {
        mHintText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        NullSafeOps.safeSetText(mHintText,content);
    }

    /**
     * 输入框距离底部的距离
     */
    public void setBottomDistance(int bottomDistance) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImageFlash.getLayoutParams();
        params.bottomMargin = (int) ScreenUtil.dip2px(bottomDistance);
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mQuestion.getLayoutParams();
        params2.bottomMargin = (int) ScreenUtil.dip2px(bottomDistance);
        mImageFlash.setLayoutParams(params);
        mQuestion.setLayoutParams(params2);
    }

    /**
     * 自定义底部元素的布局，往上移动了
     */
    public void applyBottomMargins(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImageFlash.getLayoutParams();
        params.bottomMargin = (int) ScreenUtil.dip2px(28f);

        params = (FrameLayout.LayoutParams) mTvReScan.getLayoutParams();
        params.bottomMargin =  (int) ScreenUtil.dip2px(28f);

        params = (FrameLayout.LayoutParams) mQuestion.getLayoutParams();
        params.bottomMargin =  (int) ScreenUtil.dip2px(28f);

        params = (FrameLayout.LayoutParams) mHintText.getLayoutParams();
        params.bottomMargin =  (int) ScreenUtil.dip2px(28f+28f);
    }

    /**
     * 重扫按钮的显示
     */
    public void setRescanVisible(boolean shouldShow) {
        if (shouldShow) {
            mTvReScan.setVisibility(View.VISIBLE);
            mTvReScan.setOnClickListener(this::onResultImageClick);
        } else {
            mTvReScan.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the OcrWorker thread. The first matching listener state picks the recognizer: image
     * frames, then local phone OCR, then flash-on code strings, then paused (the raw frame goes to
     * the listener and no result is made), then previewing (a mirrored bitmap with fallback), and
     * otherwise barcode decoding.
     */
    public void processFrame(byte[] data, int width, int height, int rotation, int flag) {
        // While OCR is stopping, frames are dropped, the gate is reopened and the gathered flags
        // are discarded.
        if (ocrStopping) {
            captureReady = true;
            pendingFlags.clear();
            return;
        }
        try {
            if (mGetOcrResultListener != null) {
                ScanResult2 result;
                if (mGetOcrResultListener.hasImageFrame()) {
                    // Records when the first frame went to the engine since the last reset; later
                    // frames keep that first time.
                    if (sendOcrTime == 0L) {
                        sendOcrTime = System.currentTimeMillis();
                    }
                    result = OcrEngine.getInstance().recognizeFrame(data, width, height, rotation);
                } else if (mGetOcrResultListener.shouldUseLocalOcr()){
                    // The crop side is the frame's horizontal extent after rotation. For example,
                    // 1920x1080 at rotation 90 gives height 1080, while rotation 0 or 180 gives
                    // width 1920.
                    int side = rotation % 180 == 0 ? width:height;
                    result = OcrEngine.getInstance().recognizePhoneTexts(data,width,height,rotation,mGetOcrResultListener.getDeviceModel(),mGetOcrResultListener.getCropPoints(side),mGetOcrResultListener.isAutoCapture());
                } else if (mGetOcrResultListener.isFlashOn()) {
                    result = OcrEngine.getInstance().recognizeCodeString(data, width, height);
                } else if(mGetOcrResultListener.isPaused()) {
                    result = null;
                    mGetOcrResultListener.onImageFrame(data, ImageType.YUV_NV21, width, height
                            , mGetOcrResultListener.getCropRect(width,height,rotation), rotation, 1);
                }else if (mGetOcrResultListener.isPreviewing()) {
                    Bitmap bitmap = saveBitmap(data, width, height, rotation, true);
                    result = OcrEngine.getInstance().recognizeWithFallback(bitmap, data, width, height);
                } else {
                    result = OcrEngine.getInstance().recognizeBarcode(data, width, height);
                }
                // Flags are kept even when this frame gives no result, so the next report includes
                // them.
                if (flag != 0) {
                    pendingFlags.add(flag);
                }
                // A null result means nothing was recognized; nothing is delivered and the flags
                // keep building up.
                if (result != null) {
                    // A bitmap of the frame is attached only when saving is on and the result has
                    // no label.
                    if(hasSaveBitmap && TextUtils.isEmpty(result.label)){
                        Bitmap bitmap = saveBitmap(data, width, height, rotation, false);
                        if (bitmap != null) {
                            result.bitmap = bitmap;
                            result.image = new ImageItem2();
                            result.image.rotation = 0;
                            result.image.bitmap = bitmap;
                            // Raw frame data for the watermark goes along only when the listener
                            // is capturing, does not skip watermarks and the flag is on.
                            if (mGetOcrResultListener.isCapturing() && !mGetOcrResultListener.skipWaterMark() && AbTest.isTrue("ab_ocr_add_water_mark_3250", false)) {
                                PLog.i(TAG, "needAddWaterMark ocr");
                                result.image.data = data;
                                result.image.width = width;
                                result.image.height = height;
                                result.image.rotation = rotation;
                            }
                            // The frame params (codes) are added in a fixed order: rotation, width, height.
                            result.codes.add(rotation);
                            result.codes.add(width);
                            result.codes.add(height);
                            // The timing fields are filled only when the result carries a timings
                            // map; start time is added only when openCamera or rescan set one.
                            if (result.timings != null) {
                                //时间上报
                                result.timings.put("send_ocr_time", sendOcrTime);
                                if (startRecognitionTime > 0) {
                                    result.timings.put("start_recognition_time", startRecognitionTime);
                                }
                            }
                            // The timing fields are reset only in this bitmap branch; otherwise
                            // they carry over to the next result.
                            sendOcrTime = 0L;
                            startRecognitionTime = 0L;
                        }
                    }
                    ConsumerUtil.acceptIfNonNull(mGetOcrResultListener, listener -> deliverResult(result, listener));
                    // Delivery happens first, then the engine is stopped, but only in image-frame
                    // mode.
                    stopOcrIfRunning();
                    ScanUtil.reportOcrStats(result.timings, pendingFlags, temperature);
                    pendingFlags.clear();
                }
            }
        } catch (Throwable e) {
            PLog.e(TAG, "ocr error " + NullSafeOps.safeThrowableMessage(e));
        }
        captureReady = true;
    }

    /**
     * Stops the engine only when the listener works on image frames, the mode that used
     * recognizeFrame.
     */
    private void stopOcrIfRunning() {
        if (mGetOcrResultListener != null && mGetOcrResultListener.hasImageFrame()) {
            OcrEngine.getInstance().stopEngine();
        }
    }

    public boolean getOcrStopping() {
        return ocrStopping;
    }

    public TextView getTitleView() {
        return mQuestion;
    }

    /**
     * 相机是否打开了
     */
    public boolean isCameraOpened() {
        // False when the camera failed to be created or was released.
        return xCamera != null && xCamera.isCameraOpened();
    }

    /**
     * Requires a surface holder from surfaceCreated. Without one it reports no_surface and returns
     * without opening.
     */
    public void openCamera() {
        if (xCamera == null || mSurfaceHolder == null) {
            PLog.i(TAG, "[openCamera] abort with xCamera = %s, realSurfaceHolder = %s", xCamera, mSurfaceHolder);
            StationBaseUtils.reportCameraStatus(0, "no_surface");
            return;
        }
        // Reopens the frame gate and clears the stopping flag before opening, so the first frames
        // are processed.
        captureReady = true;
        ocrStopping = false;
        if (mCameraCloseListener != null) {
            mCameraCloseListener.onOpen();
        }
        startRecognitionTime = System.currentTimeMillis();
        // The rectangle-based open is used only when the flag is on and the view is wider than
        // tall or a scan box is set. For example, a 1080x600 view qualifies even without a box.
        if (AbTest.isTrue("ab_focus_interface_opt_3040", false) && (getHeight() < getWidth() || sanBoxRect != null)) {
            xCamera.openCameraWithRect(mSurfaceHolder, new CameraOpenListener() {
                @Override
                public void onCameraOpenError(int i) {
                    PLog.e(TAG, "[onCameraOpenError] with code: " + i);
                    StationBaseUtils.reportCameraStatus(i, "fail");
                }

                @Override
                public void onCameraOpened() {
                    PLog.i(TAG, "onCameraOpened");
                    StationBaseUtils.reportCameraStatus(0, "success");
                    if (xCamera != null) {
                        try {
                            // After each successful open, zoom is set to 1.4 and the saved torch
                            // state is restored.
                            xCamera.setZoom(1.4f);
                            refreshFlashlight();
                        } catch (Throwable e) {
                            PLog.e(TAG, "onCameraOpened error:" + NullSafeOps.safeThrowableMessage(e));
                        }
                    }
                }
            }, getFocusRect(), previewSize.getWidth(), previewSize.getHeight());
        } else {
            xCamera.openCameraWithSurface(mSurfaceHolder, new CameraOpenListener() {
                @Override
                public void onCameraOpenError(int i) {
                    PLog.e(TAG, "[onCameraOpenError] with code: " + i);
                    StationBaseUtils.reportCameraStatus(i, "fail");
                }

                @Override
                public void onCameraOpened() {
                    PLog.i(TAG, "onCameraOpened");
                    StationBaseUtils.reportCameraStatus(0, "success");
                    if (xCamera != null) {
                        try {
                            xCamera.setZoom(1.4f);
                            refreshFlashlight();
                        } catch (Throwable e) {
                            PLog.e(TAG, "onCameraOpened error:" + NullSafeOps.safeThrowableMessage(e));
                        }
                    }
                }
            });
        }
    }

    /**
     * 恢复一些手电筒状态等。
     */
    private void refreshFlashlight() {
        if (keepLight) {
            if (openLight) {
                mImageFlash.setImageResource(R.drawable.icon_flashlight_open);
            } else {
                mImageFlash.setImageResource(R.drawable.icon_flashlight_close);
            }
            setTorch(openLight);
        }
    }

    /**
     * Does nothing when the camera is missing. Otherwise it plays the success sound, shows the
     * bitmap only if success is true and the bitmap is not recycled, sets ocrStopping so queued
     * frames are dropped, and ends the capture.
     */
    public void showResult(boolean success, Bitmap bitmap) {
        if (xCamera != null) {
            PLog.i(TAG, "showResult");
            if (AbUtils.isAudioPlayOpt()) {
                AudioManager2.getInstance().playByName(getContext(), "ocr_success");
            } else {
                StationAudioPlayer.getInstance().playOcrSuccess(getContext());
            }
            if (bitmap != null && success && !bitmap.isRecycled()) {
                postResultBitmap(bitmap);
            }
            // hideResultImage hides the flashlight icon, not the result image.
            mHandler.post(this::hideResultImage);
            ocrStopping = true;
            finishCapture();
        }
    }

    private void postResultBitmap(Bitmap bitmap) {
        mHandler.post(() -> {
            showBitmap(bitmap);
        });
    }

    /**
     * In capture mode with a camera, the camera is closed and the timings cleared. Otherwise
     * pauseCamera runs.
     */
    public void finishCapture() {
        if (useCapture) {
            if (xCamera != null) {
                xCamera.closeCamera();
                sendOcrTime = 0L;
                startRecognitionTime = 0L;
                return;
            }
        }
        pauseCamera();
    }
    /**
     * With the focus flag on, the camera focuses on getFocusRect relative to the preview size.
     * Otherwise it sets a 200 px square on the view centred horizontally. For a 1080x1920 view,
     * left is 440 and top is 860 in scan mode 1, or 640 in other modes. Errors are logged and
     * swallowed.
     */
    public void triggerFocus(){
        if (xCamera != null) {
            try {
                if (AbTest.isTrue("ab_focus_interface_opt_3040", false)) {
                    Rect focusRect = getFocusRect();
                    xCamera.manualFocus(focusRect, previewSize.getWidth(), previewSize.getHeight());
                    PLog.i(TAG, "timingFocus with area new: " + focusRect.toShortString() + "size: " + previewSize.toString());
                } else {
                    int top = AppSession.getInstance().getConfig().getScanMode() == 1 ? getHeight() / 2 - 100 : getHeight() / 3;
                    int left = getWidth() / 2 - 100;
                    int width = 200;
                    xCamera.setAfAeRect(left, top, width, width);
                    PLog.i(TAG, "timingFocus with area old");
                }

            } catch (Exception e) {
                PLog.e(TAG, "triggerTimingFocus error: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * Runs with camera permission, or with the low-camera fix on a pre-M device whose camera is
     * already open, since runtime permissions only exist from M. It hides the result image and
     * turns the flash icon off unless keepLight is set.
     */
    public void rescan() {
        PLog.i(TAG, "开始重扫");
        if (PermissionUtils.hasCameraPermission()
                || (AbUtils.isLowCameraFix() && isCameraOpened() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            if (mImageShowResult != null) {
                NullSafeOps.safeSetImageVisibility(mImageShowResult, GONE);
            }
            if (mShowFlashLight) {
                NullSafeOps.safeSetImageVisibility(mImageFlash, VISIBLE);
                if (!keepLight) {
                    openLight = false;
                    mImageFlash.setImageResource(R.drawable.icon_flashlight_close);
                }
            }
            // A closed camera is reopened. An open camera is restarted with switchCamera only in
            // capture mode, after resetting the gate, the stopping flag and the start time.
            if (surfaceReady && xCamera != null) {
                if (!xCamera.isCameraOpened()) {
                    openCamera();
                } else if (useCapture) {
                    captureReady = true;
                    ocrStopping = false;
                    startRecognitionTime = System.currentTimeMillis();
                    xCamera.switchCamera();
                }
            }
        }else {
            PLog.e(TAG, "没有相机权限");
        }
    }

    /**
     * The buffer is fixed at the swapped preview size, 1920x1080, and the aspect ratio 1920/1080,
     * about 1.78, is applied before the holder callbacks are added.
     */
    private void initSurface() {
        surfaceView = findViewById(R.id.camera_preview_view);
        if (surfaceView != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceView.setAspectRatio(previewSize.getHeight() * 1.0f / previewSize.getWidth());
            surfaceHolder.setFixedSize(previewSize.getHeight(), previewSize.getWidth());
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    mSurfaceHolder = surfaceHolder;
                    // The camera opens only when it exists, the app is in the foreground and no
                    // result image is shown. The flag, true by default, allows a reopen even when
                    // the camera already reports opened.
                    if (xCamera != null
                            && (AbTest.isTrue("ab_camera_opened_fixed_5121", true) || !xCamera.isCameraOpened())
                            && !AppLifecycle.isAppBackground() && isPreviewVisible()) {
                        // Without permission, it asks for location and camera and opens from the
                        // success callback.
                        if (PermissionUtils.hasCameraPermission()) {
                            openCamera();
                            LocationUtils.requestLocation(PageStackManager.getInstance().getTopActivity(), "", null);
                        } else {
                            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                                @Override
                                public void onFailedCallBack() {
                                    PLog.i(TAG, "request permission fail");
                                    ToastUtil.showShort("开启相机权限才能正确使用扫码功能");
                                }

                                @Override
                                public void onSuccessCallBack() {
                                    PLog.i(TAG, "request permission success");
                                    CameraPreView.this.openCamera();
                                }
                            });
                        }
                    } else {
                        PLog.e(TAG, "[onSurfaceCreated] camera is open or app is in background.");
                    }

                    // Set after every surfaceCreated, whether or not the camera opened, so rescan
                    // can open it later.
                    surfaceReady = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    PLog.i(TAG, "[surfaceChanged] width = %s, height = %s", width, height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    PLog.i(TAG, "surfaceDestroyed");
                    // On devices that need it, the camera gets startCapture before the pauseCamera
                    // call below.
                    if (StationBaseUtils.needSyncPauseCapture()) {
                        PLog.i(TAG, "syncPauseCapture");
                        if (xCamera != null) {
                            xCamera.startCapture();
                        }
                    }
                    pauseCamera();
                    // Closes the gate so frames arriving after the surface is gone are not posted;
                    // only openCamera or a capture-mode rescan reopens it.
                    captureReady = false;
                    mSurfaceHolder = null;
                }
            });
        }
        // Registered only under this flag; releaseResources unregisters it under the same check.
        if (AbUtils.isStaticReport()) {
            IntentSender.registerReceiverSafe(getContext(),batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),"com.valdanor.station.scan_component.CameraPreView","initCamera");
        }
    }

    /**
     * The preview counts as visible unless the result image is on screen; a missing result view
     * counts as visible.
     */
    private boolean isPreviewVisible() {
        return mImageShowResult == null || mImageShowResult.getVisibility() != View.VISIBLE;
    }

    /**
     * Flash mode 2 is used for on and 0 for off; isTorchOn treats only 2 as on. Errors are logged
     * and swallowed.
     */
    public void setTorch(boolean on){
        try {

            if (xCamera != null) {
                if (on) {
                    xCamera.setFlashMode(2);
                } else {
                    xCamera.setFlashMode(0);
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, "onCameraOpened error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }

    public boolean isTorchOn(){
        try {
            if (xCamera != null && xCamera.getFlashMode() == 2) {
                return true;
            }
        } catch (Exception e) {
            PLog.e(TAG, "onCameraOpened error:" + NullSafeOps.safeExceptionMessage(e));
        }
        return false;
    }
    /**
     * State 1 counts as focusing and any other value ends focusing; only changes are logged.
     */
    @Override
    public void onFocusStatus(int state) {
        if (state == 1) {
            if (!focusing) {
                PLog.i(TAG, "beginFocus: " + state);
                focusing = true;
            }
        } else {
            if (focusing) {
                PLog.i(TAG, "endFocus: " + state);
                focusing = false;
            }
        }
    }

    /**
     * Only VideoFrame instances are used. The render count is passed as the flag that processFrame
     * gathers in pendingFlags.
     */
    @Override
    public void onFrame(BaseFrame frame) {
        if (frame instanceof VideoFrame) {
            VideoFrame videoFrame = (VideoFrame) frame;
            onFrame2(videoFrame.getBytes(),
                    videoFrame.getWidth(),
                    videoFrame.getHeight(),
                    videoFrame.getStride(),
                    videoFrame.getRenderCount());
        }
    }

    /**
     * Asks the camera to start its preview and clears both timing fields; the frame gate is not
     * changed.
     */
    public void pauseCamera() {
        if (xCamera != null) {
            xCamera.startPreview();
        }
        startRecognitionTime = 0L;
        sendOcrTime = 0L;
    }

    /**
     * The temperature extra is in tenths of a degree: 352 becomes 35.2, and a missing extra gives
     * 0.0.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        }
    };

    /**
     * When true, onFrame2 sends frames to endCapture instead of processFrame. It also stops the
     * upgrade dialog from appearing.
     */
    public void setBeginCapture(boolean beginCapture) {
        this.beginCapture = beginCapture;
    }

    public void setCameraCloseListener(CameraCloseListener listener) {
        mCameraCloseListener = listener;
    }

    /**
     * 重扫按钮是否可用
     */
    public void setEnableRescan(boolean enableRescan) {
        if (enableRescan) {
            mTvReScan.setTextColor(Color.WHITE);
        } else {
            mTvReScan.setTextColor(0x4cffffff);
        }
        mTvReScan.setEnabled(enableRescan);
    }

    /**
     * Arms endCapture to deliver the next frame once.
     */
    public void setEndCapture(boolean endCapture) {
        this.endCapture = endCapture;
    }

    public void setEventTrackMap(Map<String, String> eventTrackMap) {
        this.mEventTrackMap = eventTrackMap;
    }

    public void setGetOcrResultListener(OcrListener onOcrListener) {
        mGetOcrResultListener = onOcrListener;
    }

    /**
     * Enables the frame bitmap that processFrame attaches to results with an empty label.
     */
    public void setHasSaveBitmap(boolean needSaveBitmap) {
        this.hasSaveBitmap = needSaveBitmap;
    }

    /**
     * When set, openCamera and rescan keep the flashlight state instead of resetting it.
     */
    public void setKeepLight(boolean keep) {
        keepLight = keep;
    }
    /**
     * Volatile because showResult and setOcrStopping write it while processFrame reads it on the
     * worker thread.
     */
    private volatile boolean ocrStopping = false;
    public void setOcrStopping(boolean stop){ ocrStopping = stop;}
    public void setOpenLight(boolean lightOn) {
        openLight = lightOn;
    }

    /**
     * Stored without a copy; getFocusRect later clamps this same object.
     */
    public void setSanBoxRect(Rect sanBoxRect) {
        this.sanBoxRect = sanBoxRect;
    }

    public void setTitle(String problem) {
        NullSafeOps.safeSetText(this.mQuestion,problem);
    }

    /**
     * Capture mode makes finishCapture close the camera and rescan call switchCamera on an open
     * camera.
     */
    public void setUseCapture(boolean useCapture) {
        this.useCapture = useCapture;
    }

    private void hideResultImage() {
        NullSafeOps.safeSetImageVisibility(mImageFlash, GONE);
    }
    /**
     * Static helpers so that ConsumerUtil.acceptIfNonNull callbacks receive the target listener as
     * an argument.
     */
    private static void applyFrame(ImageItem2 item, OcrListener target) {
        target.setFrame(item);
    }

    private static void deliverResult(ScanResult2 result, OcrListener target) {
        target.getResult(result);
    }

    /**
     * A null token removes every pending callback and message, including queued showBitmap and
     * hideResultImage posts.
     */
    private static void removeHandlerCallbacks(Handler handler) {
        handler.removeCallbacksAndMessages(null);
    }

    private void showBitmap(Bitmap bitmap) {
        if (mImageShowResult != null) {
            mImageShowResult.setImageBitmap(bitmap);
            NullSafeOps.safeSetImageVisibility(mImageShowResult, VISIBLE);
        }
    }

    /**
     * Shows a blocking wait dialog when an OCR component status message arrives with status false,
     * and dismisses it when one arrives with status true. Each outcome is reported with its
     * elapsed time. dialog is a field of the view, while the timing state lives in this receiver.
     */
    private final MessageReceiver messageReceiver = new MessageReceiver() {
        private boolean dialogShowing = false;

        // Zero means no dialog is being timed. reportResult adds cost_time only when this is
        // positive.
        private long startTime;
        // Fires 20 seconds after the dialog is shown unless a load-finished message or a cancel
        // removes it first.
        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                reportResult("time_out");
                startTime = 0;
            }
        };

        private void reportResult(String content) {
            Map<String, Float> floatFields = new HashMap<>();
            if (startTime > 0) {
                NullSafeOps.safeMapPut(floatFields, "cost_time", (float) (System.currentTimeMillis() - startTime));
            }
            Map<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "scene", "dialog_show");
            NullSafeOps.safeMapPut(tags, "result_type", content);
            CustomReport report = new CustomReport.CustomReportBuilder()
                    .setFloatFields(floatFields)
                    .setTags(tags)
                    .setReportId(91489L)
                    .build();
            ReportManager.getInstance().report(report);
            Logger.i(TAG, "reportResult: %s, %s", tags, floatFields);
        }

        @Override
        public void onReceive(JsonMessage message) {
            Logger.i(TAG, "onReceive msg: %s, payload: %s, beginCapture: %s", message.name, message.data, beginCapture);
            if (NullSafeOps.safeStringEquals("message_ocr_comp_status_change", message.name)) {
                // A true status closes an existing dialog, cancels the timeout and reports
                // load_finish. When no dialog was ever created, nothing happens.
                if (message.data.optBoolean("status")) {
                    Logger.i(TAG, "status false");
                    if (dialog != null) {
                        try {
                            dialog.dismissAllowingStateLoss();
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                        }
                        ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                        reportResult("load_finish");
                        startTime = 0;
                    }
                } else {
                    Logger.i(TAG, "status true");
                    Context context = getContext();
                    if (context instanceof FragmentActivity) {
                        FragmentActivity activity = (FragmentActivity) context;
                        // The dialog is skipped while the activity is finishing, while this
                        // receiver has already shown one, or while capture mode is on.
                        if (activity.isFinishing() || dialogShowing || beginCapture) {
                            Logger.i(TAG, "finishing return, mIsDialogShow: %s, beginCapture: %s", dialogShowing, beginCapture);
                            return;
                        }
                        // A single dialog instance is created once and reused, with its content
                        // and listener reset each time.
                        if (dialog == null) {
                            dialog = new StandardNormalDialog();
                        }
                        dialog.setContent("温馨提示", "正在努力升级到最新扫码组件，请稍等...", "马上重试", "暂不入库");
                        dialog.setListener(new com.valdanor.station.uikit.dialog.StandardNormalDialog.NormalDialogListener() {
                            /**
                             * 上次点击时间
                             */
                            private long lastConfirmTime;

                            @Override
                            public boolean onCancel() {
                                // Sends the activity a back press, then cancels the timeout and
                                // reports button_back.
                                if (activity != null)
                                    activity.onBackPressed();

                                ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                                reportResult("button_back");
                                startTime = 0;
                                return true;
                            }

                            @Override
                            public boolean onConfirm() {
                                long now = System.currentTimeMillis();
                                // Confirm taps within 2000 ms of the last accepted one are
                                // ignored. A tap at t and another at t+1500 fetch once; a third at
                                // t+2100 fetches again. Both paths return false.
                                if (now - lastConfirmTime < 2000) {
                                    return false;
                                }
                                lastConfirmTime = now;
                                ToastUtil.showShort("下载中，请稍等");
                                OcrComponentManager.getInstance().fetchComponents(true,"dialog_button");
                                return false;
                            }
                        });
                        // The dialog cannot be dismissed by cancel gestures; it closes through its
                        // buttons or a status-true message.
                        dialog.setCancelable(false);
                        dialog.show(activity.getSupportFragmentManager(), TAG);
                        dialogShowing = true;
                        startTime = System.currentTimeMillis();
                        reportResult("start_show");
                        // Starts the 20000 ms timeout that reports time_out if no other outcome
                        // comes first.
                        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.ACT, "",
                                timeoutRunnable, 20000);
                    } else {
                        Logger.i(TAG, "finishing return, mIsDialogShow: %s, beginCapture: %s", dialogShowing, beginCapture);
                    }
                }
            }
        }
    };

    /**
     * On destroy, clearing the listener is posted to OcrWorker, so frames already queued there run
     * first and later ones see null. Camera and receiver cleanup happens at once on the calling
     * thread.
     */
    private final LifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(LifecycleOwner owner) {
            Logger.i(TAG, "onDestroy");
            OcrWorker.getInstance().post(() -> {
                mGetOcrResultListener = null;
            });
            releaseResources();
        }
    };

    /**
     * Afterwards xCamera is null, so later camera calls do nothing. The battery receiver is
     * unregistered under the same flag used to register it. Pending handler posts are dropped and
     * the shake sensor and message receivers are released.
     */
    private void releaseResources() {
        if(AbUtils.isStaticReport()){
            getContext().unregisterReceiver(batteryReceiver);
        }
        ConsumerUtil.acceptIfNonNull(mHandler, handler -> removeHandlerCallbacks(handler));
        if (xCamera != null) {
            xCamera.stopPreview();
            xCamera = null;
        }
        surfaceReady = false;
        mSurfaceHolder = null;
        mFocusHelper.unregisterSensor();
        MessageCenter2.getInstance().unregisterAll(messageReceiver);
    }
}
