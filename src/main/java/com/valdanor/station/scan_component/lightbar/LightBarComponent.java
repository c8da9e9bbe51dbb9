/*
 * Tracks the light bar code an operator scans before scanning waybills on a station scanning
 * screen, and keeps the camera title, hint views, switches and a big parcel toggle in step with
 * that state. Scan results enter through handleScanResult, which throttles and filters them and
 * then either posts a light bar query to the server or parks the code as pending. A successful
 * reply stores the code and its content and redraws the views. needLightBarScan gates waybill
 * scans and prompts with a toast and audio while no code is held. The two constructors serve a
 * normal page and a special page, which differ in the views they hold and in how refreshScanState
 * redraws them; the context must be an Activity, and a FragmentActivity wherever dialogs or server
 * toasts are shown.
 */
package com.valdanor.station.scan_component.lightbar;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.entity.LightBarScanEntity;
import com.valdanor.station.scan_component.light.widget.LightMenuPopup;
import com.valdanor.station.scan_component.util.ScanUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 灯条组件，封装灯条开关，灯条扫描，灯条回显等功能
 */
public class LightBarComponent {
    private static final String TAG = "LightBarComponent";

    // UI组件
    private ViewGroup waybillContainer;
    private ImageView bigContinueView;
    private LinearLayout bigContinueLayout;
    private TextView lightBarHintView;
    private TextView secondHintView;
    private TextView scanTipView;
    private CameraPreView cameraPreView;
    private TextView hintView;
    private LinearLayout hintLayout;
    private View touchView;
    /**
     * When true, the light bar counts as disabled: getScanMode returns 1, queries are skipped, and
     * the container and big parcel row are hidden.
     */
    private boolean villageScene;

    // 灯条状态
    private String pendingLightBarCode = "";
    /**
     * Code of the currently held light bar; empty means none, which hasLightBarCode,
     * onTouchLightBar and the title logic all test. A successful query or bindLightBar sets it,
     * and clearData empties it.
     */
    private String lightBarCode = "";
    private String lightBarContent = "";
    /**
     * Set by bindLightBar and never cleared here; once true, onTouchLightBar stops blocking
     * touches even when lightBarCode is empty.
     */
    private boolean lightBarBound = false;

    // 扫码状态
    private boolean pendingNextScan = false;
    /**
     * Last flags passed to updateScanState on a normal page, kept so refreshScanState can redraw
     * with the same values; both start false.
     */
    private boolean nextBarcodeFlag = false;

    // 耗时记录
    private Map<String, Long> lightCheckTimes = new ConcurrentHashMap<>();
    /**
     * Timing marks for one scan-and-query cycle: lightScanTimes holds scan start and end until the
     * query completes, then recordLightCompleteTime copies them, with the query start and end,
     * into lightCheckTimes, which keeps only the first finished cycle until clearData empties it.
     */
    private Map<String, Long> lightScanTimes = new ConcurrentHashMap<>();

    // 弹窗
    private LightMenuPopup lightBarPopup = null;

    // 上下文
    private Context activityContext;
    private boolean isSpecialPage = false;

    // 控制
    private long lastPromptTime;
    /**
     * Times of the last prompt shown by needLightBarScan and of the last accepted scan in
     * handleScanResult; zero means none yet, which skips the interval checks.
     */
    private long lastQueryTime;
    /**
     * Copied from ScanUtil.isLightZoneOn in updateViewVisibility; getScanMode reports big parcel
     * mode only while it is true.
     */
    private boolean lightBarSwitchVisible = false;
    /**
     * Read once from ScanUtil.isBigKeepGray in initContainer; it controls whether the container is
     * shown and whether a click on the big parcel toggle may open the lock dialog.
     */
    private boolean bigContinueSupported = false;

