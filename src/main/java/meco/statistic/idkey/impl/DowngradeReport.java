/*
 * Records why Meco was downgraded, under MecoDowngrade.ID. There is one static method per reason,
 * and each sends that reason's constant as the value.
 */
package meco.statistic.idkey.impl;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class DowngradeReport {

    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.MecoDowngrade.ID);


    /**
     * 组件不存在
     */
    public static void compNotExist() {
        // Missing and invalid components (values 1 and 2) go through report. The brand, model,
        // SDK, config and core-version reasons below use reportDaily instead.
        report.report(IDKeyReportConstants.MecoDowngrade.VAL_COMP_NOT_EXIST);
    }

    /**
     * 组件无效
     */
    public static void compInvalid() {
        report.report(IDKeyReportConstants.MecoDowngrade.VAL_COMP_INVALID);
    }

    /**
     * 品牌黑名单
     */
    public static void phoneBrandBlackList() {
        // Brand blacklist sends (90637, 3) through the reporter's reportDaily path.
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_BRAND_BLACK_LIST);
    }

    /**
     * 型号黑名单
     */
    public static void phoneModelBlackList() {
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_MODEL_BLACK_LIST);
    }

    /**
     * 安卓 SDK 版本不支持
     */
    public static void androidSdkNotSupport() {
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_ANDROID_SDK_NOT_SUPPORT);
    }

    /**
     * MECO enable 配置文件不存在
     */
    public static void mecoEnableConfigNotExist() {
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_MECO_CONFIG_NOT_EXIST);
    }

    /**
     * MECO 当前版本不支持，整个版本都不支持
     */
    public static void mecoCoreVersionNotSupport() {
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_MECO_CORE_VERSION_NOT_SUPPORT);
    }

    /**
     * MECO 当前版本的核心 Kernel 在黑名单中，退化
     */
    public static void mecoCoreVersionBlackListNotSupport() {
        report.reportDaily(IDKeyReportConstants.MecoDowngrade.VAL_MECO_CORE_VERSION_BLACK_LIST_NOT_SUPPORT);
    }
}
