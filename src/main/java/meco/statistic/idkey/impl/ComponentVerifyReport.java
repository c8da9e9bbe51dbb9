/*
 * Reports component-verification failures under CompVerify.ID. Unlike the update reporter, it
 * sends each failure as a PMM event rather than a counted value. Each public method names one
 * CompVerify code and funnels it into the private reportPMM, which wraps that code in a single tag
 * map.
 */
package meco.statistic.idkey.impl;

import java.util.HashMap;
import java.util.Map;

import meco.statistic.idkey.IDKeyReport;
import meco.statistic.idkey.IDKeyReportConstants;

public class ComponentVerifyReport {

    /**
     * One IDKeyReport for id 90217, shared by every method.
     */
    private static final IDKeyReport report = new IDKeyReport(IDKeyReportConstants.CompVerify.ID);

    /**
     * 配置文件 IO 错误
     */
    public static void configIOFailed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_CONFIG_FAILED);
    }


    /**
     * api level 失败
     */
    public static void apiLevelFailed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_API_LEVEL_FAILED);
    }

    /**
     * 部分组件 size 检验失败
     */
    public static void apkSizeFailed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_APK_SIZE_FAILED);
    }

    /**
     * 部分 so 组件 md5检验失败
     */
    public static void soMd5Failed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_SO_MD5_FAILED);
    }

    /**
     * apk 组件 md5 检验失败
     */
    public static void apkMd5Failed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_APK_MD5_FAILED);
    }

    /**
     * meco 版本号太低
     */
    public static void versionBelowSupport() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_VERSION_BELOW_SUPPORT);
    }

    /**
     * 部分 apk md5检验失败
     */
    public static void verifyFullMd5Failed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_FULL_MD5_FAILED);
    }

    /**
     * 签名校验失败
     */
    public static void verifySignatureFailed() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_SIGN_FAILED);
    }

    /**
     * Meco 与 SDK 版本不兼容
     */
    public static void mecoSDKVersionIncompatible() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_INCOMPATIBLE);
    }

    /**
     * 退化回软连接
     */
    public static void fallbackSoftLink() {
        reportPMM(IDKeyReportConstants.CompVerify.VAL_FALLBACK_SOFT_LINK);
    }


    /**
     * Converts the numeric code to a string tag, e.g. apkMd5Failed gives tags {type="5"}. Fields
     * and values are passed as null, and a new map is built on each call.
     */
    private static void reportPMM(int type) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", String.valueOf(type));
        report.reportPMM(tags, null, null);
    }

}
