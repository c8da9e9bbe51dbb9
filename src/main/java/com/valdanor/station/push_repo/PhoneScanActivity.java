/*
 * Runs a camera preview with on-device OCR over a cropped strip of each frame and returns what it
 * reads to the caller of this scan-in screen. handleIntent reads the extras and sets a RESULT_OK
 * result up front. initViews wires the title bar, the torch and edit buttons, and
 * beforeContentLoad registers the activity as the preview's OCR listener. onResume schedules a
 * timeout that marks the result as timed out and arms a single automatic capture. The timeout,
 * edit, back and success paths all change the same resultIntent in place and then call finish.
 */
package com.valdanor.station.push_repo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.ViewfinderView;
import com.valdanor.station.uikit.util.AbUtils;

public class PhoneScanActivity extends BaseStationActivity implements OcrListener {
    /**
     * 超时时间
     */
    public static final int overTimeMs = NumberUtils2.parseInt(
            Configuration.getInstance().getConfiguration("station_ocr.over_time_phone", "2000"),
            2000);

    /**
     * 根布局
     */
    private ConstraintLayout rootLayout;

    /**
     * 标题栏返回布局
     */
    private LinearLayout backLayout;

    /**
     * title标题
     */
    private TextView titleText;

    /**
     * 自定义相机View
     */
    private CameraPreView cameraPreView;

    /**
     * 灯光按钮
     */
    private ImageView lightButton;

    /**
     * 编辑按钮
     */
    private ImageView editButton;

    /**
     * 识别标识
     */
    private String recognitionId;

    /**
     * 是否手动拍照
     */
    private boolean isManual;

    /**
     * onOverTime sets this on the first timeout and isAutoCapture clears it on its next read, so
     * the preview is asked to auto-capture at most once.
     */
    private boolean firstOver;
    /**
     * 是否超时
     */
    private boolean overTimeFlag;

    /**
     * 0:入库;1:极速入库;2:批量入库;其他:拍照入库
     */
    private int scanInMode;
    /**
     * 是否打开闪光灯
     */
    private boolean lightOn = false;
    /**
     * 当前Activity的返回Intent
     */
    private Intent resultIntent = new Intent();

    /**
     * 初始化View
     */
    @Override
    public void initViews() {
        rootLayout = (ConstraintLayout) findViewById(R.id.cl_root_layout);
        rootLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        // 删除标题栏背景色
        NullSafeOps.safeSetVisibility(findViewById(R.id.v_title_layout_bg), View.GONE);
        ImageView titleBack = rootLayout.findViewById(R.id.iv_title_back);
        if (titleBack != null) {
            titleBack.setImageDrawable(getDrawable(R.drawable.icon_back));
        }
        backLayout = (LinearLayout) findViewById(R.id.ll_title_back);
        backLayout.setOnClickListener(this::onBackClick);
        titleText = rootLayout.findViewById(R.id.tv_title);
        titleText.setTextColor(Color.WHITE);
        // The title follows scanInMode, which handleIntent fills from the "scanInMode" extra;
        // while that field is unset, its default 0 picks the first title.
        if (scanInMode == 0) {
            NullSafeOps.safeSetText(titleText, "入库");
        } else if (scanInMode == 1) {
            NullSafeOps.safeSetText(titleText, "极速入库");
        } else if (scanInMode == 2) {
            NullSafeOps.safeSetText(titleText, "批量入库");
        } else {
            NullSafeOps.safeSetText(titleText, "拍照入库");
        }
        cameraPreView = (CameraPreView) findViewById(R.id.camera_view);
        editButton = (ImageView) findViewById(R.id.btn_edit);
        lightButton = (ImageView) findViewById(R.id.btn_light);
        lightButton.setOnClickListener(this::onLightClick);
        // The edit button is shown selected from the start; tapping it leaves the screen through
        // onEditClick.
        editButton.setSelected(true);
        editButton.setOnClickListener(this::onEditClick);
    }