    /**
     * 构造函数 - 普通页面
     */
    public LightBarComponent(Context context, ViewGroup waybillContainer,
                            ImageView bigContinueView, LinearLayout bigContinueLayout,
                            TextView lightBarHintView, TextView secondHintView,
                            TextView scanTipView, CameraPreView cameraPreView,
                            View touchView, boolean villageScene) {
        // The waybillContainer argument is not stored directly; initContainer searches it for the
        // container by id.
        this.villageScene = villageScene;
        this.activityContext = context;
        this.lightBarHintView = lightBarHintView;
        this.secondHintView = secondHintView;
        this.scanTipView = scanTipView;
        this.cameraPreView = cameraPreView;
        this.touchView = touchView;

        // 触摸事件拦截
        if (touchView != null) {
            // Returning true from the listener consumes the touch, so the view under it gets no
            // events while the light bar code is missing.
            touchView.setOnTouchListener((v, event) -> onTouchLightBar(context, v, event));
        }

        // 灯条扫码功能
        if (scanTipView != null) {
            // The three text views start hidden; showScanTip, bindLightBar or setHintVisible make
            // them visible later.
            scanTipView.setVisibility(View.GONE);
        }
        if (lightBarHintView != null) {
            lightBarHintView.setVisibility(View.GONE);
        }
        if (secondHintView != null) {
            secondHintView.setVisibility(View.GONE);
        }

        // With the light bar enabled, a non-PDA camera asks for the light bar with rescanning off,
        // while a PDA shows the text tip instead; a non-PDA device with no camera view gets
        // nothing.
        if (isLightBarEnabled()) {
            if (cameraPreView != null && !AppInfo.isPda()) {
                cameraPreView.setTitle("请扫描灯条码");
                cameraPreView.setEnableRescan(false);
            } else if (AppInfo.isPda()) {
                showScanTip(lightBarContent, false);
            }
        } else {
            if (cameraPreView != null) {
                cameraPreView.setTitle("请扫描运单");
            }
        }

        // Assigned before initContainer because updateViewVisibility reads both big parcel views.
        this.bigContinueView = bigContinueView;
        this.bigContinueLayout = bigContinueLayout;

        if (bigContinueLayout != null) {
            bigContinueLayout.setOnClickListener(v -> onBigContinueClick(bigContinueView, context, v));
        }

        initContainer(waybillContainer);
    }

