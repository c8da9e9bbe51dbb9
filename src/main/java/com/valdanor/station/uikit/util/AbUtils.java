/*
 * Gathers the app's A/B experiment switches behind static getters that read AbTest, each with its
 * own key and the default passed beside it. Three read strategies are mixed: some getters query
 * AbTest on every call, some cache the first answer in a static Boolean field where null means
 * "not read yet", and the cold-start and database-migration values are read in nested holder
 * classes whose static initializers run on first access. Several getters first ask
 * EfixPatchProxy.invoke0 and return its result when it reports handled. The alias methods at the
 * end forward to the main getters, so both names of a flag give the same value.
 */
package com.valdanor.station.uikit.util;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.datasdk.dbOrm.room.ChatDatabase;
import com.valdanor.station.common.appinfo.AppInfo;

/**
 * All members are static and no instance is made; cached answers live for the whole process, so
 * once a caching getter has read its key, later changes on the AbTest side are not seen through
 * it.
 */
public class AbUtils {
    /**
     * Declared volatile, like printerConnectFixEnabled, because its getter tests it for null
     * outside the AbUtils.class lock; the lock lets only one thread query AbTest and log, and
     * volatile makes the stored value visible to the unlocked check.
     */
    private static volatile Boolean audioPlayOptEnabled;
    /**
     * For these lazily cached flags null means the key has not been read yet; the first getter
     * call stores Boolean.TRUE or Boolean.FALSE, and later calls return it without touching
     * AbTest.
     */
    private static Boolean powerMonitorEnabled;
    private static Boolean fastClickRuralEnabled;
    private static Boolean pdaMsgUiApplyEnabled;
    private static Boolean leakOptEnabled;
    private static Boolean exciteChangeApplyEnabled;
    private static Boolean webErrorReportEnabled;
    private static Boolean photoScanOfflineEnabled;
    private static Boolean loginRiskPolishEnabled;
    private static Boolean delDefensorAbandonEnabled;
    private static volatile Boolean printerConnectFixEnabled;
    private static Boolean searchViewScanSupported;
    private static Boolean renderProcessAliveEnabled;

    /**
     * Holder class: the JVM runs its static initializer once, on the first cold-start getter call
     * that EfixPatchProxy does not handle, so all three keys are read together and then stay fixed
     * for the process.
     */
    private static class ColdStartAb {
        private static final boolean coldStartTargetCard;
        private static final int coldStartLayoutCount;
        private static final boolean coldStartIcon;

        static {
            // values stay at their defaults when a patch handles this initializer
            boolean targetCard = false;
            int layoutCount = 0;
            boolean icon = false;
            if (!EfixPatchProxy.invoke0(2952).handled) {
                targetCard = AbTest.isTrue("ab_home_target_card_cold_start", false);
                // The layout value is read as a string, with "0" passed as the string default and
                // 0 as the parse fallback; a stored value of "3" would give 3.
                layoutCount = NumberUtils2.parseInt(AbTest.getStringValue(
                        "ab_home_layout_cold_start", "0"), 0);
                icon = AbTest.isTrue("ab_home_icon_cold_start", false);
            }
            // Assigning from locals writes each static final field exactly once, as Java requires,
            // whether or not the branch above ran.
            coldStartTargetCard = targetCard;
            coldStartLayoutCount = layoutCount;
            coldStartIcon = icon;
        }
    }

    /**
     * Holder whose initializer runs on the first access to migrateEnabled; besides caching the
     * flag it hands the same value to ChatDatabase.setAbMigrate and logs it, so that side effect
     * happens only then, and not at all if every isDatabaseMigrateEnabled call is answered by
     * EfixPatchProxy.
     */
    private static class DatabaseMigrateAb {
        private static final boolean migrateEnabled;

        static {
            boolean migrate = AbTest.isTrue("ab_database_migrate_52000", false);
            migrateEnabled = migrate;
            ChatDatabase.setAbMigrate(migrate);
            Logger.i("AbUtils", "abDataBaseMigrate:" + migrate);
        }
    }

    public static boolean isHomeTargetCardColdStart() {
        // EfixPatchProxy is asked first; when it reports handled, its result object is cast and
        // unboxed, so it has to be a Boolean here; otherwise ColdStartAb is read, and initialised
        // if this is its first access.
        PatchResult patchResult = EfixPatchProxy.invoke0(2974);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return ColdStartAb.coldStartTargetCard;
    }

