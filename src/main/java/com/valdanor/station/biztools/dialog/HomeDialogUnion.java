/*
 * Fetches the popup configuration for a page from the server and shows at most one popup from the
 * reply. The popup is chosen by the entity's popupType: a picture dialog, an upgrade prompt, a
 * lego dialog, a success-in dialog or a home content dialog. A host must call setData first so the
 * activity, fragment manager and page context are in place. requestDialogConfig then waits 100 ms
 * on a pool thread, posts the page and printer details, and hands the first popup of a successful
 * reply to show. The dialogShowFlag map and direct checks on the held dialogs make a new reply be
 * dropped while an earlier popup is still up.
 */
package com.valdanor.station.biztools.dialog;

import android.bluetooth.BluetoothDevice;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.router.ModuleService;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.base.DialogConfigLoader;
import com.valdanor.station.biztools.dialog.report.HomeUnionDialogReport;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.UpgradeEventHandler;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.home.dialog.SuccessInDialog;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.util.StationBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 驿站统一弹窗
 */
public class HomeDialogUnion implements ModuleService, DialogConfigLoader {

    private static final String TAG = "HomeDialogUnion";
    /**
     * Static, so the page sn of the latest logged-in request is visible to every instance and to
     * other classes; it is written in requestDialogConfigGray before the request is sent.
     */
    public static String curPageSn = null;
    private Map<String, String> pageContext;
    private Fragment mFragment;
    private FragmentActivity rootActivity;
    private FragmentManager rootFragmentManager;
    private String pageSn;
    /**
     * When true, the picture dialog is only shown if mFragment is set and not hidden.
     */
    private boolean isFromFragment; // 是否来自于fragment
    /**
     * Records, per dialog class simple name, whether a DialogViewHome or HomePicDialog is up. It
     * is set true when shown, set back to false from the dismiss listener, and read before a new
     * reply is shown; a missing key counts as not showing.
     */
    private Map<String, Boolean> dialogShowFlag = new HashMap<>();

    /**
     * Created on the first lego popup and reused for later ones, so its showing state can be
     * checked before the next reply is shown.
     */
    private StationLegoDialog mStationLegoDialog;

    /**
     * One instance for this object's lifetime; it is reconfigured on each success-in popup, and
     * its dialog state is checked in the response handler.
     */
    private SuccessInDialog mSuccessInDialog = new SuccessInDialog();

