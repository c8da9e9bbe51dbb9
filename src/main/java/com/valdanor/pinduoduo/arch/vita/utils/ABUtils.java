package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

/**
 * Feature switches read from the config center. Each switch gives a fallback for when the provider
 * is not yet available.
 */
public class ABUtils {

    /** 组件使用情况上报开关 */
    public static boolean isOpenCreateCompIndex() {
        ConfigProvider configProvider = VitaContext.getConfigCenter();
        // This switch is logged and turned off without a provider, even though its configured
        // default is true.
        if (configProvider == null) {
            Logger.w("Vita.ABUtils", "isOpenCreateCompIndex configCenter is null");
            return false;
        }
        return configProvider.getBoolean("ab_open_comp_usage_report_new_5540", true);
    }

    /**
     * 组件访问统计开关
     * @return  true 打开; false 关闭
     */
    public static boolean isCompVisitStatisticsOpen() {
        return isSwitchOn("ab_comp_visit_statistics_5550", true);
    }

    /**
     * 组件自动清理开关
     * @return true 打开; false 关闭
     */
    public static boolean isCompAutoClean() {
        return isSwitchOn("comp_auto_clean_5630", true);
    }

    /**
     * 组件按服务端配置清理开关
     * @return true 打开; false 关闭
     */
    public static boolean isVitaCleanByServer() {
        return isSwitchOn("ab_vita_clean_by_server_5560", true);
    }

    /**
     * 组件手动QPS统计上报开关
     * @return true 打开; false 关闭
     */
    public static boolean isVitaManualQps() {
        return isSwitchOn("ab_vita_manual_qps_5570", true);
    }

    /**
     * 组件每日使用统计上报开关
     * @return true 打开; false 关闭
     */
    public static boolean isCompDailyUsageReport() {
        return isSwitchOn("ab_comp_daily_usage_report_5630", true);
    }

    /**
     * 组件so优化开关
     * @return true 允许
     */

    public static boolean isCompSoOptimize() {
        return getSwitch("ab_comp_so_optimize_5590", true, false);
    }

    /**
     * 组件删除通知开关
     * @return true 允许
     */

    public static boolean isCompDeleteNotify() {
        return getSwitch("ab_comp_delete_notify_5590", true, false);
    }

    /**
     * 组件下载链接检查开关
     * @return true 允许
     */

    public static boolean isCompDownloadUrlCheck() {
        return isSwitchOn("ab_comp_download_url_check_5590", true);
    }

    /**
     * 组件zip diff支持开关
     * @return true 允许
     */

    public static boolean isSupportZipDiff() {
        return isSwitchOn("support_zip_diff_switch", false);
    }

    /**
     * 组件手动更新开关
     * @return true 允许
     */

    public static boolean isCompManualUpdate() {
        return isSwitchOn("ab_comp_manual_update_5700", true);
    }

    /**
     * 组件转化率上报开关
     * @return true 允许
     */

    public static boolean isCompConversionRateReport() {
        return isSwitchOn("ab_vita_comp_conversion_rate_report_5740", true);
    }

    /**
     * 组件首次命中更新开关
     * @return true 允许
     */

    public static boolean isCompFirstHitUpdate() {
        return isSwitchOn("ab_comp_first_hit_update_5800", true);
    }

    /**
     * 组件自动更新开关
     * @return true 允许
     */

    public static boolean isCompAutoUpdateSwitch() {
        return isSwitchOn("ab_vita_comp_auto_update_swtich_5880", false);
    }

    /**
     * 是否开启v3 bulk upload
     */
    public static boolean isBulkUploadV3() {
        return AbTest.isTrue("ab_vita_enable_bulk_upload_v3_6940", false);
    }

    /**
     * Uses the same value both when the key is absent and when there is no provider.
     */
    private static boolean isSwitchOn(String key, boolean defaultVal) {
        return getSwitch(key, defaultVal, defaultVal);
    }

    /**
     * defaultTest is used when the provider has no value for the key. defaultSafe is used when
     * there is no provider, for example isCompSoOptimize gives true and false respectively.
     */
    private static boolean getSwitch(String key, boolean defaultTest, boolean defaultSafe) {
        ConfigProvider configProvider = VitaContext.getConfigCenter();
        if (configProvider == null) {
            return defaultSafe;
        }
        return configProvider.getBoolean(key, defaultTest);
    }

}