    public static int getHomeLayoutColdStart() {
        // Same proxy check, but the result is cast to Integer for this int getter.
        PatchResult patchResult = EfixPatchProxy.invoke0(2975);
        if (patchResult.handled) {
            return ((Integer) patchResult.result).intValue();
        }
        return ColdStartAb.coldStartLayoutCount;
    }

    public static boolean isHomeIconColdStart() {
        PatchResult patchResult = EfixPatchProxy.invoke0(2976);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return ColdStartAb.coldStartIcon;
    }

    public static boolean isDatabaseMigrateEnabled() {
        PatchResult patchResult = EfixPatchProxy.invoke0(2977);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return DatabaseMigrateAb.migrateEnabled;
    }

    public static boolean isWebErrorReportEnabled() {
        if (webErrorReportEnabled == null) {
            // The ternary maps the primitive answer onto the shared Boolean constants before
            // caching, and the log line runs only on this first read.
            webErrorReportEnabled = AbTest.isTrue("ab_web_error_report_32200", false) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abWebErrorReport:" + webErrorReportEnabled);
        }
        // UnboxGuard.unboxBoolean converts the cached Boolean into the primitive return value.
        return UnboxGuard.unboxBoolean(webErrorReportEnabled);
    }

    public static boolean isPhotoScanOfflineEnabled() {
        if (photoScanOfflineEnabled == null) {
            photoScanOfflineEnabled = AbTest.isTrue("home_delivery_photo_use_scan_offline_enable", false) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abSendBatchOfflineOpen:" + UnboxGuard.unboxBoolean(photoScanOfflineEnabled));
        }
        return UnboxGuard.unboxBoolean(photoScanOfflineEnabled);
    }

    public static boolean isPrinterConnectFixEnabled() {
        PatchResult patchResult = EfixPatchProxy.invoke0(2979);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        // The proxy check comes first, so a handled result never fills the cache; the unlocked
        // null test keeps later calls cheap, and the second test inside the lock stops two threads
        // that both saw null from reading and logging twice.
        if (printerConnectFixEnabled == null) {
            synchronized (AbUtils.class) {
                if (printerConnectFixEnabled == null) {
                    printerConnectFixEnabled = AbTest.isTrue("ab_station_printer_connect_fix_53000", true) ? Boolean.TRUE : Boolean.FALSE;
                    Logger.i("AbUtils", "abPrinterConnectFix:" + printerConnectFixEnabled);
                }
            }
        }
        return UnboxGuard.unboxBoolean(printerConnectFixEnabled);
    }

    public static boolean isLoginRiskPolishEnabled() {
        if (loginRiskPolishEnabled == null) {
            loginRiskPolishEnabled = AbTest.isTrue("ab_login_risk_polish_32400", true) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abLoginRiskPolish:" + UnboxGuard.unboxBoolean(loginRiskPolishEnabled));
        }
        return UnboxGuard.unboxBoolean(loginRiskPolishEnabled);
    }

    public static boolean isSelectVideoEnabled() {
        // Not cached: AbTest is queried and the answer logged through PLog on every call.
        boolean enabled = AbTest.isTrue("ab_station_select_video_21900", true);
        PLog.i("AbUtils", "ab_station_select_video_21900: " + enabled);
        return enabled;
    }

    public static boolean isFixLowCameraEnabled() {
        // Like the other one-line getters below, this queries AbTest again on each call, with no
        // cache and no log.
        return AbTest.isTrue("ab_station_fix_low_camera_52800", true);
    }

    public static boolean isPowerMonitorEnabled() {
        if (powerMonitorEnabled == null) {
            powerMonitorEnabled = AbTest.isTrue("ab_station_power_monitor_5220", false) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abPowerMonitor:" + UnboxGuard.unboxBoolean(powerMonitorEnabled));
        }
        return UnboxGuard.unboxBoolean(powerMonitorEnabled);
    }

    public static boolean isFastClickRuralEnabled() {
        if (fastClickRuralEnabled == null) {
            fastClickRuralEnabled = AbTest.isTrue("ab_station_click_rural_2390", true) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abFastClickRural:" + UnboxGuard.unboxBoolean(fastClickRuralEnabled));
        }
        return UnboxGuard.unboxBoolean(fastClickRuralEnabled);
    }

