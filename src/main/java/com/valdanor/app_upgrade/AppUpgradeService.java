/*
 * Contract for the app upgrade flow. Callers configure the listener, request parameters, dialog
 * colors and installer. They then trigger checks at launch, on demand or in the background, and
 * offer each Activity a chance to show a deferred upgrade dialog.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;

import java.util.Map;

/**
 * App升级服务接口
 */
public interface AppUpgradeService {

    /**
     * 注册升级服务监听器
     */
    void setUpgradeListener(AppUpgradeListener listener);

    /**
     * 应用启动时：
     * 1）检测版本
     * 2）老版本升级报表
     */
    void onAppLaunched(boolean isColdStart);

    /**
     * In the implementation shown, this forgets the Activity and extras stored by
     * tryShowPendingUpgrade, so a later check result is kept pending instead of being shown.
     */
    void reset();

    /**
     * 尝试显示升级弹窗
     *
     * @return true：显示升级弹窗；false：未显示
     */
    boolean tryShowPendingUpgrade(Activity activity, Map<String, String> extras);

    /**
     * 手动检测更新
     */
    void checkUpgradeManual(ActivityHolder holder, Map<String, String> extras);

    /**
     * 检测更新
     */
    void checkUpgrade(boolean canUseSilence);

    /**
     * 设置请求参数
     */
    void setRequestParams(Map<String, Object> requestParams);

    /**
     * 设置弹窗颜色
     */
    void setDialogOptions(UpgradeDialogOptions dialogOptions);

    /**
     * 设置APK安装工具
     */
    void setApkInstaller(ApkInstaller apkInstaller);
}
