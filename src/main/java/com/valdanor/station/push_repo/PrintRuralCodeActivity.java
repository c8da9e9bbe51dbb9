/*
 * Lets a station operator print a rural code for a waybill that is either scanned by the camera
 * OCR preview or typed on the custom keyboard. Both paths go through submitWaybill, which ignores
 * the same code again within 5 seconds, and then requestPrintRuralCode, which posts the code with
 * the selected printer and the mode from RuralPrintSettings. A successful reply goes to the
 * printer via PrinterComponent and to the top of a result list capped at 200 rows. For scanned
 * codes, the image held in picInfos is then uploaded and its URL reported. OCR is paused during
 * each request and resumed after a delay.
 */
package com.valdanor.station.push_repo;

import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.amui.flexibleview.FlexibleConstraintLayout;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.component.PrinterComponent;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印村码输入或扫码页面
 */
public class PrintRuralCodeActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {

    private static final String TAG = "PrintRuralCodeActivity";

    private LinearLayout backLayout;
    private FlexibleConstraintLayout contentLayout;
    private LinearLayout cameraContainer;
    private StationKeyboardEditText waybillInput;
    private ImageView clearButton;
    private ViewGroup settingsButton; // 设置按钮（设置默认打印模式）
    private ImageView errorIcon;
    private View emptyView;
    RecyclerView recyclerView;

    private ViewGroup printButton;

    /**
     * 相机预览组件，支持扫码识别
     */
    private CameraPreView cameraPreView;

    /**
     * 打印机管理封装
     */
    private PrinterComponent printPresenter;

    /**
     * 存储打印结果列表，用于 RecyclerView 数据源
     */
    private List<PrintRuralCodeResponse.ResultDTO> results = new ArrayList<>();

    /**
     * 存储最近一次提交时间戳，key: 运单号，value: 提交时间
     */
    private Map<String, Long> lastPrintTimes = new HashMap<>();

    /**
     * Reads results directly, so every change to that list must be followed by the matching notify
     * call, as handleResponse does for its insert and its trim.
     */
    private final ResultAdapter resultAdapter = new ResultAdapter();

    /**
     * 暂存运单号对应的扫描图片，打印成功后上传
     * key: 运单号，value: 图片实体
     */
    private Map<String, ImageItem2> picInfos = new HashMap<>();

    /**
     * 结果列表适配器，绑定运单号与快递公司展示
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(results);
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_code_item_layout, parent, false);
            return new ResultViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            holder.bindResult(NullSafeOps.safeListGet(results, position));
        }
    }

    /**
     * Shows one result row as the waybill code and courier name joined by a space.
     */
    private static class ResultViewHolder extends RecyclerView.ViewHolder {

        private TextView waybillText;

        public ResultViewHolder(View itemView) {
            super(itemView);
            waybillText = itemView.findViewById(2131363092);
        }

        private void bindResult(PrintRuralCodeResponse.ResultDTO resultDTO) {
            // An empty code or name is replaced with a placeholder and written back into the DTO
            // held in results, so later binds of the same row see the placeholder too.
            resultDTO.waybillCode = TextUtils.isEmpty(resultDTO.waybillCode) ? "未知运单号" : resultDTO.waybillCode;
            resultDTO.wpName = TextUtils.isEmpty(resultDTO.wpName) ? "未知快递公司" : resultDTO.wpName;
            String resultText = resultDTO.waybillCode + " " + resultDTO.wpName;
            NullSafeOps.safeSetText(waybillText, resultText);
        }
    }