    public static boolean isLeakOptEnabled() {
        if (leakOptEnabled == null) {
            leakOptEnabled = AbTest.isTrue("ab_station_leak_opt_3050", true) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abOptLeak:" + UnboxGuard.unboxBoolean(leakOptEnabled));
        }
        return UnboxGuard.unboxBoolean(leakOptEnabled);
    }

    public static boolean isStaticReportEnabled() {
        return AbTest.isTrue("ab_station_static_report_22900", false);

    }

    public static boolean isReportServiceEnabled() {
        return AbTest.isTrue("ab_station_report_service_30000", true);
    }

    public static boolean isStation22400Enabled() {
        return AbTest.isTrue("ab_station_22400", false);
    }

    public static boolean isChatUploadLogEnabled() {
        return AbTest.isTrue("ab_station_chat_upload_log_30000", true);
    }

    public static boolean isBatchSmsEnabled() {
        return AbTest.isTrue("ab_station_batch_sms_30600", true);
    }

    public static boolean isFixPdaUiApplyEnabled() {
        if (pdaMsgUiApplyEnabled == null) {
            pdaMsgUiApplyEnabled = AbTest.isTrue("ab_fix_pda_ui_apply_30200", true) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abFixPdaMsgUiApply:" + UnboxGuard.unboxBoolean(pdaMsgUiApplyEnabled));
        }
        return UnboxGuard.unboxBoolean(pdaMsgUiApplyEnabled);
    }