    @Override
    public void beforeContentLoad() {
        // 设置监听OCR事件
        cameraPreView.setGetOcrResultListener(this);
        // 保存图片
        cameraPreView.setHasSaveBitmap(true);
        // 初始化矩形框
        ViewfinderView viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        // The preview's scan box is taken from the viewfinder's vertically centred frame, so the
        // on-screen guide and the recognised region line up.
        cameraPreView.setSanBoxRect(viewfinderView.getFrameCenterVertical());
        // Voice prompts play only in automatic mode; AbUtils.isAudioPlayOpt decides which player
        // plays the two clips.
        if (!isManual) {
            if (AbUtils.isAudioPlayOpt()) {
                AudioManager2.getInstance().playByName(this, "mobile_un_recognized");
                AudioManager2.getInstance().playByName(this, "detect_phone");
            } else {
                StationAudioPlayer.getInstance().playByName(this, "mobile_un_recognized");
                StationAudioPlayer.getInstance().playByName(this, "detect_phone");
            }
        }

    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // With a null intent the defaults stay in place: automatic mode, mode 0 and a null
        // recognition id.
        if (intent == null) {
            return;
        }
        // 识别标识
        recognitionId = intent.getStringExtra("recognition_id");
        // 是否手动拍照
        isManual = intent.getBooleanExtra("is_manual", false);
        // scanInMode
        scanInMode = intent.getIntExtra("scanInMode", 0);

        // 设置返回结果
        resultIntent.putExtra("over_time_flag", overTimeFlag);
        resultIntent.putExtra("is_manual", isManual);
        // The result is registered now with the initial flags (over_time_flag is still false
        // here), so every later exit returns this same intent with whatever extras were added
        // since.
        setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.scan_in_phone_layout;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void finish() {
        // Setting the flag before finishing makes a timeout task that fires afterwards do nothing,
        // because onOverTime checks it.
        overTimeFlag = true;
        super.finish();
    }

    /**
     * OCR识别异步回调
     *
     * @param result OCR识别结果
     */
    @Override
    public void getResult(ScanResult2 result) {
        // A result with no OCR text is ignored and scanning continues; a non-empty one stops
        // further OCR before the screen finishes.
        if (result == null || result.ocrResult == null || TextUtils.isEmpty(result.ocrResult.ocrTexts)) {
            return;
        }
        cameraPreView.setOcrStopping(true);
        // The callback arrives asynchronously, so the sound, the extras and finish are posted to
        // the UI thread.
        runOnUiThread(() -> finishWithResult(result));

    }

    /**
     * 识别成功返回结果
     *
     * @param result OCR测最终结果
     */
    private void finishWithResult(ScanResult2 result) {
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(this, "ocr_success");
        } else {
            StationAudioPlayer.getInstance().playOcrSuccess(this);
        }
        // The bitmap is handed over through OcrCache rather than the intent; the codes list and
        // the JSON form of the OCR result go into the "bitmap_params" and "ocr_result" extras.
        OcrCache.setBitmap(result.bitmap);
        resultIntent.putIntegerArrayListExtra("bitmap_params", result.codes);
        resultIntent.putExtra("ocr_result", JsonUtil.toJson(result.ocrResult));
        finish();
    }

    /**
     * 使用本地OCR
     */
    @Override
    public boolean shouldUseLocalOcr() {
        return true;
    }

    /**
     * 是否自动拍照(首次超时后返回一次true)
     *
     * @return 首次超时后为True
     */
    @Override
    public boolean isAutoCapture() {
        // Read and clear: this is true once after the first timeout and false on every later call,
        // since onOverTime arms it only while overTimeFlag is still false.
        boolean flag = firstOver;
        firstOver = false;
        return flag;
    }

    /**
     * 识别标识
     */
    @Override
    public String getDeviceModel() {
        return recognitionId;
    }

    /**
     * 剪切点
     *
     * @param width 传入图片宽
     * @return 剪切矩阵
     */
    @Override
    public int[] getCropPoints(int width) {
        // Returns {x, y, width, height} in image pixels; x is a 40dp margin, and y maps 270dp onto
        // a 1920-high image by the display height, unless that height is under 100.
        int x_start = ScreenUtil.dip2px(40.0F);
        int y_start;
        if (ScreenUtil.getDisplayHeightV2(this) < 100) {
            y_start = ScreenUtil.dip2px(270.0F);
        } else {
            // Example: if dip2px(270) is 810 and the display is 2400 high, y is 810 * 1920 / 2400
            // = 648.
            y_start = (int) (ScreenUtil.dip2px(270.0F) * 1920.0F / ScreenUtil.getDisplayHeightV2(this));
        }
        int crop_width = ScreenUtil.getDisplayWidth(this) - ScreenUtil.dip2px(80.0F);
        int crop_height =  ScreenUtil.dip2px(100.0F);
        // 越界处理的很简单
        if (crop_width + x_start >= width) {
            crop_width = width - x_start - 1;
        }
        if (y_start + crop_height >= 1920) {
            crop_height = 1920 - 1 - y_start;
        }
        return new int[]{x_start, y_start, crop_width, crop_height};
    }


    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onResume时候 延迟overTimeMs作为超时点
     */
    @Override
    public void onResume() {
        super.onResume();
        // 设置超时时间
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "PhoneScan#OverTime", this::onOverTime, overTimeMs);
    }

    private void onOverTime() {
        PLog.i("PhoneScanActivity", "OverTime");
        // Only the first firing acts: it records the timeout in the result and arms one automatic
        // capture.
        if (!overTimeFlag) {
            overTimeFlag = true;
            if (resultIntent != null) {
                resultIntent.putExtra("over_time_flag", true);
            }
            // 首次超时
            firstOver = true;
            PLog.i("PhoneScanActivity", "isFirstOver");
        }

    }

    private void onEditClick(View v) {
        // The edit exit returns jump_edit with no OCR result, along with the flags already set.
        resultIntent.putExtra("jump_edit", true);
        finish();
    }

    private void onLightClick(View v) {
        // The icon and the torch are switched together; the torch call is skipped if the preview
        // was never found.
        if (lightOn) {
            lightOn = false;
            lightButton.setImageResource(R.drawable.light_close);
        } else {
            lightOn = true;
            lightButton.setImageResource(R.drawable.light_open);
        }
        if (cameraPreView != null) {
            cameraPreView.setTorch(lightOn);
        }
    }

    private void onBackClick(View view) {
        // The tap is ignored once the activity is destroyed or when ClickThrottle reports that a
        // click came too soon.
        if (isDestroyed() || ClickThrottle.isThrottled()) {
            return;
        }
        finish();
    }
}