    /**
     * 构造函数 - 特殊页面
     */
    public LightBarComponent(Context context, boolean isSpecialPage,
                            ViewGroup waybillContainer, TextView lightBarHintView,
                            TextView hintView, LinearLayout hintLayout,
                            CameraPreView cameraPreView) {
        // The container is kept as given and initContainer receives null, so no lookup by id
        // happens; touch, big parcel, second hint and scan tip views stay null, and the null
        // checks elsewhere cover that.
        this.activityContext = context;
        this.isSpecialPage = isSpecialPage;
        this.lightBarHintView = lightBarHintView;
        this.hintView = hintView;
        this.hintLayout = hintLayout;
        this.cameraPreView = cameraPreView;
        this.waybillContainer = waybillContainer;

        // Clears the camera hint before the first redraw.
        if (cameraPreView != null) {
            cameraPreView.setHintText(false, null);
        }

        initContainer(null);

        // refreshScanState routes to refreshHintView here because isSpecialPage is already set.
        if (isLightBarEnabled()) {
            refreshScanState();
        } else {
            if (lightBarHintView != null) {
                this.lightBarHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化容器
     */
    private void initContainer(ViewGroup rootView) {
        // Must run before updateViewVisibility, which reads this flag.
        bigContinueSupported = ScanUtil.isBigKeepGray();

        if (rootView != null) {
            waybillContainer = (ViewGroup) rootView.findViewById(R.id.cl_camera_container);
        }

        // The receive icon is looked up once and handed to the popup as its anchor on every
        // container click.
        if (waybillContainer != null) {
            View iv_receive = waybillContainer.findViewById(R.id.iv_receive);
            waybillContainer.setOnClickListener(v -> onContainerClick(iv_receive, v));
        }

        updateViewVisibility();
    }

    /**
     * 显示灯条弹窗
     */
    private void showLightBarPopup(final View view) {
        // Created lazily and reused, so later show calls and dismissLightBarPopup act on the same
        // instance.
        if (lightBarPopup == null) {
            lightBarPopup = new LightMenuPopup();
        }

        // onSelected drives the light bar switch and onDeselected the big parcel switch, each with
        // the flag negated, so selected == true reaches the branch that turns that switch on.
        lightBarPopup.show(view, (Activity) activityContext, new LightMenuPopup.OnToggleListener() {
            @Override
            public void onSelected(boolean selected) {
                onLightBarSwitch(!selected);
            }

            @Override
            public void onDeselected(boolean selected) {
                onBigContinueSwitch(!selected);
            }
        });
    }

    /**
     * 记录灯条扫描时间
     */
    private void recordLightScanTime(ScanResult2 scanResult) {
        try {
            // Only the first scan after the last query completion is timed; later scans in the
            // same cycle are ignored until recordLightCompleteTime clears the map.
            if (lightScanTimes.containsKey("light_scan_end")) return;

            // PDA results carry a timestamp list whose first entry serves as the start; camera
            // results carry a timings map keyed by start_recognition_time. Without either, only
            // the end time is stored.
            if (AppInfo.isPda()) {
                if (scanResult.timestamps != null && !scanResult.timestamps.isEmpty()) {
                    lightScanTimes.put("light_scan_start", scanResult.timestamps.get(0));
                }
            } else {
                if (scanResult.timings.containsKey("start_recognition_time")) {
                    lightScanTimes.put("light_scan_start",
                        (Long) NullSafeOps.safeMapGet(scanResult.timings, "start_recognition_time"));
                }
            }
            lightScanTimes.put("light_scan_end", System.currentTimeMillis());
        } catch (Exception e) {
            // Any exception here is only logged, so timing never interrupts the scan flow.
            PLog.e(TAG, "recordLightScanTime error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 记录灯条查询完成时间
     */
    private void recordLightCompleteTime(long startTime) {
        try {
            // Copies only once: the scan end must exist and no finished check may be stored yet.
            // Example: scan starts at 100, ends at 300, the query starts at 350 and returns at
            // 900, so lightCheckTimes holds 100, 300, 350 and 900.
            if (lightScanTimes.containsKey("light_scan_end") && !lightCheckTimes.containsKey("light_check_end")) {
                if (lightScanTimes.containsKey("light_scan_start")) {
                    lightCheckTimes.put("light_scan_start",
                        (Long) NullSafeOps.safeMapGet(lightScanTimes, "light_scan_start"));
                }
                lightCheckTimes.put("light_scan_end",
                    (Long) NullSafeOps.safeMapGet(lightScanTimes, "light_scan_end"));
                lightCheckTimes.put("light_check_start", startTime);
                lightCheckTimes.put("light_check_end", System.currentTimeMillis());
            }
            // Cleared on every call, even when nothing was copied, so the next scan starts a new
            // cycle.
            lightScanTimes.clear();
        } catch (Exception e) {
            PLog.e(TAG, "recordLightCompleteTime error: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 灯条开关切换
     */
    private void onLightBarSwitch(boolean isOpen) {
        // Passing true turns the light mode switch off, redraws, reports status 0 and explains the
        // change in a dialog; passing false turns it on and reports status 1 without a dialog.
        if (isOpen) {
            PLog.i(TAG, "iLightBarSwitcher ensure close");
            ScanUtil.setLightModeSwitch(false);
            refreshScanState();
            reportLightBarSwitch(false);

            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContentWithSplit("关闭入库绑定灯条",
                "已关闭入库绑定灯条，后续入库包裹将不再需要扫描灯条。若后续入库包裹需绑定灯条，可重新开启此设置进行恢复",
                "我知道了", null, true);
            // The dialog shows only when the context supplies a fragment manager; the switch
            // change above happens either way.
            if (activityContext instanceof FragmentActivity) {
                dialog.show(((FragmentActivity) activityContext).getSupportFragmentManager(), "iLightBarSwitcher");
            }
        } else {
            ScanUtil.setLightModeSwitch(true);
            refreshScanState();
            reportLightBarSwitch(true);
        }
    }

    /**
     * 大件开关切换
     */
    private void onBigContinueSwitch(boolean isOpen) {
        // Passing true turns the zone switch off and unlocks the toggle; passing false shows a
        // notice, turns the switch on and locks the toggle selected and disabled so a click cannot
        // clear it.
        if (isOpen) {
            ScanUtil.setLightZoneSwitch(false);
            if (bigContinueView != null) {
                bigContinueView.setSelected(false);
                bigContinueView.setEnabled(true);
            }
        } else {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContentWithSplit("连续入库大件",
                "您已开启“连续入库大件”，后续所有入库包裹将会标记为“大件”。若不需要入库大件，请关闭此设置后再扫描包裹入库",
                "我知道了", null, true);
            if (activityContext instanceof FragmentActivity) {
                dialog.show(((FragmentActivity) activityContext).getSupportFragmentManager(), "OpenBigContinueSwitcher");
            }

            ScanUtil.setLightZoneSwitch(true);
            if (bigContinueView != null) {
                bigContinueView.setSelected(true);
                bigContinueView.setEnabled(false);
            }
        }
    }

    /**
     * 上报灯条开关埋点
     */
    private void reportLightBarSwitch(boolean isOpen) {
        // Nothing is reported unless the context is a BaseStationActivity, whose page params seed
        // the click params.
        if (activityContext instanceof BaseStationActivity) {
            HashMap<String, String> tagMap = new HashMap<>();
            NullSafeOps.safeMapPut(tagMap, "status", isOpen ? "1" : "0");

            Map pageParams = ((BaseStationActivity) activityContext).getPageParams();
            // The overrides below go into this new map, leaving the map returned by getPageParams
            // unchanged.
            HashMap clickParams = new HashMap<>(pageParams);

            if (isSpecialPage) {
                NullSafeOps.safeMapPut(clickParams, "page_sn", "110563");
                // page_id is the same page number followed by a freshly generated track id.
                NullSafeOps.safeMapPut(clickParams, "page_id", "110563" + com.melvetor.android.common.stat.EventTracker.generateTrackId());
            }

            EventTracker.track("9331743", clickParams, tagMap, true);
        }
    }

    /**
     * 刷新提示视图（特殊页面）
     */
    private void refreshHintView() {
        // Three cases: with a code held, the light bar text shows and the waybill hint layout is
        // visible; with no code and the light bar on, the hint asks for the light bar but its
        // layout is hidden; with the light bar off, the waybill hint shows. Nothing changes unless
        // all three views exist.
        boolean isLightOn = isLightBarEnabled();
        boolean hasLightCode = hasLightBarCode();

        if (hintView != null && lightBarHintView != null && hintLayout != null) {
            lightBarHintView.setVisibility(hasLightCode ? View.VISIBLE : View.GONE);
            NullSafeOps.safeSetText(lightBarHintView, lightBarContent);

            if (hasLightCode) {
                NullSafeOps.safeSetText(hintView, "请先将取景框对准面单条码");
                hintLayout.setVisibility(View.VISIBLE);
            } else {
                if (isLightOn) {
                    NullSafeOps.safeSetText(hintView, "请扫描灯条码");
                    hintLayout.setVisibility(View.GONE);
                } else {
                    NullSafeOps.safeSetText(hintView, "请先将取景框对准面单条码");
                    hintLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 打开灯条扫描
     */
    private void openLightBarScanner() {
        // Same toast and sound as onTouchLightBar; AbUtils picks which audio player plays the
        // named sound.
        ToastUtil.showShort("请先扫描灯条码");
        if (AbUtils.isAudioPlayOpt()) {
            AudioManager2.getInstance().playByName(activityContext, "scan_light_bar");
        } else {
            StationAudioPlayer.getInstance().playByName(activityContext, "scan_light_bar");
        }
    }

    /**
     * 关闭灯条弹窗
     */
    private void dismissLightBarPopup() {
        if (lightBarPopup != null) {
            lightBarPopup.dismiss2();
        }
    }

    // ==================== 事件处理 ====================

    private void onContainerClick(View view, View v) {
        // The clicked view is unused; the popup anchors on the receive icon passed from
        // initContainer.
        showLightBarPopup(view);
    }

    private void onBigContinueClick(ImageView bigContinueView, Context context, View v) {
        // When big-keep mode is both supported and enabled, a click opens a dialog instead of
        // toggling; its onCancel handler turns the zone switch off and unlocks the toggle, while
        // onConfirm just closes. In every other case the click flips the selected state that
        // getScanMode reads.
        if (bigContinueSupported) {
            if (ScanUtil.isBigKeepEnabled()) {
                StandardNormalDialog dialog = new StandardNormalDialog();
                dialog.setContentWithSplit("当前为连续入库大件模式", "若想入库普通件您需关闭大件模式",
                    "知道了", "关闭大件模式", true);
                dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                    @Override
                    public boolean onCancel() {
                        PLog.i(TAG, "big continue close");
                        ScanUtil.setLightZoneSwitch(false);
                        if (bigContinueView != null) {
                            bigContinueView.setSelected(false);
                            bigContinueView.setEnabled(true);
                        }
                        return true;
                    }

                    @Override
                    public boolean onConfirm() {
                        return true;
                    }
                });

                if (context instanceof FragmentActivity) {
                    dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "BigContinueSwitcher");
                }
            } else {
                if (bigContinueView != null) {
                    bigContinueView.setSelected(!bigContinueView.isSelected());
                }
            }
        } else {
            if (bigContinueView != null) {
                bigContinueView.setSelected(!bigContinueView.isSelected());
            }
        }
    }

    private boolean onTouchLightBar(Context context, View v, MotionEvent event) {
        // Only ACTION_DOWN is checked, so moves and releases pass through; the down event is
        // consumed when no code is held, none was bound and the light bar is on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!lightBarBound && isLightBarEnabled() && TextUtils.isEmpty(lightBarCode)) {
                ToastUtil.showShort("请先扫描灯条码");
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(context, "scan_light_bar");
                } else {
                    StationAudioPlayer.getInstance().playByName(context, "scan_light_bar");
                }
                return true;
            }
        }
        return false;
    }

    // ==================== 公共方法 ====================

    /**
     * 获取扫描模式：1 普通件，2 大件
     */
    public int getScanMode() {
        // Returns 2 only when the switch row is visible and the toggle is selected; the village
        // scene gets 1 regardless.
        if (villageScene) {
            return 1;
        }

        if (lightBarSwitchVisible && bigContinueView != null && bigContinueView.isSelected()) {
            return 2;
        }

        return 1;
    }

    /**
     * 查询灯条（带扩展参数）
     */
    public void queryLightBar(String code, Map<String, Object> extParams) {
        if (villageScene) {
            PLog.i(TAG, "queryLightBar skip, legoVillageScene, lightBarCode: " + code);
            return;
        }
        // light_sn is put first, so a light_sn key in extParams would replace it.
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "light_sn", code);
        if (extParams != null) {
            params.putAll(extParams);
        }
        // OCR is paused while the request runs; each failure or reply path below resumes it,
        // except toast types 10 and 11, which wait for a button tap or the dismiss callback.
        if (cameraPreView != null) {
            cameraPreView.setOcrStopping(true);
        }

        final long startTime = System.currentTimeMillis();

        RequestUtil.postJsonMap("/api/orion/light/scan", null, params, new JsonCallback<LightBarScanEntity>() {
            // Per request: set when a toast button is tapped, so the dismiss callback does not
            // resume OCR a second time.
            private boolean isToastClick = false;

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                // The error is shown inside the activity, so the context must be an Activity.
                ToastUtil.showInActivity((Activity) activityContext, error);
                if (cameraPreView != null) {
                    cameraPreView.setOcrStopping(false);
                }
            }

            @Override
            public void onSuccess(int code, LightBarScanEntity response) {
                handleResponse(code, (LightBarScanEntity) response);
            }

            private void handleResponse(int statusCode, LightBarScanEntity entity) {
                super.onSuccess(statusCode, entity);
                if (entity != null) {
                    // Timing closes on any non-null reply, before its success flag is checked.
                    recordLightCompleteTime(startTime);

                    GlobalToastUtils.showWithCallbacks(entity, (FragmentActivity) activityContext, new ValueConsumer() {
                        @Override public void accept(Object o) { handleButton((SuccessToast.Button) o); }

                        private void handleButton(SuccessToast.Button button) {
                            isToastClick = true;
                            if (cameraPreView != null) {
                                cameraPreView.setOcrStopping(false);
                            }
                            if (button == null) return;
                            // Event types 1001 and 1011 repeat the query for the same light code
                            // with params parsed from the toast, starting a new request that
                            // pauses OCR again; type 1 opens the button's schema; any other type
                            // only resumes OCR.
                            switch (button.event_type) {
                                case 1001:
                                case 1011:
                                    if (entity.toast != null) {
                                        queryLightBar(code, entity.toast.parseExtConformParams());
                                    }
                                    break;
                                case 1:
                                    RouteNavigator.getInstance().navigateByUrl(activityContext, button.schema);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, new ValueConsumer() {
                        @Override public void accept(Object o) {
                            if (cameraPreView != null && !isToastClick) {
                                cameraPreView.setOcrStopping(false);
                            }
                        }
                    });

                    // OCR resumes at once unless the toast has type 10 or 11; for those it resumes
                    // from the button or dismiss callback.
                    if (cameraPreView != null && (entity.toast == null
                        || (!TextUtils.equals(entity.toast.type, "11") && !TextUtils.equals(entity.toast.type, "10")))) {
                        cameraPreView.setOcrStopping(false);
                    }

                    // Only a success flag with a result replaces the held code; a failed reply
                    // keeps the previous code and content.
                    if (entity.success) {
                        LightBarScanEntity.ResultDTO result = entity.result;
                        if (result != null) {
                            // Clearing the pending code marks the direct-query wait as done for
                            // needLightBarScan.
                            pendingLightBarCode = "";
                            lightBarCode = result.lightSn;
                            lightBarContent = result.content;

                            // The special page redraws its hint views; otherwise a PDA shows the
                            // content as its tip and a camera device as its hint text.
                            if (isSpecialPage) {
                                refreshScanState();
                            } else {
                                if (AppInfo.isPda()) {
                                    showScanTip(lightBarContent, true);
                                } else {
                                    showWaybillState(lightBarContent, true);
                                }
                            }
                        }
                    }
                } else {
                    if (cameraPreView != null) {
                        cameraPreView.setOcrStopping(false);
                    }
                }
            }
        });
    }

    /**
     * 处理扫码结果
     */
    public int handleScanResult(ScanResult2 scanResult, boolean directQuery) {
        // 关闭灯条弹窗
        if (lightBarPopup != null) {
            // Dismissal is posted through UiThreadHelper rather than run inline, and happens for
            // every result, even one with an empty code.
            UiThreadHelper.post(() -> dismissLightBarPopup());
        }

        String code = scanResult.codeString;
        // Return codes: 0 empty code, 1 query sent, 2 code parked as pending, 3 too soon after the
        // last accepted scan, 4 same as the held code, 5 light bar disabled.
        if (!TextUtils.isEmpty(code)) {
            PLog.i(TAG, "getResult lightBar." + code);

            if (isLightBarEnabled()) {
                // Example with the fallback 2000 ms: a scan 1500 ms after the last accepted one
                // returns 3, one 2500 ms after passes. lastQueryTime moves only after this check,
                // so rejected scans do not extend the window.
                long timeDiff = lastQueryTime > 0 ? System.currentTimeMillis() - lastQueryTime : 0L;
                if (timeDiff > 0 && timeDiff < NumberUtils2.parseInt(
                    Configuration.getInstance().getConfiguration("station_ocr.scan_light_time", "2000"), 2000)) {
                    return 3; // 扫描间隔过短
                }

                lastQueryTime = System.currentTimeMillis();

                // A repeat of the held code is rejected only outside direct-query mode, and
                // lastQueryTime has already been updated for it.
                if (TextUtils.equals(lightBarCode, code) && !directQuery) {
                    return 4; // 与当前灯条码相同
                }

                if (directQuery) {
                    // In direct-query mode the caller sends the query later; the parked code stays
                    // until a successful query or clearPendingCode empties it, and
                    // needLightBarScan reads it meanwhile.
                    pendingLightBarCode = code;
                    recordLightScanTime(scanResult);
                    return 2; // 待查询
                } else {
                    recordLightScanTime(scanResult);
                    queryLightBar(code, null);
                    return 1; // 已查询
                }
            } else {
                return 5; // 灯条未开启
            }
        }
        return 0; // 空码
    }

    /**
     * 检查是否需要灯条扫描
     */
    public boolean needLightBarScan(ScanResult2 scanResult, boolean directQuery) {
        // Returns false for a missing result, a result without a waybill code, or a disabled light
        // bar.
        OcrResult ocrResponse = scanResult != null ? scanResult.ocrResult : null;
        if (ocrResponse == null || TextUtils.isEmpty(ocrResponse.waybillCode) || !isLightBarEnabled()) {
            return false;
        }

        // A scan is needed when no code is held, or in direct-query mode when no code is pending
        // either.
        boolean needScan = TextUtils.isEmpty(lightBarCode) || (directQuery && TextUtils.isEmpty(pendingLightBarCode));
        if (needScan) {
            // The prompt is throttled with the same configured interval as handleScanResult, but
            // true is still returned when it is skipped. Example: a second need 800 ms after the
            // first prompt returns true with no toast or sound.
            long timeDiff = lastPromptTime > 0 ? System.currentTimeMillis() - lastPromptTime : 0L;
            if (timeDiff <= 0 || timeDiff >= NumberUtils2.parseInt(
                Configuration.getInstance().getConfiguration("station_ocr.scan_light_time", "2000"), 2000)) {
                ((Activity) activityContext).runOnUiThread(() -> openLightBarScanner());
                // Stamped right after posting the prompt, so the next prompt waits a full
                // interval.
                lastPromptTime = System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }

    /**
     * 检查灯条是否启用
     */
    public boolean isLightBarEnabled() {
        // The village scene overrides the stored switch.
        if(villageScene)    return false;
        return ScanUtil.isLightZoneEnabled();
    }

    /**
     * 获取灯条码
     */
    public String getLightBarCode() {
        return lightBarCode;
    }

    /**
     * 检查是否有灯条码
     */
    public boolean hasLightBarCode() {
        return !TextUtils.isEmpty(lightBarCode);
    }

    /**
     * 获取灯条内容
     */
    public String getLightBarContent() {
        return lightBarContent;
    }

    /**
     * 显示运单状态
     */
    public void showWaybillState(String content, boolean isError) {
        // Used after a successful query on camera devices to show the light bar content, return
        // the title to the waybill prompt and re-enable rescanning.
        if (cameraPreView != null) {
            cameraPreView.setHintText(isError, content);
            cameraPreView.setTitle("请扫描运单");
            cameraPreView.setEnableRescan(true);
        }
    }

    /**
     * 绑定灯条
     */
    public void bindLightBar(String lightCode, String content, TextView countTV) {
        // Stores the code and sets lightBarBound even when lightCode is empty; the views change
        // only if all three are present, and the count view shows exactly when the two hint views
        // are hidden.
        lightBarCode = lightCode;
        lightBarContent = content;
        lightBarBound = true;

        if (lightBarHintView != null && secondHintView != null && countTV != null) {
            if (hasLightBarCode()) {
                NullSafeOps.safeSetText(lightBarHintView, content);
                lightBarHintView.setVisibility(View.VISIBLE);
                secondHintView.setVisibility(View.VISIBLE);
                countTV.setVisibility(View.GONE);
            } else {
                lightBarHintView.setVisibility(View.GONE);
                secondHintView.setVisibility(View.GONE);
                countTV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示扫码提示
     */
    public void showScanTip(String content, boolean isLightBar) {
        // Hidden when light mode is off, whatever the arguments; with isLightBar the content shows
        // in white 14dp text on the light background, otherwise a prompt shows in black 16dp text
        // at 80 percent opacity with no background.
        if (scanTipView == null) return;

        if (!ScanUtil.isLightModeOn()) {
            scanTipView.setVisibility(View.GONE);
            return;
        }

        scanTipView.setVisibility(View.VISIBLE);

        if (isLightBar) {
            NullSafeOps.safeSetText(scanTipView, content);
            scanTipView.setTextColor(0xFFFFFFFF);
            scanTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            scanTipView.setBackgroundResource(R.drawable.camera_light_text);
        } else {
            if (isLightBarEnabled()) {
                NullSafeOps.safeSetText(scanTipView, "请扫描灯条码");
            } else {
                NullSafeOps.safeSetText(scanTipView, "请扫描运单号");
            }
            scanTipView.setTextColor(0xCC000000);
            scanTipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            scanTipView.setBackgroundResource(0);
        }
    }

    /**
     * 设置提示可见性
     */
    public void setHintVisible(boolean visible) {
        // visible is honoured only while a code is held; without one the hint stays hidden.
        if (!TextUtils.isEmpty(getLightBarCode())) {
            if (lightBarHintView != null) {
                lightBarHintView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } else {
            if (lightBarHintView != null) {
                lightBarHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 刷新扫码状态显示
     */
    public void refreshScanState() {
        updateScanState(pendingNextScan, nextBarcodeFlag);
    }

    /**
     * 更新扫码状态
     */
    public void updateScanState(boolean pendingNextScan, boolean nextBarcodeFlag) {
        // The special page ignores both flags and does not store them.
        if (isSpecialPage) {
            refreshHintView();
        } else {
            this.pendingNextScan = pendingNextScan;
            this.nextBarcodeFlag = nextBarcodeFlag;

            boolean isLightOn = isLightBarEnabled();
            boolean hasLightCode = hasLightBarCode();

            // With the light bar on, the title asks for the light bar while no code is held and
            // for the waybill once one is, except when both flags are true, where it asks for the
            // next light bar to finish this waybill. Example: both flags true with no code keeps
            // the light bar prompt. With the light bar off it asks for the waybill, or for the
            // next waybill when pendingNextScan is set.
            if (cameraPreView != null) {
                String title = "请扫描运单";
                if (isLightOn) {
                    title = "请扫描灯条码";
                    if (pendingNextScan) {
                        if (nextBarcodeFlag) {
                            if (hasLightCode) {
                                title = "扫描下一灯条码即可入库本单";
                            }
                        } else {
                            title = hasLightCode ? "请扫描运单" : "请扫描灯条码";
                        }
                    } else {
                        title = hasLightCode ? "请扫描运单" : "请扫描灯条码";
                    }
                    // OcrConfig scanning is on exactly when the light bar is enabled.
                    OcrConfig.setScanning(true);
                } else {
                    if (pendingNextScan) {
                        title = "扫描下一单即可入库本单";
                    }
                    OcrConfig.setScanning(false);
                }
                cameraPreView.setTitle(title);
                // Rescanning is off only while the light bar is on and no code is held.
                cameraPreView.setEnableRescan(isLightOn && !hasLightCode ? false : true);
                cameraPreView.setHintText(hasLightCode, lightBarContent);
            }

            // The PDA tip switches between the content and the prompt according to whether a code
            // is held.
            if (AppInfo.isPda()) {
                showScanTip(lightBarContent, hasLightCode);
            }
        }
    }

    /**
     * 更新视图可见性
     */
    public void updateViewVisibility() {
        // The container shows only when big parcel support is on and either the light zone or the
        // device gray flag is on; the village scene hides it.
        if (waybillContainer != null) {
            if (villageScene) {
                waybillContainer.setVisibility(View.GONE);
            } else {
                waybillContainer.setVisibility((bigContinueSupported && (ScanUtil.isLightZoneOn() || ScanUtil.isDeviceInboundLightGray()))
                    ? View.VISIBLE : View.GONE);
            }
        }
        // Stored for getScanMode, which reports big parcels only while this row is visible.
        lightBarSwitchVisible = ScanUtil.isLightZoneOn();

        if (bigContinueLayout != null) {
            if (villageScene) {
                bigContinueLayout.setVisibility(View.GONE);
            } else {
                if (lightBarSwitchVisible) {
                    bigContinueLayout.setVisibility(View.VISIBLE);
                } else {
                    bigContinueLayout.setVisibility(View.GONE);
                }

                // With big-keep mode on, the toggle is locked selected and disabled; unlocking
                // happens only in the switch or dialog handlers.
                if (bigContinueView != null && bigContinueSupported && ScanUtil.isBigKeepEnabled()) {
                    bigContinueView.setSelected(true);
                    bigContinueView.setEnabled(false);
                }
            }
        }
    }

    /**
     * 清除待处理的灯条码
     */
    public void clearPendingCode() {
        pendingLightBarCode = "";
    }

    /**
     * 清除数据
     */
    public void clearData() {
        // 清理灯条查询时间
        lightCheckTimes.clear();

        // 只有当前已绑定灯条时才需要刷新
        if (AbTest.isTrue("ab_pro_lightbar_cleardata_31800", true) && TextUtils.isEmpty(lightBarCode)) {
            // With the AbTest flag true and no code held, only the timing map is cleared and no
            // redraw happens; with the flag false the reset below always runs.
            return;
        }

        PLog.i(TAG, "clearData");
        // Clears code, content and pending code but leaves lightBarBound as it is, then redraws
        // with the stored flags.
        lightBarCode = "";
        lightBarContent = "";
        clearPendingCode();
        refreshScanState();
    }

    /**
     * 重置大件视图
     */
    public void resetBigContinueView() {
        // A locked big-keep toggle stays selected; otherwise the toggle is cleared back to normal
        // parcels.
        if (bigContinueSupported && ScanUtil.isBigKeepEnabled()) {
            return;
        }

        if (bigContinueView != null) {
            bigContinueView.setSelected(false);
        }
    }

    /**
     * 获取耗时记录
     */
    public Map<String, Long> getLightCheckTimes() {
        // Returns the live map rather than a copy, so a later clearData or completed query changes
        // what callers hold.
        return lightCheckTimes;
    }
}
