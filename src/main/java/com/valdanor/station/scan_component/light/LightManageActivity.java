/*
 * Runs a camera page that reads light-strip codes with OCR and binds the devices they name,
 * keeping a running list of bound serial numbers. Each recognised code pauses OCR and goes to
 * LightRequestUtils.queryDeviceSnByGroup to get serial numbers, and those serials are bound
 * through operateBind. The bind result updates the adapter, the count text and the empty view. The
 * preview's ocrStopping flag is shared state: getResult sets it, and resumeOcrScan clears it after
 * a delay once a flow ends. A flashlight toggle and a help dialog complete the screen.
 */
package com.valdanor.station.scan_component.light;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.ViewfinderView;
import com.valdanor.station.scan_component.entity.DeviceBindResponse.DeviceBindFailInfo;
import com.valdanor.station.scan_component.entity.DeviceBindResponse.DeviceBindResult;
import com.valdanor.station.scan_component.light.adapter.BindDeviceAdapter;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.StandardImageDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.functional.ColorParser;

import java.util.List;

public class LightManageActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {
    /**
     * Operation codes sent as operate_type; handleOperateBindResult adds serials for the bind code
     * and removes them for the unbind code.
     */
    private static final int OP_BIND_TYPE = 10;
    private static final int OP_UNBIND_TYPE = 20;

    private ConstraintLayout topBar;
    private TextView titleView;
    private ImageView helpButton;
    private ImageView flashlightButton;
    private FrameLayout emptyView;
    private TextView countView;
    private RecyclerView resultList;
    private BindDeviceAdapter resultAdapter;
    private TextView finishButton;
    private CameraPreView cameraPreView;

    /**
     * Mirrors the torch state; toggleFlashlight flips it and initViews sets it from
     * ScanUtil.isEnabled().
     */
    private boolean flashOn;

