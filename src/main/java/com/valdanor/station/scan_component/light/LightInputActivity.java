/*
 * Builds the list of light-strip serial codes that is sent back when the user confirms, from
 * camera scans, typed input and codes passed in the launch intent. A scanned or typed code goes
 * through LightRequestUtils.queryDeviceSnByGroup, and the returned codes are routed through
 * applyDeviceAction. That method also handles clear and delete. For additions it drops codes
 * already listed, enforces a 150-entry cap, runs a repair check, and only then adds codes to the
 * adapter. Camera recognition is paused with stopOcr while a code or dialog is being handled, and
 * resumed one second after resumeOcr is called. On confirm, the adapter's list is posted as an
 * "h5_post_notification" message and the screen closes.
 */
package com.valdanor.station.scan_component.light;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.ViewfinderView;
import com.valdanor.station.scan_component.entity.LightDeviceInputMessage;
import com.valdanor.station.scan_component.light.adapter.LightBindAdapter;
import com.valdanor.station.scan_component.light.widget.LightInputDialog;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.uikit.dialog.StandardImageDialog;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightInputActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {
    private static final String TAG = "LightInputActivity";
    /**
     * Upper bound on the total number of codes in the list. An addition that would push the list
     * past it is rejected as a whole, not truncated.
     */
    private static final int MAX_PER_DEVICE_LIMIT = 150;
    /**
     * Mirrors the torch state shown by flashlightView. It is restored from ScanUtil.isEnabled in
     * initViews and saved back on every toggle.
     */
    private boolean flashlightOn = false;
    private TextView addButton;
    private TextView confirmButton;
    private TextView clearButton;
    private TextView countView;
    private ImageView flashlightView;
    private ImageView helpIcon;
    private FrameLayout emptyView;
    private RecyclerView recyclerView;
    private LightBindAdapter adapter;
    /**
     * Filled by handleIntent from the launch parameters and read once in initViews. Codes assigned
     * after initViews has run are not shown.
     */
    private List<String> initialSnList = new ArrayList<>();
    private CameraPreView cameraPreView;
    private ConstraintLayout titleBarLayout;
    private TextView titleView;

    @Override
    public void initViews() {
        // applyStatusBarColor makes the status bar translucent, so content draws underneath it.
        // The title bar is pushed down by the status bar height to stay visible.
        titleBarLayout = findViewById(R.id.root);
        ConstraintLayout.LayoutParams titleBarParams = (ConstraintLayout.LayoutParams) titleBarLayout.getLayoutParams();
        titleBarParams.topMargin = BarUtils.getStatusBarHeight(this);
        titleBarLayout.setLayoutParams(titleBarParams);
        titleBarLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        // 标题
        titleView = findViewById(R.id.title_view);
        NullSafeOps.safeSetText(titleView, "扫码绑定灯条");
        titleView.setTextColor(ColorParser.parseColor("#CCFFFFFF"));

        helpIcon = findViewById(R.id.right_icon);
        clearButton = findViewById(R.id.clear_button);
        emptyView = findViewById(R.id.empty_view);
        countView = findViewById(R.id.input_count);
        recyclerView = findViewById(R.id.input_list);
        // Deleting a row asks for confirmation first. The code is removed only through
        // applyDeviceSns with TYPE_THREE, so the count and empty view are refreshed in the same
        // place as every other change.
        adapter = new LightBindAdapter(new LightBindAdapter.OnDeleteListener() {
            @Override
            public void onDelete(final String deviceSn) {
                StandardNormalDialog dialog = new StandardNormalDialog();
                dialog.setContentWithSplit("是否删除此灯条码？", "", "删除", "取消", true);
                dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                    @Override
                    public boolean onConfirm() {
                        PLog.i(TAG, "rm deviceSn: " + deviceSn);
                        applyDeviceSns(Collections.singletonList(deviceSn), LightBindAdapter.TYPE_THREE);
                        ToastUtil.showWithContext(LightInputActivity.this, "删除成功");
                        return true;
                    }
                });
                dialog.show(getSupportFragmentManager(), "deleteInputDevice");
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Seeds the list with codes from the intent. They go through the same duplicate, cap and
        // repair-check path as scanned codes, but without the scan sound.
        if (initialSnList != null && NullSafeOps.safeListSize(initialSnList) > 0) {
            applyDeviceSns(initialSnList, LightBindAdapter.TYPE_TWO);
        }
        addButton = findViewById(R.id.add_button);
        confirmButton = findViewById(R.id.confirm_button);
        cameraPreView = findViewById(R.id.camera_preview);

        // 闪光灯
        flashlightView = findViewById(R.id.right_btn);
        NullSafeOps.safeSetImageVisibility(flashlightView, View.VISIBLE);
        // The torch preference persists across openings via ScanUtil. When it was left on, the
        // preview is told to keep the light on from the start.
        if (ScanUtil.isEnabled()) {
            flashlightOn = true;
            flashlightView.setImageResource(R.drawable.icon_flashlight_open);
            if (cameraPreView != null) {
                cameraPreView.setKeepLight(true);
                cameraPreView.setOpenLight(flashlightOn);
            }
        }

        ViewfinderView viewFinderView = findViewById(R.id.sb_main_view_finder_view);
        if (cameraPreView != null) {
            // Passes the viewfinder frame's vertical center to the preview so recognition lines up
            // with the drawn frame.
            cameraPreView.setSanBoxRect(viewFinderView.getFrameCenterVertical());
        }
    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();
        // Relies on flashlightView, addButton and the other views assigned in initViews. initViews
        // must therefore have run before this method, or these calls fail on null fields.
        findViewById(R.id.common_back_left_btn).setOnClickListener(v -> onBackClick(v));

        if (cameraPreView != null) {
            cameraPreView.setGetOcrResultListener(this);
        }
        flashlightView.setOnClickListener(v -> onFlashlightToggle(v));

        addButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
    }

    @Override
    public void applyStatusBarColor(int color) {
        // Ignores the requested color on purpose. The status bar stays translucent to match the
        // title bar margin set in initViews.
        setTranslucentStatusBar();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (intent != null) {
            // Expects a JSON string whose nested "params" object holds "lightSnList", for example
            // {"params":{"lightSnList":["P000001"]}}. Malformed JSON is logged and leaves
            // initialSnList empty.
            final String paramString = intent.getStringExtra("params");
            if (!TextUtils.isEmpty(paramString)) {
                PLog.i(TAG, "params: " + paramString);
                try {
                    JSONObject paramsJson = new JSONObject(paramString).optJSONObject("params");
                    if (paramsJson != null && paramsJson.has("lightSnList")) {
                        // getString returns the array's JSON text, which JsonUtil.fromJsonArray
                        // then parses into a list of strings.
                        this.initialSnList = JsonUtil.fromJsonArray(paramsJson.getString("lightSnList"),
                                        String.class);
                    }
                } catch (JSONException e) {
                    PLog.e(TAG, "params error, e: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    public void stopOcr() {
        if (cameraPreView != null) {
            PLog.i(TAG, "setOcrStop");
            // While the preview's stopping flag is set, getResult discards incoming results. This
            // keeps one lookup from overlapping the next frame.
            cameraPreView.setOcrStopping(true);
        }
    }

    private void resumeOcr() {
        // Recognition restarts only after a one-second delay on the Tool pool. This gives the user
        // time to move the camera off the code just handled, so it is not read again immediately.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SuperScanActivity#setOcrStart",
                new Runnable() {
                    @Override
                    public void run() {
                        if (cameraPreView != null) {
                            PLog.i(TAG, "setOcrStart");
                            cameraPreView.setOcrStopping(false);
                        }
                    }
                }, 1000);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_light_input;
    }

    @Override
    public void getResult(ScanResult2 result) {
        // Results that arrive while recognition is paused are dropped. This is what keeps a slow
        // lookup from being triggered again by later frames of the same code.
        if (cameraPreView == null || cameraPreView.getOcrStopping()) {
            return;
        }
        // Recognition is paused while the code is being looked up. Every path after this point
        // must end in resumeOcr, or scanning stays stopped.
        stopOcr();
        if (result.ocrResult != null && !TextUtils.isEmpty(result.ocrResult.codeString)) {
            processCodeString(result.ocrResult.codeString);
        } else { // 获取结果为空
            Logger.e(TAG, "未见灯条箱码或灯条条码");
            resumeOcr();
        }
    }

    private void processCodeString(String code) {
        PLog.i(TAG, "processCodeString code: " + code);
        // The server expands the code into device codes, for example a box code into all its
        // strips. The list comes back through onScanCodesResult, which handles resuming
        // recognition.
        LightRequestUtils.queryDeviceSnByGroup(this, code, new ValueConsumer<List<String>>() {
            @Override
            public void accept(List<String> list) {
                LightInputActivity.this.onScanCodesResult(list);
            }
        });
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public boolean enablePageTime() {
        return true;
    }

    /**
     * Used as the help dialog's confirm result. Returning true lets that dialog close on its
     * button.
     */
    private static boolean isDialogDismissible() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_button) {
            // Recognition is paused while the manual input dialog is open. The dismiss listener
            // below resumes it whether the user confirms or cancels.
            stopOcr();
            LightInputDialog inputDialog = new LightInputDialog();
            inputDialog.setTitleText("请输入灯条SN码");
            inputDialog.setHintText("请输入P开头的7位灯条码");
            inputDialog.setSubtitleText("确认录入");
            inputDialog.setConfirmListener(new LightInputDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String inputString, LightInputDialog dialog) {
                    // Typed codes are expanded the same way as scanned ones. They are added with
                    // TYPE_TWO through applyDeviceSns, so no scan sound plays.
                    LightRequestUtils.queryDeviceSnByGroup(LightInputActivity.this, inputString,
                            new ValueConsumer<List<String>>() {
                                @Override
                                public void accept(List<String> list) {
                                    submitSnList(list);
                                }
                            });
                    // Any exception from dismissing is only logged, so a failed dismiss does not
                    // stop the confirm handling. The query above has already been started.
                    try {
                        inputDialog.dismissAllowingStateLoss();
                    } catch (Exception e) {
                        PLog.i(TAG, Log.getStackTraceString(e));
                    }
                }

                private void submitSnList(List list) {
                    applyDeviceSns(list, LightBindAdapter.TYPE_TWO);
                }
            });
            inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resumeOcr();
                }
            });
            inputDialog.show(getSupportFragmentManager(), "lightDeviceInput");
        } else if (id == R.id.confirm_button) {
            // Sends the current list with type 2 to listeners of "h5_post_notification", then
            // closes this screen.
            LightDeviceInputMessage message = new LightDeviceInputMessage();
            message.lightSnList = adapter.getDevices();
            message.type = 2;
            postDeviceInputMessage(message);
            finish();
        } else if (id == R.id.clear_button) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContentWithSplit("是否清空录入的全部灯条码？", "", "全部清空", "取消", true);
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    // Clearing ignores the list argument. An empty list is passed only because
                    // applyDeviceSns requires one.
                    applyDeviceSns(new ArrayList<String>(), LightBindAdapter.TYPE_ONE);
                    ToastUtil.showWithContext(LightInputActivity.this, "清空成功");
                    return true;
                }
            });
            dialog.show(getSupportFragmentManager(), "clearInputDevice");
        } else if (id == R.id.right_icon) {
            StandardImageDialog dialog = new StandardImageDialog();
            // The help image address can be overridden through the "station_base.image_url_dialog"
            // configuration key. The literal is only the fallback.
            String lightNoticeImageURL =
                    Configuration.getInstance().getConfiguration("station_base.image_url_dialog",
                            "https://images.example/upload/station_device_management/" +
                                    "c694d0bf-81bb-40a3-a98a-0f7e2e3471e0.png");
            dialog.setData("您可以扫描以下2种图形码", "我知道了", lightNoticeImageURL);
            dialog.show(getSupportFragmentManager(), "LightNoticeDialog");
            // The listener is attached after show. Its confirm result comes from
            // isDialogDismissible.
            dialog.setListener(new StandardImageDialog.ImageDialogListener() {
                @Override
                public boolean onConfirm() {
                    return isDialogDismissible();
                }
            });
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onFlashlightToggle(View v) {
        if (flashlightOn) {
            flashlightOn = false;
            flashlightView.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashlightOn = true;
            flashlightView.setImageResource(R.drawable.icon_flashlight_open);
        }
        if (cameraPreView != null) {
            // The torch is switched directly on the preview. The new state is then saved through
            // ScanUtil so the next opening of this screen starts the same way.
            cameraPreView.setTorch(flashlightOn);
        }
        ScanUtil.setEnabled(flashlightOn);
    }

    private void onScanCodesResult(List codes) {
        // An expansion that found nothing must still resume recognition, or scanning would stay
        // paused after getResult's stopOcr.
        if (codes == null || NullSafeOps.safeListSize(codes) == 0) {
            resumeOcr();
            return;
        }
        // isInput is true only on this camera path, so the success sound plays only for scanned
        // codes.
        applyDeviceAction(codes, LightBindAdapter.TYPE_TWO, true);
    }

    /**
     * 添加，清空，删除等操作都应该执行这个方法，在这里统一处理各种逻辑
     * TYPE_ONE 清空 TYPE_TWO 添加 TYPE_THREE 删除
     */
    private void applyDeviceSns(List<String> deviceSnList, int type) {
        applyDeviceAction(deviceSnList, type, false);
    }

    private void applyDeviceAction(List<String> deviceSnList, int type, boolean isInput) {
        if (deviceSnList == null) {
            PLog.i(TAG, "deviceSnList npe");
            return;
        }
        // Additions are checked twice against the cap, first here and again in the callback
        // against the adapter's list at that moment. The list may change while the repair check is
        // running. Example: with 148 codes listed and 3 new ones scanned, 148 + 3 = 151 exceeds
        // 150, so all three are rejected and recognition resumes.
        if (type == LightBindAdapter.TYPE_TWO) {
            List<String> currDeviceSnList = adapter.getDevices();
            final List<String> appendWithoutRepeatSnList
                    = mergeWithoutRepeat(currDeviceSnList, deviceSnList);
            boolean isOverSize = (NullSafeOps.safeListSize(appendWithoutRepeatSnList) +
                    NullSafeOps.safeListSize(currDeviceSnList)) > MAX_PER_DEVICE_LIMIT;
            if (isOverSize) {
                PLog.i(TAG, "handleInputLight input over size.");
                resumeOcr();
                ToastUtil.showWithContext( this, "单次最大报修"
                        + MAX_PER_DEVICE_LIMIT + "个灯条，请分批报修");
                return;
            }
            PLog.i(TAG, "handleInputLight appendWithoutRepeatSnList size:"
                    + NullSafeOps.safeListSize(appendWithoutRepeatSnList)
                    + ", INFO:" + appendWithoutRepeatSnList
                    + ", currDeviceSnList size: " + NullSafeOps.safeListSize(currDeviceSnList)
                    + ", INFO:" + currDeviceSnList);
            // Everything incoming was already listed, ignoring case. Nothing is sent for a repair
            // check, and recognition is resumed here instead.
            if (NullSafeOps.safeListSize(appendWithoutRepeatSnList) == 0) {
                ToastUtil.showWithContext(this, "已录入，请勿重复录入");
                resumeOcr();
                return;
            }

            // The new codes are added only inside this callback. In the shown callback,
            // recognition resumes in onRepairCheckDone, not in onRepairChecked.
            LightRequestUtils.checkRepairedSn(this, appendWithoutRepeatSnList, new RepairCheckCallback() {
                @Override
                public void onRepairChecked(boolean isRepaired) {
                    List<String> latestSnList = adapter.getDevices();
                    // Re-merging against the latest list drops codes that another addition put in
                    // while the check was running, so the same code is not added twice.
                    List<String> freshSnList = mergeWithoutRepeat(latestSnList, appendWithoutRepeatSnList);
                    if (NullSafeOps.safeListSize(freshSnList) + NullSafeOps.safeListSize(latestSnList)
                            > MAX_PER_DEVICE_LIMIT) {
                        ToastUtil.showWithContext(LightInputActivity.this, "单次最大报修"
                                + MAX_PER_DEVICE_LIMIT + "个灯条，请分批报修");
                        return;
                    }
                    if (isInput) {
                        if (AbUtils.isAudioPlayOpt()) {
                            AudioManager2.getInstance().playByName(LightInputActivity.this, "scan_success");
                        } else {
                            StationAudioPlayer.getInstance().playByName(LightInputActivity.this,    "scan_success");
                        }
                    }
                    // New codes go to the front of the list, so the most recent scan is shown at
                    // the top.
                    adapter.addDevicesToFront(freshSnList);
                    refreshCount();
                }

                @Override
                public void onRepairCheckDone() {
                    resumeOcr();
                }
            });
        } else if (type == LightBindAdapter.TYPE_ONE) {
            adapter.setDevices(new ArrayList<>());
            refreshCount();
            // Clear and delete finish synchronously, so recognition is resumed right away.
            // Additions resume it only from the repair callback.
            resumeOcr();
        } else if (type == LightBindAdapter.TYPE_THREE) {
            for (int i = 0 ; i < NullSafeOps.safeListSize(deviceSnList); i++) {
                adapter.removeDevice(NullSafeOps.safeListGet(deviceSnList, i));
            }
            refreshCount();
            resumeOcr();
        }
    }

    /**
     * Redraws the whole list, then derives the empty view, button state and count from the
     * adapter's item count. With zero items, clear and confirm are disabled, so an empty list
     * cannot be confirmed.
     */
    private void refreshCount() {
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            clearButton.setEnabled(false);
            confirmButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            clearButton.setEnabled(true);
            confirmButton.setEnabled(true);
        }
        NullSafeOps.safeSetText(countView, "" + adapter.getItemCount());
    }


    /**
     * Returns the entries of incomingSnList that are not already in existingSnList, comparing
     * without regard to case. Duplicates inside incomingSnList are also dropped, and only the first
     * spelling of each code is kept. Null entries in either list are skipped. For example,
     * existingSnList [P000001] and incomingSnList [p000001, P000002, P000002] give [P000002].
     */
    private List<String> mergeWithoutRepeat(List<String> existingSnList, List<String> incomingSnList) {
        HashSet<String> deviceSnSetSource = new HashSet<>();
        Iterator iterator = NullSafeOps.safeListIterator(existingSnList);
        while (iterator.hasNext()) {
            final String sn = (String) iterator.next();
            if (sn != null) {
                deviceSnSetSource.add(sn.toUpperCase());
            }
        }

        List<String> newList = new ArrayList<String>();
        for (int i = 0; i < NullSafeOps.safeListSize(incomingSnList); i++) {
            String currentSn = NullSafeOps.safeListGet(incomingSnList, i);
            if (currentSn != null && !deviceSnSetSource.contains(currentSn.toUpperCase())) {
                newList.add(currentSn);
                // Adding each accepted code to the same upper-case set is what makes later repeats
                // inside incomingSnList get skipped.
                deviceSnSetSource.add(currentSn.toUpperCase());
            }
        }
        return newList;
    }

    /**
     * The message object is placed under "data" in the payload. If putting it fails with a
     * JSONException, the error is logged and no message is sent.
     */
    public static void postDeviceInputMessage(LightDeviceInputMessage message) {
        JsonMessage jsonMessage = new JsonMessage("h5_post_notification");
        try {
            jsonMessage.data.put("data", message);
            MessageCenter2.getInstance().sendMessage(jsonMessage);
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
