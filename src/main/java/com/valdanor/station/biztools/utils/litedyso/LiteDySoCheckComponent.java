/*
 * Checks that one native library variant is available for an activity, lets the user retry when it
 * is not, and reports how it went. startCheck shows a loading mask, arms a 5-second timeout and
 * asks DySoLoadUtil to check and fetch the library. A ready result hides the mask and passes the
 * name to the SoFetchListener. A failure or the timeout hides the mask and opens a single retry
 * dialog worded by SoCheckConfig. finishCheck cancels the timeout and reports timing, dialog use
 * and library state, so values from setSoVersion and setDialogShown reach the report only if set
 * before it.
 */
package com.valdanor.station.biztools.utils.litedyso;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.dynamicso.DySoLoadUtil;
import com.valdanor.station.dynamicso.DySoReportUtil;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LiteDySoCheckComponent implements SoCheckCallback {
    private static final String TAG = "LiteDySoCheckComponent";
    private BaseStationActivity activity;
    private StandardNormalDialog soDialog;
    /**
     * Set whenever a dialog is built, even if the page is gone and the dialog is not shown. The
     * next ready result clears it, shows the ready toast and dismisses the dialog.
     */
    private boolean soDialogRequested = false;
    private LiteDySoInfo soInfo;
    private SoVariant soVariant;
    private SoFetchListener fetchListener;
    /**
     * Stays no_callback until a matching fetch callback arrives, then holds ready or fail from the
     * latest one; it becomes statusWhenExit in the report.
     */
    private String loadResult = "no_callback";
    private SoCheckConfig config;
    private long startTime = 0L;
    /**
     * Keeps the first ready time only. The reported cost is readyTime - startTime, e.g. 1800 -
     * 1000 = 800, and -1 when the latest result is not ready.
     */
    private long readyTime = 0L;
    private boolean soDialogShown = false;
    /**
     * Becomes retry or cancel from the dialog buttons, and close from a dismiss that followed
     * neither.
     */
    private String dialogOperation = "do_nothing";
    /**
     * Posted for 5000 ms by startCheck and removed by any fetch callback; the retry path never
     * posts it again.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            PLog.i(TAG, "loading runnable timeout, do hideLoading");
            activity.hideMask();
            showSoDialog("超时");
        }
    };

    /**
     * Limits onSoFetched to one call per component, even when both the first fetch and a retry
     * report ready.
     */
    private boolean fetchCallbackInvoked = false;

    public LiteDySoCheckComponent(
            BaseStationActivity activity,
            LiteDySoInfo soInfo,
            SoVariant soVariant,
            SoFetchListener fetchListener,
            SoCheckConfig config
    ) {
        this.activity = activity;
        this.soInfo = soInfo;
        this.soVariant = soVariant;
        this.fetchListener = fetchListener;
        this.config = config;
    }

    private void showSoDialog(String statusReason) {
        // soDialog is never reset, so at most one dialog is built; a later timeout or failure only
        // logs.
        if (soDialog != null) {
            PLog.i(TAG, "has showSoDialog");
            return;
        }
        PLog.i(TAG, "tryShowSoDialog");
        soDialogRequested = true;
        soDialog = new StandardNormalDialog();
        // The status reason is appended to config.message with no separator.
        soDialog.setContent(config.title, config.message + statusReason, config.confirmText, config.cancelText);
        soDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            // Starts at 0, so the first tap always passes the 2-second check.
            private long lastConfirmTime;

            @Override
            public boolean onCancel() {
                ToastUtil.showWithContext(activity, config.cancelToast);
                dialogOperation = "cancel";
                if (config.finishOnFail) {
                    activity.finish();
                }
                return true;
            }

            @Override
            public void onClose() {
                ToastUtil.showWithContext(activity, config.cancelToast);
                if (config.finishOnFail) {
                    activity.finish();
                }
            }

            @Override
            public boolean onConfirm() {
                dialogOperation = "retry";
                long curTime = System.currentTimeMillis();
                // Taps less than 2000 ms apart are dropped, but dialogOperation is already retry:
                // taps at 10000 and 11500 start one fetch.
                if (curTime - lastConfirmTime < 2000) {
                    return false;
                }
                lastConfirmTime = curTime;
                ToastUtil.showWithContext(activity, config.retryToast);
                // Retries run without the mask or the timeout. A failed retry leaves the dialog
                // open, and a ready one dismisses it through handleSoReady.
                checkAndLoadSo(new DynamicSOTask.SoReadyListener() {
                    @Override
                    public void onReady(String soVariant) {
                        ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                        handleSoReady(soVariant);
                    }

                    @Override
                    public void onFail(String soVariant, String msg) {
                        ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                    }
                });
                return false;
            }
        });
        soDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!TextUtils.equals(dialogOperation, "retry") && !TextUtils.equals(dialogOperation, "cancel")) {
                    dialogOperation = "close";
                }
            }
        });
        // The page check comes after soDialog is assigned, so when the page is gone this returns
        // with the dialog built but unshown and soDialogShown false.
        if (activity.isDestroyed() || activity.isFinishing()) {
            PLog.w(TAG, "page gone, do not show so check dialog");
            return;
        }

        soDialogShown = true;
        soDialog.show(activity.getSupportFragmentManager(), soVariant.getValue());
    }

    private void checkAndLoadSo(final DynamicSOTask.SoReadyListener listener) {
        List<String> soList = Arrays.asList(soVariant.getValue());
        // Callbacks for any other library name are ignored. Matching ones go through
        // ConsumerUtil.acceptOnUiThread, which receives the listener and updates loadResult before
        // forwarding.
        DySoLoadUtil.checkAndFetchSo(soList, new DynamicSOTask.SoReadyListener() {
            @Override
            public void onReady(final String soName) {
                if (!TextUtils.equals(soName, soVariant.getValue()))
                    return;
                PLog.i(TAG, "warning, load so onReady");
                ConsumerUtil.acceptOnUiThread(listener, new ResultCallback<DynamicSOTask.SoReadyListener>() {
                    @Override
                    public void accept(DynamicSOTask.SoReadyListener listener) {
                        loadResult = "ready";
                        if (readyTime == 0L) {
                            readyTime = TimeStamp.getRealLocalTimeV2();
                        }
                        listener.onReady(soName);
                    }
                });
            }

            @Override
            public void onFail(final String soName, final String msg) {
                if (!TextUtils.equals(soName, soVariant.getValue())) {
                    return;
                }
                PLog.e(TAG, "warning, load so onFailed: " + msg);
                ConsumerUtil.acceptOnUiThread(listener, new ResultCallback<DynamicSOTask.SoReadyListener>() {
                    @Override
                    public void accept(DynamicSOTask.SoReadyListener listener) {
                        loadResult = "fail";
                        listener.onFail(soName, msg);
                    }
                });
            }
        });
    }

    private void handleSoReady(final String soName) {
        PLog.i(TAG, "handleSoOnReady: %s", soName);
        if (soDialogRequested) {
            soDialogRequested = false;
            ToastUtil.showWithContext(activity, this.config.readyToast);
            dismissLoadingDialog("onready");
        }
        // The toast and dismiss above run on each ready after a dialog request, but the listener
        // is notified only once.
        if (this.fetchCallbackInvoked) {
            return;
        }
        this.fetchCallbackInvoked = true;
        if (this.fetchListener != null) {
            PLog.i(TAG, "onLiteDySoFetched");
            this.fetchListener.onSoFetched(soName);
        }

    }

    private void dismissLoadingDialog(String from) {
        // With no dialog, or on a gone page, there is nothing to dismiss, and this only logs the
        // caller's tag.
        if (soDialog == null || activity.isFinishing() || activity.isDestroyed()) {
            PLog.w(TAG, "tryDismissLoadSoDialog found error: " + from);
            return;
        }
        try {
            // Any exception from dismissing is logged and not rethrown.
            soDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        PLog.w(TAG, "tryDismissLoadSoDialog success: " + from);
    }

    /**
     * Snapshots the library state at exit into soInfo, then reports it with the component's timing
     * and dialog fields.
     */
    private void reportSoApply() {
        long applyCost = -1L;
        if (TextUtils.equals(loadResult, "ready")) {
            applyCost = readyTime - startTime;
        }
        soInfo.existWhenPageExit = PddSoLoader.isSoReady(activity, soVariant.getValue());
        soInfo.soPath = PddSoLoader.getDynamicSoPath(soVariant.getValue());
        soInfo.statusWhenExit = loadResult;
        reportSoEvent(applyCost,soDialogShown,dialogOperation,soInfo);
    }


    /**
     * Sends one lite_dyso_apply event: ten string fields, an empty value map and apply_so_cost as
     * the only long; booleans are sent as true or false text.
     */
    public static void reportSoEvent(long applyCost,boolean soDialogShown,String dialogOperation,LiteDySoInfo soInfo){
        HashMap<String, String> strs = new HashMap<>();
        NullSafeOps.safeHashMapPut(strs, "event", "lite_dyso_apply");
        NullSafeOps.safeHashMapPut(strs, "so_name", soInfo.soName);
        NullSafeOps.safeHashMapPut(strs, "so_path", soInfo.soPath);
        NullSafeOps.safeHashMapPut(strs, "dyso_exist_when_page_enter", String.valueOf(soInfo.existWhenPageEnter));
        NullSafeOps.safeHashMapPut(strs, "dyso_exist_when_page_exit", String.valueOf(soInfo.existWhenPageExit));
        NullSafeOps.safeHashMapPut(strs, "dialog_show", String.valueOf(soDialogShown));
        NullSafeOps.safeHashMapPut(strs, "dialog_op", dialogOperation);
        NullSafeOps.safeHashMapPut(strs, "so_status_when_exit", soInfo.statusWhenExit);
        NullSafeOps.safeHashMapPut(strs, "biz_func_normal", String.valueOf(soInfo.bizFuncNormal));
        NullSafeOps.safeHashMapPut(strs, "biz_scene", soInfo.bizScene);
        HashMap<String, String> vals = new HashMap<>();
        HashMap<String, Long> longs = new HashMap<>();
        NullSafeOps.safeHashMapPut(longs, "apply_so_cost", applyCost);
        DySoReportUtil.reportCommon(strs, vals, longs);
    }



    @Override
    public void setSoVersion(String soVersion) {
        soInfo.bizScene = soVersion;
        // Records whether the library was ready when this was called, which the report sends as
        // its page-enter state.
        soInfo.existWhenPageEnter = PddSoLoader.isSoReady(activity, soVariant.getValue());
    }

    @Override
    public void finishCheck() {
        ThreadPool.getInstance().removeUiTask(timeoutRunnable);
        reportSoApply();
    }

    @Override
    public void setDialogShown(boolean dialogShown) {
        soInfo.bizFuncNormal = dialogShown;
    }

    @Override
    public void startCheck() {
        soInfo.soName = soVariant.value;
        startTime = TimeStamp.getRealLocalTimeV2();
        activity.showMessageWithFlag("组件包加载中...", true, ProgressStyle.BLACK.label);
        // The timeout fires only if no matching callback removes it within 5000 ms.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", timeoutRunnable, 5000L);
        checkAndLoadSo(new DynamicSOTask.SoReadyListener() {
            @Override
            public void onReady(String soVariant) {
                ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                activity.hideMask();
                handleSoReady(soVariant);
            }

            @Override
            public void onFail(String soVariant, String msg) {
                ThreadPool.getInstance().removeUiTask(timeoutRunnable);
                activity.hideMask();
                showSoDialog("失败");
            }
        });
    }
}