    @Override
    public void initViews() {
        backLayout = findViewById(2131362718);
        contentLayout = findViewById(2131361922);
        cameraContainer = findViewById(2131361981);
        waybillInput = findViewById(2131362250);
        clearButton = findViewById(2131362504);
        settingsButton = findViewById(2131363073);
        clearButton.setOnClickListener(this);
        printButton = findViewById(2131363071);
        printButton.setVisibility(View.VISIBLE);
        printButton.setOnClickListener(this);
        errorIcon = findViewById(2131362580);
        NullSafeOps.safeSetImageVisibility(errorIcon, View.VISIBLE);
        errorIcon.setImageResource(R.drawable.icon_error);
        emptyView = findViewById(2131362380);
        recyclerView = findViewById(2131364126);
        recyclerView.setAdapter(resultAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        backLayout.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        // PDA 设备不显示相机预览
        if (AppInfo.isPda()) {
            // cameraPreView is never assigned on this branch and stays null.
            cameraContainer.setVisibility(View.GONE);
            // Without the camera area above it, the content panel's top corners are squared and
            // its top is re-anchored below another view with no margin; -1 clears the topToTop
            // constraint.
            contentLayout.getRender().setTopLeftRadius(0f);
            contentLayout.getRender().setTopRightRadius(0f);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            params.topToTop = -1;
            params.topToBottom = 2131362085;
            params.topMargin = 0;
            contentLayout.setLayoutParams(params);
        } else {
            cameraContainer.setVisibility(View.VISIBLE);
            // The preview layout is attached to the container before findViewById runs, which lets
            // the activity-wide lookup find the CameraPreView inside it.
            View cameraLayout = LayoutInflater.from(this).inflate(R.layout.camera_preview, null);
            cameraContainer.addView(cameraLayout);
            cameraPreView = findViewById(2131364002);
            cameraPreView.setVisibility(View.VISIBLE);
            // This activity is the OCR listener, so recognised codes arrive in getResult.
            cameraPreView.setGetOcrResultListener(this);
            cameraPreView.setBottomDistance(24);
            cameraPreView.setHasSaveBitmap(true);
        }
        // 初始化打印机组件
        printPresenter = new PrinterComponent(
                asFragmentActivity(),
                errorIcon,
                () -> showBindPrinterToast()
        );

        // Created before setupWaybillInput can trigger a submission, because requestPrintRuralCode
        // reads the selected printer name from it and the lifecycle callbacks call it without a
        // null check.
        printPresenter.startPrinting(getPageParams(), getSupportFragmentManager());

        setupWaybillInput();

        // 首次进入时弹窗选择未入库包裹的默认处理方式
        if (!RuralPrintSettings.hasPopup()) {
            showInboundDialog();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.print_rural_code_layout;
    }

    /**
     * OCR 识别回调，获取运单号并提交打印
     *
     * @param scanResult 识别结果
     */
    @Override
    public void getResult(ScanResult2 scanResult) {
        // A missing OCR result or a finishing page only logs, and a result with an empty waybill
        // code is dropped silently.
        if (scanResult.ocrResult == null || isFinishing()) {
            Logger.i(TAG, "scan failed");
        } else {
            if (scanResult.ocrResult == null || TextUtils.isEmpty(scanResult.ocrResult.waybillCode)) {
                return;
            }
            // The image is stored under the code before submitting because submitWaybill removes
            // it again for a repeat code, and the response handler uploads it and then removes it.
            String waybillCode = scanResult.ocrResult.waybillCode;
            // 暂存图片，打印成功后上传
            NullSafeOps.safeMapPut(picInfos, waybillCode, scanResult.image);
            PLog.i(TAG, "Saved PicInfo for waybill: " + waybillCode + ", picInfo = " + scanResult.image);
            submitWaybill(waybillCode, false);
        }
    }

    /**
     * 标记是否需要 OCR，便于扫码识别
     *
     * @return 是否需要 OCR
     */
    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The throttle check comes before every branch, so a rapid second tap on any of these
        // views is ignored.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (id == 2131362718) {
            onBackPressed();
        } else if (id == 2131362504) {
            if (waybillInput.getText() != null) {
                waybillInput.getText().clear();
            }
        } else if (id == 2131363071) {
            // The print button only opens the printer list and does not submit the
            // typed waybill. Typed codes are submitted when the keyboard is dismissed.
            printPresenter.showPrinterListDialog();
        } else if (id == 2131363073) {
            Router.build("print_rural_code_setting").go(asFragmentActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        printPresenter.unregisterPrinterListener();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        // Unlike the lifecycle callbacks, this guards against a message arriving before
        // printPresenter exists, and the component is told whether this page is currently on top
        // of the page stack.
        if (printPresenter != null) {
            boolean isTopPage = PageStackManager.getInstance().getTopActivity() == this;
            printPresenter.onDeviceConnectChanged(message, isTopPage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        printPresenter.resumeAfterReconnect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // connectPrinter here pairs with disconnectPrinter in onStop, so the connection is held
        // only between start and stop. Like the other lifecycle calls, it assumes initViews has
        // already created printPresenter.
        printPresenter.connectPrinter();
    }

    @Override
    public void onStop() {
        super.onStop();
        printPresenter.disconnectPrinter();
    }

    /**
     * 打印请求返回值，包含打印数据与图片名称
     */
    public static class PrintRuralCodeResponse extends StationBaseHttpEntity {
        /**
         * Filled from the reply JSON. When it is null, handleResponse stops after showing the
         * toast and clearing the input.
         */
        public ResultDTO result;

        public static class ResultDTO {
            @SerializedName("print_data")
            public String printData;
            @SerializedName("waybill_code")
            public String waybillCode;
            @SerializedName("wp_name")
            public String wpName;
            @SerializedName("image_name")
            public String imageName;
        }
    }

    /**
     * 提交运单号，5 秒内重复提交的同一运单号将被忽略。
     */
    private void submitWaybill(String waybillCode, boolean isManualInput) {
        // Worked example: a code sent at 10000 ms and again at 13000 ms gives 3000 < 5000, so the
        // second one is dropped and, if it was scanned, its stored image is removed. At 16000 ms
        // the gap is 6000 and it goes through. The time is stamped when the request is sent, not
        // when it succeeds, so a failed request also blocks the same code for 5 seconds.
        if (lastPrintTimes.containsKey(waybillCode)) {
            long lastPrintTime = UnboxGuard.unboxLong(NullSafeOps.safeMapGet(lastPrintTimes, waybillCode));
            if (TimeStamp.getRealLocalTimeV2() - lastPrintTime < 5000) {
                if (!isManualInput) {
                    picInfos.remove(waybillCode);
                }
                return;
            }
        }
        requestPrintRuralCode(waybillCode, isManualInput, false);
    }

    /**
     * 请求打印村码，保存提交时间并调用打印机
     *
     * @param waybillCode 运单号
     */
    private void requestPrintRuralCode(String waybillCode, boolean isManualInput, boolean confirmFlag) {
        HashMap<String, String> params = new HashMap<>();
        // An empty code shows a prompt and returns before any timestamp is stored, so submitting
        // an empty field repeatedly shows the prompt every time.
        if (TextUtils.isEmpty(waybillCode)) {
            ToastUtil.showWithContext(this, "请扫描或输入运单号");
            return;
        }
        NullSafeOps.safeHashMapPut(params, "waybill_code", waybillCode);
        NullSafeOps.safeHashMapPut(params, "printer_name", printPresenter.getSelectedPrinterName());
        // auto_inbound is false only for mode 1 (only print, as chosen in the dialog or settings
        // page); mode 2 or any other value sends true.
        NullSafeOps.safeHashMapPut(params, "auto_inbound", String.valueOf(RuralPrintSettings.getPrintRuralCodeMode() != 1));
        NullSafeOps.safeHashMapPut(params, "is_manual_input", String.valueOf(isManualInput));
        NullSafeOps.safeHashMapPut(params, "confirm_flag", String.valueOf(confirmFlag));

        // OCR is paused before the request is sent and is resumed by the handlers below through
        // scheduleOcrResume.
        pauseOcr();

        // Stamped before the post so that submitWaybill's 5-second check also covers requests that
        // are still in flight.
        NullSafeOps.safeMapPut(lastPrintTimes, waybillCode, TimeStamp.getRealLocalTimeV2());
        RequestUtil.postForm("/api/orion/op/printer/village", TAG, params, new JsonCallback<PrintRuralCodeResponse>() {

            @Override
            public void onSuccess(int code, PrintRuralCodeResponse response) {
                handleResponse(code, response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // On failure the stored image is dropped and the input is cleared, but the
                // timestamp stays, so the same code is ignored for the rest of the 5 seconds.
                scheduleOcrResume(1000);
                super.onFailure(errorCode, errorMsg);
                picInfos.remove(waybillCode);
                clearInput(); // 清空输入框
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.showWithContext(PrintRuralCodeActivity.this, errorMsg);
                }
            }

            public void handleResponse(int code, PrintRuralCodeResponse response) {
                // The reply's toast is shown with callbacks: a tapped toast button goes to
                // handleButton and a retry click goes to onRetry.
                GlobalToastUtils.<SuccessToast.Button>showWithAllCallbacks(response, PrintRuralCodeActivity.this, (button) -> {
                    handleButton(waybillCode, isManualInput, button);
                }, null, (clickData) -> {
                    onRetry(clickData);
                });

                // A toast without buttons has nothing else to resume OCR, so it is resumed here
                // after 1 second; with buttons, resuming is left to handleButton or onRetry.
                if (response == null || response.toast == null || response.toast.btn_list == null
                        || response.toast.btn_list.isEmpty()) {
                    scheduleOcrResume(1000);
                }

                // 清空输入框
                clearInput();

                // Stops on a null reply, an unsuccessful reply or a reply without a result, so
                // none of these are printed or listed.
                if (response == null || !response.success || response.result == null) {
                    return;
                }
                // 有打印数据时发送到打印机
                String printData = response.result.printData;
                if (printData != null) {
                    printPresenter.printText(printData);
                }
                // 在结果列表最前端展示
                boolean needRemove = NullSafeOps.safeListSize(results) >= 200;
                NullSafeOps.safeListAdd(results, 0, response.result);
                NullSafeOps.safeSetVisibility(emptyView, View.GONE);
                resultAdapter.notifyItemInserted(0);
                if (needRemove) {
                    int removePostion = NullSafeOps.safeListSize(results) - 1;
                    results.remove(removePostion);
                    resultAdapter.notifyItemRemoved(removePostion);
                }
                recyclerView.scrollToPosition(0);
                // 回显运单号
                waybillInput.setText(response.result.waybillCode);
                if (!TextUtils.isEmpty(response.result.waybillCode)) {
                    IntentSender.setSelectionSafe(waybillInput, NullSafeOps.safeStringLength(response.result.waybillCode));
                }
                // Only scanned waybills have a stored image, so manual input skips the upload. The
                // stored image is removed once the result arrives, whether or not it was uploaded.
                if (!isManualInput && !TextUtils.isEmpty(response.result.imageName)) {
                    uploadImageFile(NullSafeOps.safeMapGet(picInfos, waybillCode), waybillCode, response.result.imageName);
                }
                // 清理暂存图片，避免占用
                picInfos.remove(waybillCode);

            }

            // Retry only resumes OCR after 1 second and does not resend the request.
            private void onRetry(Object clickData) {
                scheduleOcrResume(1000);
            }

            // Re-requesting with confirmFlag true calls requestPrintRuralCode directly and skips
            // submitWaybill's 5-second check, which would otherwise drop it because the first
            // request has just stamped this code.
            private void handleButton(String waybillCode, boolean isManualInput, SuccessToast.Button button) {
                if (button == null) {
                    return;
                }
                // event_type 为 1001 时表示需要二次确认，携带确认标记重新请求
                if (button.event_type == 1001) {
                    requestPrintRuralCode(waybillCode, isManualInput, true);
                } else {
                    scheduleOcrResume(1000);
                }

            }
        });
    }

    /**
     * Clearing the text fires the TextWatcher from setupWaybillInput, which restores the hint and
     * hides the clear button.
     */
    private void clearInput() {
        if (waybillInput.getText() != null) {
            waybillInput.getText().clear();
        }
    }

    /**
     * 上传图片
     */
    public void uploadImageFile(ImageItem2 picInfo, String waybillCode, String imageName) {
        // Only a non-null, valid image is uploaded. The upload is tagged with the waybill code,
        // and the resulting URL is passed with the server's image name to reportImageUrl.
        PLog.i(TAG, "uploadImageFile, Get PicInfo for: " + waybillCode + " -> " + picInfo + ", valid: "
                + (picInfo != null ? picInfo.isValid() : "false"));
        if (picInfo == null) {
            PLog.e(TAG, "uploadImageFile, bitmap is null");
            return;
        }
        if (!picInfo.isValid()) {
            PLog.e(TAG, "uploadImageFile, bitmap is invalid");
            return;
        }

        ImageUploader2 imageUploader = new ImageUploader2(true);
        imageUploader.setTag(waybillCode);
        imageUploader.setScene(1);

        imageUploader.uploadFile(picInfo, image -> {
            reportImageUrl(imageName, image);
        });
    }

    private void reportImageUrl(String imageName, String imageUrl) {
        PLog.i(TAG, "uploadImage imageUrl: " + imageUrl);
        // An empty URL means nothing is reported; the save request's outcome is only logged and is
        // never shown to the user.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        PLog.i(TAG, "reportImageUrl, " + imageUrl + ", image name = " + imageName);

        HashMap<String, String> params = new HashMap<>(2);
        NullSafeOps.safeHashMapPut(params, "image_name", imageName);
        NullSafeOps.safeHashMapPut(params, "image_url", imageUrl);

        RequestUtil.postForm("/api/orion/op/image/save/aio",
                null, params, new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                        final StationBaseHttpEntity entity = response;
                        if (entity == null || !entity.success) {
                            PLog.e(TAG, "uploadImage failed : " + (entity == null ? "null" : entity.errorMsg));
                        } else {
                            PLog.i(TAG, "uploadImage success");
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        super.onFailure(errorCode, errorMsg);
                        PLog.i(TAG, "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    }
                });
    }

    /**
     * Returns this activity typed as FragmentActivity, for the printer component and the router.
     */
    private FragmentActivity asFragmentActivity() {
        return this;
    }

    private void setupWaybillInput() {
        // 配置自定义键盘
        waybillInput.setEnableCustomKeyboard(true);
        waybillInput.setDoneString("打印");
        // 设置键盘关闭监听器
        waybillInput.setOnKeyboardDismissListener(this::onKeyboardDismiss);
        waybillInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint shows only while the field is empty, and the clear button only while it
                // has text.
                boolean isEmpty = TextUtils.isEmpty(s);
                waybillInput.setHint(isEmpty ? "扫描运单或输入运单号" : null);

                NullSafeOps.safeSetImageVisibility(clearButton, isEmpty ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * 键盘关闭时提交输入内容
     */
    private void onKeyboardDismiss() {
        // Dismissing the keyboard with an empty field still submits, which ends in the empty-code
        // prompt in requestPrintRuralCode.
        PLog.i(TAG, "onKeyboardDismiss");
        // 提交当前输入的运单号
        submitWaybill(waybillInput.getText() == null ? "" : waybillInput.getText().toString(), true);
    }

    private void showBindPrinterToast() {
        ToastUtil.showInActivity(this, "请在页面右上角绑定打印机");
    }

    private void pauseOcr() {
        PLog.i(TAG, "setOcrStop");
        // cameraPreView is null on PDA devices, so pausing and resuming OCR do nothing there.
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(true);
        }
    }

    private void scheduleOcrResume(long delayMillis) {
        PLog.i(TAG, "setOcrStartDelay: " + delayMillis);
        // The resume runs on the UI thread after the delay and is skipped if the page is finishing
        // by then.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (cameraPreView != null) {
                    cameraPreView.setOcrStopping(false);
                }
            }
        }, delayMillis);
    }

    public interface ShowToastCallback {
        /**
         * 展示 toast
         */
        void showToast();
    }

    /**
     * Shown from initViews only while RuralPrintSettings has no popup flag. The flag is set as
     * soon as the dialog is shown, not when a button is chosen. Cancel stores mode 1 and confirm
     * stores mode 2, which the settings page labels as only print and as inbound and print.
     */
    private void showInboundDialog() {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContentWithSplit("未入库包裹是否入库且打印村码", "后续将默认此操作，不再弹窗提醒，您可前往右上角设置修改", "入库且打印", "仅打印", true);
        dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onCancel() {
                RuralPrintSettings.setPrintRuralCodeMode(1);
                return true;
            }

            @Override
            public boolean onConfirm() {
                RuralPrintSettings.setPrintRuralCodeMode(2);
                return true;
            }
        });
        dialog.show(getSupportFragmentManager(), "");
        RuralPrintSettings.setHavePopup(true);
    }
}