    public LightManageActivity() {
        // When the patch proxy reports the call intercepted, the constructor returns without
        // running its body, and each method below that makes the same check does likewise.
        if (EfixPatchProxy.proxy(this, 2369).intercepted) {
            return;
        }
        flashOn = false;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 2386).intercepted) {
            return;
        }
        topBar = findViewById(R.id.cl_top_bar);
        // The top bar is pushed down by the status bar height because applyStatusBarColor makes
        // the status bar translucent, so the bar would otherwise sit under it.
        ConstraintLayout.LayoutParams topBarLParams = (ConstraintLayout.LayoutParams) topBar.getLayoutParams();
        topBar.setBackground(new ColorDrawable(Color.TRANSPARENT));
        topBarLParams.topMargin = BarUtils.getStatusBarHeight(this);
        topBar.setLayoutParams(topBarLParams);

        titleView = findViewById(R.id.tv_page_title);
        NullSafeOps.safeSetText(titleView, "扫码绑定灯条");
        titleView.setTextColor(ColorParser.parseColor("#CCFFFFFF"));
        helpButton = findViewById(R.id.question);
        helpButton.setOnClickListener(this);

        flashlightButton = findViewById(R.id.iv_flashlight);
        // Visibility 0 is View.VISIBLE, so the flashlight button is shown.
        NullSafeOps.safeSetVisibility(findViewById(R.id.iv_flashlight), 0);

        cameraPreView = findViewById(R.id.preview);
        emptyView = findViewById(R.id.fl_empty_view);

        countView = findViewById(R.id.tv_check_result_count);
        resultList = findViewById(R.id.rv_scan_result);
        // Callback handed to the adapter: results that come through it refresh the list without a
        // sound, and the end of its flow resumes OCR.
        final OperateBindCallback callback = new OperateBindCallback() {
            @Override
            public void onOperateResult(int operateType, DeviceBindResult result) {
                handleOperateBindResult(operateType, result, "itemOp", false);
            }

            @Override
            public void onOperateDone() {
                resumeOcrScan();
            }
        };
        resultAdapter = new BindDeviceAdapter(callback);
        resultList.setAdapter(resultAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        finishButton = findViewById(R.id.btn_finish_operate);
        NullSafeOps.safeSetText(finishButton, "结束绑定灯条");
        finishButton.setOnClickListener(this);

        // Restores the state that toggleFlashlight records through ScanUtil, so the page opens
        // with the light on when it was last left on; keepLight is set only in this case.
        if (ScanUtil.isEnabled()) {
            flashOn = true;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
            if (cameraPreView != null) {
                cameraPreView.setKeepLight(true);
                cameraPreView.setOpenLight(flashOn);
            }
        }

        ViewfinderView spv = findViewById(R.id.spv);
        if (cameraPreView != null) {
            // Limits the preview's scan box to the vertical frame centre that the viewfinder
            // reports.
            cameraPreView.setSanBoxRect(spv.getFrameCenterVertical());
        }
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxy(this, 2423).intercepted)
            return;
        // flashlightButton and cameraPreView are assigned in initViews, so initViews must run
        // before this method or the flashlight listener call below throws.
        findViewById(R.id.ic_back).setOnClickListener(view -> onBackClicked(view));
        if (cameraPreView != null) {
            cameraPreView.setGetOcrResultListener(this);
        }
        flashlightButton.setOnClickListener(view -> toggleFlashlight(view));
    }

    /**
     * Clears ocrStopping after 1000 ms on the Tool thread pool, so getResult accepts results again
     * one second after a flow ends; a second call before then schedules another clear.
     */
    private void resumeOcrScan () {
        if (EfixPatchProxy.proxy(this, 2439).intercepted)
            return;

        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SuperScanActivity#setOcrStart", new Runnable() {

            public void run() {
                if (cameraPreView != null) {
                    cameraPreView.setOcrStopping(false);
                }
            }
        }, 1000L);
    }

    private void processCode(String codeString) {
        if (EfixPatchProxy.proxyWithArg(codeString, this, 2442).intercepted)
            return;

        PLog.i("LightManageActivity", "processCodeString code: " + codeString);
        // The serial lookup is asynchronous; bindDeviceSnList runs from the response callback, and
        // OCR stays paused until that chain reaches resumeOcrScan.
        LightRequestUtils.queryDeviceSnByGroup(this, codeString, new ValueConsumer<List<String>>() {
            public void accept(List<String> ret) {
                bindDeviceSnList(ret);
            }
        });
    }

    private void bindDeviceSnList(List<String> snList) {
        if (EfixPatchProxy.proxyWithArg(snList, this, 2464).intercepted)
            return;

        // A null or empty serial list leaves nothing to bind, so OCR is resumed here directly
        // instead of through onOperateDone.
        if (snList == null || NullSafeOps.safeListSize(snList) == 0) {
            resumeOcrScan();
            return;
        }
        OperateBindCallback cb = new OperateBindCallback() {
            @Override
            public void onOperateResult(int operateType, DeviceBindResult result) {
                // Results from scanned codes play the success sound, unlike results that come
                // through the adapter's callback.
                handleOperateBindResult(operateType, result, "processQrCode", true);
            }

            @Override
            public void onOperateDone() {
                resumeOcrScan();
            }
        };
        LightRequestUtils.operateBind(this, snList, OP_BIND_TYPE, cb);
    }

    private void handleOperateBindResult(int operateType, DeviceBindResult result, String scene, boolean playSound) {
        if (EfixPatchProxy.proxyWithArgs(operateType, result, scene, playSound ? (byte) 1 : (byte) 0, this, 2444).intercepted) {
            return;
        }
        // A null result leaves the list, the count and the empty view untouched.
        if (result == null) {
            PLog.i("LightManageActivity", "handleOperateBindResult scene: " + scene + ", found none result, skip");
            return;
        }
        List<DeviceBindFailInfo> successBindList = result.successBindInfoList;
        // The sound plays once per response, and only when at least one device succeeded;
        // AbUtils.isAudioPlayOpt() picks which player is used.
        if (successBindList != null && NullSafeOps.safeListSize(successBindList) > 0) {
            if (playSound) {
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(this, "scan_success");
                } else {
                    StationAudioPlayer.getInstance().playByName(this, "scan_success");
                }
            }
            // Example: a bind result with entries for serial A, an empty serial and null adds only
            // A; the same list with the unbind code removes A; any other operation type changes
            // nothing.
            for (int i = 0; i < NullSafeOps.safeListSize(successBindList); i++) {
                DeviceBindFailInfo info = NullSafeOps.safeListGet(successBindList, i);
                if (info == null) {
                    continue;
                }
                String code = info.deviceSn;
                if (TextUtils.isEmpty(code)) {
                    continue;
                }
                if (operateType == OP_BIND_TYPE) {
                    resultAdapter.addDevice(code);
                }
                else if (operateType == OP_UNBIND_TYPE) {
                    resultAdapter.removeDevice(code);
                }
            }
        }
        // The list, the empty view and the count are refreshed even when no device succeeded, so
        // the count shown matches the adapter's current size.
        resultAdapter.notifyDataSetChanged();
        int count = resultAdapter.getItemCount();
        if (count == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
        NullSafeOps.safeSetText(countView, "" + count);
    }

    /**
     * Flips flashOn, updates the icon and the torch, then stores the state with
     * ScanUtil.setEnabled so initViews can restore it next time.
     */
    private void toggleFlashlight(View v) {
        if (EfixPatchProxy.proxyWithArg(v, this, 2465).intercepted)
            return;

        if (flashOn) {
            flashOn = false;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_close);
        }
        else {
            flashOn = true;
            flashlightButton.setImageResource(R.drawable.icon_flashlight_open);
        }
        if (this.cameraPreView != null) {
            this.cameraPreView.setTorch(flashOn);
        }
        ScanUtil.setEnabled(flashOn);
    }

    private void onBackClicked(View v) {
        if (EfixPatchProxy.proxyWithArg(v, this, 2467).intercepted)
            return;

        onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxy(this, 2456).intercepted) {
            return;
        }
        super.onDestroy();
    }

    @Override
    public void applyStatusBarColor(int statusCode) {
        if (EfixPatchProxy.proxyWithArg(statusCode, this, 2452).intercepted)
            return;

        setTranslucentStatusBar();
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        if (EfixPatchProxy.proxyWithArg(scanResult, this, 2434).intercepted)
            return;

        // Results that arrive while a code is being handled, or before the preview exists, are
        // dropped; scanResult must not be null because its field is read below.
        if (cameraPreView == null || cameraPreView.getOcrStopping()) {
            return;
        }

        // Set before any work so later frames are ignored; each branch below leads on to
        // resumeOcrScan, which clears it again.
        cameraPreView.setOcrStopping(true);
        if (scanResult.ocrResult != null && !TextUtils.isEmpty(scanResult.ocrResult.codeString)) {
            processCode(scanResult.ocrResult.codeString);
        } else {
            Logger.e("LightManageActivity", "未见灯条箱码或灯条条码");
            resumeOcrScan();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_light_manage;
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.proxyWithArg(v, this, 2459).intercepted)
            return;

        int id = v.getId();
        // The finish button closes the page; the help icon opens an image dialog whose image URL
        // comes from the configuration key station_base.image_url_dialog, falling back to the
        // built-in default.
        if (id == R.id.btn_finish_operate) {
            finish();
            return;
        } else if (id == R.id.question) {
            StandardImageDialog lightNoticeDialog = new StandardImageDialog();
            String imageUrl = Configuration.getInstance().getConfiguration(
                    "station_base.image_url_dialog", "https://cdn.example/upload/station_device_management/c694d0bf-81bb-40a3-a98a-0f7e2e3471e0.png");
            lightNoticeDialog.setData("您可以扫描以下2种图形码", "我知道了", imageUrl);
            lightNoticeDialog.show(getSupportFragmentManager(), "LightNoticeDialog");
            lightNoticeDialog.setListener(() -> true);
        }
    }
}
