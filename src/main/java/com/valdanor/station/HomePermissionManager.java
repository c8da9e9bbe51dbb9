/*
 * Chains location start-up, the camera permission request and a one-time storage-settings prompt
 * for the home page of the given activity. checkPermissions starts location with a consumer; when
 * that consumer is called, camera permission is checked or requested, and the outcome goes through
 * PermissionUtils.dispatchPermissionResult to a shared callback. A failure on a PDA device leads
 * to showStoragePermissionDialog, which shows at most one dialog per manager instance.
 */
package com.valdanor.station;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PermissionUtils;

/**
 * 权限管理器
 * 负责处理首页的各种权限检查和请求，包括相机、存储、位置等权限
 */
public class HomePermissionManager {
    /**
     * The activity serves as the location context and the dialog context, and through a cast it is
     * also the FragmentActivity whose fragment manager hosts the dialog.
     */
    private Activity activity;
    
    // 权限检查标志
    private boolean dialogShown = false; // 对话框显示标志
    
    public HomePermissionManager(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * 检查并请求权限
     */
    public void checkPermissions() {
        requestLocationAndPermissions();
    }
    
    /**
     * 启动位置服务
     */
    public void locate() {
        // Passes a null consumer, so no permission handling follows this location start.
        Router.build("ms_compact_location").getModuleService(ICompactLocate.class).startLocation(activity, null);
    }
    
    /**
     * 请求位置和相机权限
     */
    private void requestLocationAndPermissions() {
        Router.build("ms_compact_location").getModuleService(ICompactLocate.class).startLocation(activity, new ValueConsumer() {
            @Override
            public void accept(Object locationSuccess) {
                // The consumer's value is cast to Boolean, so the location service must deliver a
                // Boolean or null. handleLocationResult ignores the value, so the permission step
                // runs after both successful and failed location.
                handleLocationResult((Boolean) locationSuccess);
            }

            /**
             * 处理位置回调结果
             */
            public void handleLocationResult(Boolean locationSuccess) {
                final PermissionManager.CallBack callback = new PermissionManager.CallBack() {
                    @Override
                    public void onFailedCallBack() {
                        PLog.i("HomePermissionManager", "request permission fail");
                        if (AppInfo.isPda()) {
                            showStoragePermissionDialog(activity);
                        }
                    }

                    @Override
                    public void onSuccessCallBack() {
                        PLog.i("HomePermissionManager", "request permission success");
                    }
                };

                // When the camera permission is already granted, success is dispatched straight
                // away without a request. Otherwise both outcomes of the request pass through
                // dispatchPermissionResult to the same callback.
                if (!PermissionUtils.hasCameraPermission()) {
                    PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onFailedCallBack() {
                            PermissionUtils.dispatchPermissionResult(false, callback);
                        }

                        @Override
                        public void onSuccessCallBack() {
                            PermissionUtils.dispatchPermissionResult(true, callback);
                        }
                    },true, Manifest.permission.CAMERA);
                } else {
                    PermissionUtils.dispatchPermissionResult(true, callback);
                }
            }
        });
    }
    
    /**
     * 显示存储权限对话框
     * @param context 上下文环境
     */
    private void showStoragePermissionDialog(final Context context) {
        // The dialog is skipped when station permissions are already held. dialogShown is set
        // before the 500 ms delay and is never reset, so repeated failures on one instance queue
        // only one dialog.
        if (!PermissionUtils.hasStationPermissions(true) && !dialogShown) {
            dialogShown = true;
            ThreadPool.getInstance().uiTaskDelay(
                    ThreadBiz.Tool,
                    "HomePermissionManager#showStoragePermissionDialog",
                    new Runnable() {
                        @Override
                        public void run() {
                            PLog.i("HomePermissionManager", "showStoragePermissionDialog");
                            StandardNormalDialog dialog = new StandardNormalDialog();
                            dialog.setContent("存储访问权限未开启，请在系统设置中开启", "若未开启该权限，您的补贴可能会受到影响，同时无法查看操作的底单信息", "设置", "取消");
                            dialog.setListener(() -> onConfirmClick(context));
                            // The context must be a FragmentActivity, or this cast throws inside
                            // the delayed task.
                            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "StoragePermissionDialog");
                        }

                        private boolean onConfirmClick(Context context) {
                            PermissionManager.goPermissionSettings(context, -1);
                            PLog.i("HomePermissionManager", "showStoragePermissionDialog click confirm");
                            return true;
                        }
                    },
                    500
            );
        }
    }
}