    public static boolean isDelDefensorAbandonEnabled() {
        if (delDefensorAbandonEnabled == null) {
            delDefensorAbandonEnabled = AbTest.isTrue("ab_del_defensor_abandon_52700", false) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "abDelDefensorAbandon:" + UnboxGuard.unboxBoolean(delDefensorAbandonEnabled));
        }
        return UnboxGuard.unboxBoolean(delDefensorAbandonEnabled);
    }

    public static boolean isExciteChangeApplyEnabled() {
        // When AppInfo.isPda() is true this returns false before the cache is consulted, so the
        // key is then never read or cached.
        if (AppInfo.isPda()) {
            return false;
        }
        if (exciteChangeApplyEnabled == null) {
            exciteChangeApplyEnabled = AbTest.isTrue("ab_excite_change_apply_31200", true) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "--preload--, abExciteChangeApply:" + UnboxGuard.unboxBoolean(exciteChangeApplyEnabled));
        }
        return UnboxGuard.unboxBoolean(exciteChangeApplyEnabled);
    }

    public static boolean isEncHeaderEnabled() {
        return AbTest.isTrue("ab_station_enc_header_31300", true);
    }

    public static boolean isCallTagEnabled() {
        return AbTest.isTrue("ab_station_call_tag_31700", true);
    }

    public static boolean isClearCookieEnabled() {
        return AbTest.isTrue("ab_station_clear_cookie_31500", true);
    }

    public static boolean isReLoginAggEnabled() {
        return AbTest.isTrue("ab_station_re_login_agg_31600", true);
    }

    public static boolean isSecureExtraEnabled() {
        return AbTest.isTrue("ab_station_secure_extra_31600", true);
    }

    public static boolean isChatLegoEnabled() {
        return AbTest.isTrue("ab_station_chat_lego_51300", true);
    }

    public static boolean isSecureDataTypeEnabled() {
        return AbTest.isTrue("ab_station_secure_data_type_31800", true);
    }

    public static boolean isSecureCheckAlwaysEnabled() {
        return AbTest.isTrue("ab_station_secure_check_always_32300", true);
    }

    public static boolean isSendMsgEnabled() {
        return AbTest.isTrue("ab_station_send_msg_32100", true);
    }

    public static boolean isRenderProcessAliveEnabled() {
        if (renderProcessAliveEnabled == null) {
            renderProcessAliveEnabled = AbTest.isTrue("ab_render_process_alive_32200", false) ? Boolean.TRUE : Boolean.FALSE;
            Logger.i("AbUtils", "--preload--, abRenderProcessAlive:" + UnboxGuard.unboxBoolean(renderProcessAliveEnabled));
        }
        return UnboxGuard.unboxBoolean(renderProcessAliveEnabled);
    }

    public static boolean isIrisDnsEnabled() {
        return AbTest.isTrue("ab_station_iris_dns_50400", true);
    }

    public static boolean isSearchViewScanSupported() {
        if (searchViewScanSupported == null) {
            // The primitive result of AbTest.isTrue is autoboxed straight into the field, and no
            // log is written for this flag.
            searchViewScanSupported = AbTest.isTrue("ab_station_search_view_support_scan_50600", true);
        }
        return UnboxGuard.unboxBoolean(searchViewScanSupported);
    }

    public static boolean isIdentifierEnabled() {
        return AbTest.isTrue("ab_station_identifier_50800", false);
    }

    public static boolean isLegoUrlSecurityEnabled() {
        // Only the proxy step comes first; the AbTest value is not cached, so each of the three
        // lego getters queries AbTest on every call the proxy does not handle.
        PatchResult patchResult = EfixPatchProxy.invoke0(2983);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return AbTest.isTrue("ab_station_lego_url_security_53101", false);
    }

    public static boolean isLegoHostVerifyEnabled() {
        PatchResult patchResult = EfixPatchProxy.invoke0(2984);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return AbTest.isTrue("ab_station_lego_host_verify_53101", false);
    }

    public static boolean isLegoHttpToHttpsEnabled() {
        PatchResult patchResult = EfixPatchProxy.invoke0(2986);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        return AbTest.isTrue("ab_station_lego_http_to_https_53101", false);
    }

    public static boolean isStartUpOptEnabled() {
        return AbTest.isTrue("ab_start_up_opt_5211", false);
    }

    public static boolean isAudioPlayOptEnabled() {
        // Same double-checked locking as the printer-connect getter, without a proxy step.
        if (audioPlayOptEnabled == null) {
            synchronized (AbUtils.class) {
                if (audioPlayOptEnabled == null) {
                    audioPlayOptEnabled = AbTest.isTrue("ab_audio_play_opt_5210", false) ? Boolean.TRUE : Boolean.FALSE;
                    Logger.i("AbUtils", "abAudioPlayOpt:" + audioPlayOptEnabled);
                }
            }
        }
        return UnboxGuard.unboxBoolean(audioPlayOptEnabled);
    }

    // The names the app's callers use for the flags above.

    public static boolean isAudioPlayOpt() {
        return isAudioPlayOptEnabled();
    }

    public static boolean useNewAudioPlayer() {
        // useNewAudioPlayer and isAudioPlayOpt both forward to isAudioPlayOptEnabled, so they
        // always agree once the field is cached.
        return isAudioPlayOptEnabled();
    }

    public static boolean isWebErrorReport() {
        return isWebErrorReportEnabled();
    }

    public static boolean isDatabaseMigrate() {
        // Calling this is one way DatabaseMigrateAb gets initialised, which also passes the flag
        // to ChatDatabase.
        return isDatabaseMigrateEnabled();
    }

    public static boolean isBatchSms() {
        return isBatchSmsEnabled();
    }

    public static boolean isPowerMonitor() {
        return isPowerMonitorEnabled();
    }

    public static boolean isStaticReport() {
        return isStaticReportEnabled();
    }

    public static boolean isPhotoScanOffline() {
        return isPhotoScanOfflineEnabled();
    }

    public static boolean isTargetCardColdStart() {
        return isHomeTargetCardColdStart();
    }

    public static int getLayoutColdStartCount() {
        return getHomeLayoutColdStart();
    }

    public static boolean isLowCameraFix() {
        return isFixLowCameraEnabled();
    }

    public static boolean isRenderProcessAlive() {
        return isRenderProcessAliveEnabled();
    }

    public static boolean isFastClickRural() {
        return isFastClickRuralEnabled();
    }

    public static boolean isChatUploadLog() {
        return isChatUploadLogEnabled();
    }

    public static boolean isIconColdStart() {
        return isHomeIconColdStart();
    }

    public static boolean isReportService() {
        return isReportServiceEnabled();
    }

    public static boolean isDelDefensorAbandon() {
        return isDelDefensorAbandonEnabled();
    }

    public static boolean isCallTag() {
        return isCallTagEnabled();
    }

    /** PhotoUtils' legacy path below API 23/24 is the low-version camera fix. */
    public static boolean isLegacyCompatEnabled() {
        // Shares its value with isLowCameraFix: both forward to the same getter, which reads
        // AbTest on every call.
        return isFixLowCameraEnabled();
    }

    /** With lego url security on, a route's lego_url is not used. */
    public static boolean isLegoUrlDisabled() {
        return isLegoUrlSecurityEnabled();
    }
}