    /**
     * Showing only when the fragment has created its Dialog and that Dialog reports showing; a
     * fragment whose Dialog is not yet created counts as not showing.
     */
    private boolean isDialogFragmentShowing(DialogFragment dialog) {
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private boolean isDialogLegoShowing(StationLegoDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /**
     * 展示统一弹窗
     *
     * @param popupList 弹窗信息列表
     */
    private void show(List<DialogContentEntity> popupList) {
        //没有数据，不显示弹窗要返回
        if (NullSafeOps.safeListSize(popupList) == 0) {
            return;
        }
        //逻辑暂定为只取第一个弹窗显示
        DialogContentEntity dialogContentEntity = NullSafeOps.safeListGet(popupList, 0);
        // A null first entry ends here without looking at later entries.
        if (dialogContentEntity == null) {
            return;
        }

        String popupKey = dialogContentEntity.popupKey;
        PLog.i(TAG, "dialogContentEntity.customContent: " + dialogContentEntity);
        // Dispatch on popupType: 50 goes to the success-in dialog, 1 to the preloaded picture
        // dialog, 3 to the upgrade prompt, 80 to the lego dialog and 0 to DialogViewHome. Any
        // other type shows nothing.
        if (dialogContentEntity.popupType == 50) {
            showSuccessInDialog(dialogContentEntity);
        } else if (dialogContentEntity.popupType == 1) {
            showHomePicDialog(dialogContentEntity);
        } else if (dialogContentEntity.popupType == 3) {
            /*展示版本更新弹窗,是否为软更新由 popupKey 决定
             **/
            UpgradeEventHandler.upgradeTag = popupKey;
            // Any key other than the soft-upgrade key sets isDownloading to true, so only that
            // exact key leaves it false; both static fields are written before the upgrade manager
            // is called.
            UpgradeEventHandler.isDownloading = !TextUtils.equals(popupKey, "popup.meissa.upgrade.soft");
            // Automatic upgrade handling is disabled first, then the prompt is opened explicitly
            // on the root activity; the show report is sent right away because this branch has no
            // show callback.
            VolantisManager.getInstance(AppContextProvider.getContext()).disableUpgrade();
            VolantisManager.getInstance(AppContextProvider.getContext()).showUpgradeWithParams(rootActivity, null);
            HomeUnionDialogReport.showReport(dialogContentEntity, pageSn);
        } else if (dialogContentEntity.popupType == 80) {// 展示自定义弹窗
            showLegoDialog(dialogContentEntity);
        } else if (dialogContentEntity.popupType == 0) { //自定义弹窗
            // A type-0 entity without content is dropped without touching any flag.
            if (!dialogContentEntity.hasContent()) {
                return;
            }
            DialogViewHome dialogViewHome = new DialogViewHome();
            dialogViewHome.setData(dialogContentEntity, pageContext, pageSn);
            // The dismiss listener resets the flag under the same key set below, so the next reply
            // is no longer blocked by this dialog.
            dialogViewHome.setOnDismissListener(dialog -> {
                NullSafeOps.safeMapPut(dialogShowFlag, dialogViewHome.getClass().getSimpleName(), false);
            });
            dialogViewHome.show(rootFragmentManager, "home");
            // Non-cancelable is applied after show, and the flag is marked showing only once show
            // has been called.
            dialogViewHome.setCancelable(false);
            NullSafeOps.safeMapPut(dialogShowFlag, dialogViewHome.getClass().getSimpleName(), true);
        }
    }

    /**
     * 新活动弹窗
     *
     * @param dialogContentEntity 弹窗信息内容
     */
    private void showHomePicDialog(DialogContentEntity dialogContentEntity) {
        // Audio waits until the startup idle stage completes and plays only if the user is still
        // logged in then; an empty audioUrl skips it, and the dialog itself does not wait for it.
        if (dialogContentEntity != null && !TextUtils.isEmpty(dialogContentEntity.audioUrl)) {
            StartupIdleHelper.registerListener(new StartupStageListener() {
                @Override
                public void onComplete(boolean success) {
                    super.onComplete(success);
                    boolean logined = AppSession.getInstance().getUserInfo().isLogin();
                    PLog.i(TAG, "showHomePicDialog downloadAndPlayAudio: %s", logined);
                    if (logined) {
                        new AudioPlayDelegate(null, "page_show_unified_dialog", pageSn).playAudioUrl(dialogContentEntity.audioUrl);
                    }
                }
            });
        }


        HomePicDialog dialog = new HomePicDialog();
        // The three callbacks only report events: dismiss and jump send tracking events, while the
        // shown callback sends the show report, a tracking event and a server callback.
        dialog.setCallbacks(new HomePicDialog.DismissListener() {
            @Override
            public void onDismiss(Map<String, String> args) {
                EventTracker.trackEvent("6830993", pageContext, args, true);
            }
        }, new HomePicDialog.JumpListener() {
            @Override
            public void onJump(Map<String, String> args) {
                EventTracker.trackEvent("6830981", pageContext, args, true);
            }
        }, new HomePicDialog.ShowListener() {
            @Override
            public void onShown(Map<String, String> args) {
                HomeUnionDialogReport.showReport(dialogContentEntity, pageSn);
                EventTracker.trackEvent("6830969", pageContext, args, false);

                // The dialog's params (popup_key and an optional bus_popup_key) are copied into a
                // new map, so adding page_sn leaves the map passed in unchanged.
                Map<String, String> aggregatedTrackingParams = new HashMap<>(args);
                NullSafeOps.safeMapPut(aggregatedTrackingParams, "page_sn", pageSn);
                String url = "/api/orion/ac/station/popup/callback/v2";
                // Success and failure only run the parent behavior; nothing here reacts to the
                // callback reply.
                RequestUtil.postForm(url, null, aggregatedTrackingParams, new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                    }

                    @Override
                    public void onFailure(int code, String error) {
                        super.onFailure(code, error);
                    }
                });
            }
        });
        // Uses the same class simple name key that the response handler reads for HomePicDialog.
        dialog.setOnDismissListener(dialogInner -> {
            NullSafeOps.safeMapPut(dialogShowFlag, dialog.getClass().getSimpleName(), false);
        });
        PLog.i(TAG, "SimplePicDialog, preload pic");
        dialog.setEntity(dialogContentEntity);
        // The dialog is shown from the image preload's ready callback, not directly; if the load
        // fails, onException shows nothing and no flag is set.
        GlideUtils.with(rootActivity).load(dialogContentEntity.contentImageApp).listener(new GlideUtils.Listener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isMemoryCache) {
                // Prevents a second show if the ready callback fires again while this dialog is
                // already up.
                if (!isDialogFragmentShowing(dialog) && dialog != null) {
                    PLog.i(TAG, "onResourceReady, show dialog");
                    boolean isShow = false;
                    // Hosts that are not fragments always show. Fragment hosts show only while
                    // their fragment is present and not hidden, so a hidden fragment gets no
                    // popup.
                    if (!isFromFragment) {
                        PLog.i(TAG, "!isFromFragment && mFragment == null");
                        dialog.show(rootFragmentManager, "home");
                        isShow = true;
                    } else if (mFragment != null && !mFragment.isHidden()) {
                        PLog.i(TAG, "mFragment != null && !mFragment.isHidden()");
                        dialog.show(rootFragmentManager, "home");
                        isShow = true;
                    }
                    // With the AB flag on (default off), the picture flag is set true even when
                    // the dialog was not shown; otherwise only an actual show sets it.
                    if (isShow || AbTest.isTrue("ab_fix_dialog_show_abandon_32600", false)) {
                        NullSafeOps.safeMapPut(dialogShowFlag, HomePicDialog.class.getSimpleName(), true);
                    } else {
                        PLog.i(TAG, "onResourceReady, show dialog but homePicDialog not show");
                    }
                }

                return false;
            }

            @Override
            public boolean onException(Exception e, Object o, Target target, boolean b) {
                return false;
            }
        }).preload();
    }


    /**
     * 自定义弹窗
     *
     * @param dialogContentEntity 弹窗信息内容
     */
    private void showLegoDialog(DialogContentEntity dialogContentEntity) {

        if (dialogContentEntity != null && !TextUtils.isEmpty(dialogContentEntity.audioUrl)) {
            StartupIdleHelper.registerListener(new StartupStageListener() {
                @Override
                public void onComplete(boolean success) {
                    super.onComplete(success);
                    boolean logined = AppSession.getInstance().getUserInfo().isLogin();
                    PLog.i(TAG, "showLegoDialog downloadAndPlayAudio: %s", logined);
                    if (logined) {
                        new AudioPlayDelegate(null, "page_show_unified_dialog", pageSn).playAudioUrl(dialogContentEntity.audioUrl);
                    }
                }
            });
        }

        if (mStationLegoDialog == null) {
            mStationLegoDialog = new StationLegoDialog(rootActivity);
        }
        // With the AB flag on (default on), the second display flag is false only when the root
        // activity is a ScrollableView already at its bottom; any other activity passes true.
        if (AbTest.isTrue("ab_station_lego_dialog_fix_51200", true)) {
            boolean isAtBottom = rootActivity instanceof ScrollableView && ((ScrollableView) rootActivity).isAtBottom();
            mStationLegoDialog.setDisplayFlags(false, !isAtBottom);
        }

        // Data is set on every call, so the reused instance shows the latest entity.
        mStationLegoDialog.setData(dialogContentEntity, pageContext, pageSn);
        mStationLegoDialog.show();
    }

    /**
     * 录单成功后的弹窗
     *
     * @param dialogContentEntity 弹窗信息内容
     */
    private void showSuccessInDialog(DialogContentEntity dialogContentEntity) {
        // customContent goes in as the protocol data and busPopupKey as the tracking key on the
        // shared dialog instance.
        mSuccessInDialog.setProtocolData(dialogContentEntity.customContent);
        mSuccessInDialog.showWithTracking(rootFragmentManager, "home", pageContext, dialogContentEntity.busPopupKey);
    }

    /**
     * 请求弹窗配置
     *
     * @param pageSn     页面标识
     */
    @Override
    public void requestDialogConfig(String pageSn) {
        // Runs requestDialogConfigGray on the Tool pool after 100 ms rather than on the caller's
        // thread; each call schedules its own request.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "requestDialogConfig", () -> {
            requestDialogConfigGray(pageSn);
        }, 100);
    }

    /**
     * Sends the popup query with no delay. Logged-out users get no request, and both page sn
     * fields are left unchanged.
     */
    public void requestDialogConfigGray(String pageSn) {
        if (!AppSession.getInstance().getUserInfo().isLogin()) {
            PLog.i(TAG, "unLogin, return");
            return;
        }
        PLog.i(HomeDialogUnion.TAG, "requestDialogConfig, pageSn: " + pageSn);
        // Both page sn fields are set before the request, so dialogs from this reply use this page
        // sn unless a later call overwrites it first.
        HomeDialogUnion.curPageSn = pageSn;
        this.pageSn = pageSn;
        Map<String, Object> body = new HashMap<>();
        NullSafeOps.safeMapPut(body, "page_sn", pageSn);
        Map<String, Object> map = new HashMap<>();
        BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
        // Printer name and MAC are sent only when a device is known and connected; the MAC loses
        // its colons and is lowercased, e.g. 0A:1B becomes 0a1b. Otherwise empty strings are sent,
        // and new_version is added only in this not-connected branch.
        if (bluetoothDevice != null && PrinterSocketManager.getInstance().isConnected()) {
            NullSafeOps.safeMapPut(map, "printer_name", bluetoothDevice.getName());
            NullSafeOps.safeMapPut(map, "mac", bluetoothDevice.getAddress().replaceAll(":", "").toLowerCase());
        } else {
            NullSafeOps.safeMapPut(map, "printer_name", "");
            NullSafeOps.safeMapPut(map, "new_version", String.valueOf(UpgradeEventHandler.isChecking));
            PLog.i(HomeDialogUnion.TAG, "UpgradeShow new_version=%s", UpgradeEventHandler.isChecking);
            NullSafeOps.safeMapPut(map, "mac", "");
        }
        // push_enable is read through rootActivity, so setData must have run before this.
        NullSafeOps.safeMapPut(map, "push_enable", StationBaseUtils.areNotificationsEnabled(rootActivity));
        NullSafeOps.safeMapPut(map, "manufacturer", StationBaseUtils.getRomName());

        NullSafeOps.safeMapPut(body, "biz_params", map);

        String url = "/api/orion/ac/station/popup/query";
        // The JSON body holds page_sn plus biz_params, which is the printer and device map built
        // above.
        RequestUtil.postJsonMap(url, "", body, new JsonCallback<DialogListResponse>() {
            @Override
            public void onSuccess(int code, DialogListResponse response) {
                super.onSuccess(code, response);
                if (response == null) {
                    PLog.i(TAG, "response = null");
                    return;
                }
                DialogListResponse.PopupResult result = response.result;
                if (result == null) {
                    PLog.i(TAG, "requestDialogConfig result = null");
                    return;
                }
                // A reply is used only when success is true and popupList is non-empty; otherwise
                // nothing happens.
                if (result.popupList != null && NullSafeOps.safeListSize(result.popupList) > 0 && response.success) {
                    PLog.i(HomeDialogUnion.TAG, "result.popupList: " + result.popupList);
                    // Both flags read false when the key was never stored, e.g. before any
                    // DialogViewHome or HomePicDialog was shown.
                    boolean isHomeShowing = NullSafeOps.safeMapGet(dialogShowFlag, DialogViewHome.class.getSimpleName()) == null ? false
                            : UnboxGuard.safeUnbox((Boolean) NullSafeOps.safeMapGet(dialogShowFlag, DialogViewHome.class.getSimpleName()));
                    boolean isPicShowing = NullSafeOps.safeMapGet(dialogShowFlag, HomePicDialog.class.getSimpleName()) != null
                            ? UnboxGuard.safeUnbox((Boolean) NullSafeOps.safeMapGet(dialogShowFlag, HomePicDialog.class.getSimpleName())) : false;
                    // If any of the four dialogs is up, the whole reply is dropped rather than
                    // queued, so only a later request can bring those popups again.
                    if (isHomeShowing
                            || isPicShowing
                            || isDialogFragmentShowing(mSuccessInDialog)
                            || isDialogLegoShowing(mStationLegoDialog)) {
                        PLog.i(TAG, "a dialog is showing, discard this response");
                        return;
                    }
                    PLog.i(TAG, "show dialog");
                    show(result.popupList);
                }
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
                PLog.i(HomeDialogUnion.TAG, "requestDialogConfig onFailure");
            }
        });
    }

    @Override
    public void setData(Fragment mFragment, FragmentActivity rootActivity, FragmentManager rootFragmentManager, Map<String, String> pageMap, boolean isFromFragment) {
        this.mFragment = mFragment;
        this.rootActivity = rootActivity;
        this.rootFragmentManager = rootFragmentManager;
        this.pageContext = pageMap;
        this.isFromFragment = isFromFragment;
    }
}
