/*
 * Wraps the component-update id CompUpdate.ID with one static method per update step or failure.
 * Each method sends its fixed CompUpdate value through IDKeyReport.report, not the daily variant.
 */
package meco.statistic.idkey.impl;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class ComponentUpdateReport {

    /**
     * Shared by all methods; the id is fixed when the class loads, so every call lands under 90638
     * and only the value differs, e.g. lockFailed sends (90638, 2).
     */
    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.CompUpdate.ID);

    /**
     * 接收到更新通知
     */
    public static void recvUpdateNotify() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_NOTIFY_UPDATE);
    }


    /**
     * 获取锁失败
     */
    public static void lockFailed() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_LOCK_FAILED);
    }

    /**
     * 目标文件不存在或读取错误
     */
    public static void readFailed() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_IO_FAILED);
    }

    /**
     * 校验失败
     */
    public static void verifyFailed() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_VERIFY_FAILED);
    }

    /**
     * 下发版本号小于历史版本号
     */
    public static void recvVersionBelowCurrent() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_VERSION_LESS_THAN_CUR);
    }

    /**
     * 文件改名失败
     */
    public static void renameFailed() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_RENAME_FAILED);
    }

    public static void dex2oatNotComplete() {
        report.report(IDKeyReportConstants.CompUpdate.VAL_DEX2OAT_NOT_COMPLETE);
    }

}
