/*
 * Static helpers shared by the Lego runtime. They read A/B flags and config strings through the
 * host returned by LegoDependency, produce timing values, turn grayscale rendering on views on and
 * off, convert JSON arrays, and raise error reports and debug dialogs. Every report goes through
 * the host's reportErrorDetail with the same leading code, a case-specific code and an optional
 * map of extra fields. Two switches are read from the host once, cached in volatile int fields and
 * reused for the rest of the process. Dialogs appear only when the host reports debug enabled and
 * the top activity is still alive.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.dependency.Marker;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Tool class to deal with lego uses.
 */
public class LegoUtils {

    /**
     * One shared desaturating paint. initGrayPaint creates it the first time setGrayscale is asked
     * for gray, and every grayed view reuses it.
     */
    private static Paint grayPaint;

    /**
     * Matches the path separators '/', '?', '=' and '&', which isPageAbEnabled turns into
     * underscores when building a page-scoped config key.
     */
    private static Pattern urlSplitPattern = Pattern.compile("[/?=&]");


    private static volatile int legoFlag = -1;

    /**
     * Cached switch for warnOffMainThread: -1 means not read yet, 1 means on and 0 means off.
     * After the first read, later host changes are not seen.
     */
    private static volatile int vmThreadFlag = -1;

    /**
     * Cached switch for reportDeprecatedOp, with the same -1/0/1 meaning. It is read through
     * getAbFlag, not isFlowControl.
     */
    private static volatile int fsOpFlag = -1;

    /**
     * Monotonic time stamp for the page-load timings, in nanoseconds.
     */
    public static long now() {
        return System.nanoTime();
    }

    /**
     * A difference of two now() stamps in milliseconds.
     */
    public static float toMillis(long nanos) {
        // For example, a difference of 2,500,000 ns gives 2.5 ms.
        return nanos / 1000000f;
    }


    /**
     * Reads an ab flag, preferring the key prefixed with the given name
     * and falling back to the plain key.
     */
    public static boolean getAbFlagWithPrefix(String key, boolean defValue, String prefix) {
        // With a null or empty prefix only the plain key is consulted.
        if (TextUtils.isEmpty(prefix)) {
            return LegoDependency.getHost().isFlowControl(key, defValue);
        }
        // Dots and dashes become underscores. For example, prefix "goods.detail-v2" with key
        // "ab_x" looks up "goods_detail_v2_ab_x".
        prefix = prefix.replace('.', '_').replace('-', '_');
        // The plain-key lookup runs first and becomes the default for the prefixed lookup. The
        // plain key is therefore always queried, and it decides the result whenever the prefixed
        // key has no value.
        return LegoDependency.getHost().isFlowControl(prefix + "_" + key, LegoDependency.getHost().isFlowControl(key, defValue));
    }


    private static void initGrayPaint() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every colour to its luminance, so views drawn with this paint render
        // in grayscale.
        colorMatrix.setSaturation(0);
        grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Shows a debug dialog about a mismatched Lego call.
     */
    private static void showMismatchDialog(String pageId, String preId, long funcId, boolean isReleased) {
        Activity activity = LegoDependency.getHost().getTopActivity();
        // Returns silently when there is no top activity or it is finishing or destroyed, so no
        // dialog is attached to a dead window.
        if (isActivityInvalid(activity)) {
            return;
        }
        // The message lists the page id, the previous page id, the function id and whether the
        // previous Lego instance was released.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("LegoVM执行异常弹窗")
                .setMessage("当前Lego执行方法不匹配：\n" +
                        "页面ID：" + pageId + "\n" +
                        "前页面ID：" + preId + "\n" +
                        "函数ID：" + funcId  + "\n" +
                        "上一Lego是否释放：" + isReleased + "\n\n" +
                        "请联系Lego小助手排查")
                .create();
        dialog.show();
    }

    /**
     * Unlike now(), this uses elapsedRealtimeNanos on API 17 and later, a clock that keeps
     * counting during deep sleep. Older devices fall back to System.nanoTime.
     */
    public static long nowNanos() {
        long now;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            now = SystemClock.elapsedRealtimeNanos();
        } else {
            now = System.nanoTime();
        }
        return now;
    }

    public static float nanosToMillis(long nanos) {
        // Integer division first truncates to hundredths of a millisecond. For example, 1,234,567
        // ns becomes 123 and then 1.23 ms.
        long tmp = (nanos / 10000);
        return tmp / 100F;
    }

    /**
     * get ab data for component: by page name first,
     * and global then
     */
    public static boolean isAbEnabledForComponent(String flagKey, boolean defaultValue, LegoContext ctx) {
        // A null context gives an empty prefix, so only the global flag is read.
        return getAbFlagWithPrefix(flagKey, defaultValue,
                (ctx != null) ? ctx.getCustomPageName() : "");
    }

    public static boolean getAbFlag(String key, boolean def) {
        // The default is passed as "true" or "false", and the result is true only when the
        // returned string is exactly "true". A value such as "1" or "TRUE" reads as false.
        return NullSafeOps.safeStringEquals("true", LegoDependency.getHost().getConfigString(key, def ? "true" : "false"));
    }

    /**
     * Reads a config value as a string through the host.
     */
    public static String getConfigString(String key, String defVal, boolean isAb, Marker clz) {
        return LegoDependency.getHost().getConfigStringWithOptions(key, defVal, isAb, clz);
    }

    public static boolean isPageAbEnabled(String key, boolean def, String pageUrl) {
        // Without a page URL, the global flag decides.
        if (TextUtils.isEmpty(pageUrl)) return getAbFlag(key, def);

        // Paths starting with '/' have every separator replaced but keep their dots. For example,
        // "/a.html?x=1" becomes "_a.html_x_1". Other URLs only have dots and dashes replaced.
        if (pageUrl.startsWith("/")) pageUrl = urlSplitPattern.matcher(pageUrl).replaceAll("_");
        else pageUrl = pageUrl.replace('.', '_').replace('-', '_');

        // An empty default marks "no page-specific value", which the next line turns into a
        // fallback to the global flag.
        String v = LegoDependency.getHost().getConfigString(pageUrl + "_" + key, "");
        if (NullSafeOps.safeStringEquals("", v)) return getAbFlag(key, def);
        return NullSafeOps.safeStringEquals("true", v);
    }

    public static String generateInstanceId() {
        // Hex string of the hash code that NullSafeOps gives for a freshly allocated Object.
        return Integer.toHexString(NullSafeOps.safeObjectHashCode(new Object()));
    }

    public static void setGrayscale(View view, boolean gray) {
        if (view == null) return;

        // The gray paint is created only on the first request for gray. Turning gray off never
        // needs it.
        if (gray && grayPaint == null) {
            initGrayPaint();
        }

        if (gray) {
            // Both branches keep a hardware layer. Turning gray off only clears the paint, so the
            // filter goes away but the layer type stays hardware.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, grayPaint);
        } else {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    public static boolean isPercentValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // Only a leading percent sign counts: "%50" is true, "50%" is false.
        return value.startsWith("%");
    }

    public static void reportSsrEncodeError(int reqIdx, String url, String excludes) {
        String errMsg = "lego_ssr_api multi encode: " + excludes;
        HashMap<String, String> extraInfo = new HashMap<>();
        NullSafeOps.safeMapPut(extraInfo, "url", url);
        NullSafeOps.safeMapPut(extraInfo, "lego_ssr_api", excludes);

        // Here the request index fills the slot that other reporters use for their fixed case
        // code, and the URL and the excluded names are also sent as extra fields.
        LegoDependency.getHost().reportErrorDetail(null,
                100032, null,
                reqIdx, null, url,
                errMsg, extraInfo,
                null, null, null);
    }

    public static void reportErrorInfo(int reqIdx, String errMsg) {
        LegoDependency.getHost().reportErrorDetail(null,
                100032, null,
                reqIdx, null, null,
                errMsg, null,
                null, null, null);
    }

    public static void reportError(int code, String errorMsg) {
        // The caller's code is forwarded unchanged in the case-code slot, with no URL or extra
        // fields.
        LegoDependency.getHost().reportErrorDetail(null,
                100032, null,
                code,
                null, null,
                errorMsg, null,
                null, null,
                null);
    }

    public static void reportPageError(String errMsg, String extra, Map<String, String> extraInfo) {
        // Uses a fixed case code. The caller's extra string goes in the fifth slot, and the map is
        // forwarded as given.
        LegoDependency.getHost()
                .reportErrorDetail(null,
                        100032,
                        null,
                        130004,
                        extra, null,
                        errMsg,
                        extraInfo,
                        null,
                        null,
                        null);
    }

    public static boolean isActivityInvalid(Activity activity) {
        // isDestroyed exists only from API 17, so on older devices only null and finishing are
        // checked.
        return null == activity || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static String[] jsonArrayToStrings(JSONArray args) {
        // A null array gives an empty array, never null.
        if (args == null) {
            return new String[0];
        }
        String[] results = new String[args.length()];
        for (int i = 0; i < results.length; i++) {
            // optString turns each element into text, so numbers and booleans arrive as their
            // string forms.
            results[i] = args.optString(i);
        }
        return results;
    }

    public static void warnOffMainThread(String engine, String type) {
        // Does nothing on the main looper. On any other thread a warning is always logged, and a
        // report is sent only while the cached switch is on.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            String msg = "lego引擎子线程执行, " + engine + " " + type;
            PLog.w("Lego.VM", msg);

            // The switch is read once on first use. Concurrent first callers may each read it, but
            // they store the same value.
            if (vmThreadFlag == -1) vmThreadFlag = LegoDependency.getHost().isFlowControl("ab_lego_android_vm_exe_thread_6850", false) ? 1 : 0;
            if (vmThreadFlag == 1) {
                HashMap<String, String> extraInfo = new HashMap<>();
                NullSafeOps.safeMapPut(extraInfo, "instanceId", engine);
                NullSafeOps.safeMapPut(extraInfo, "exprType", type);

                LegoDependency.getHost()
                        .reportErrorDetail(null,
                                100032,
                                null,
                                131003,
                                engine, null,
                                msg,
                                extraInfo,
                                null, null,
                                null);
            }
        }
    }

    public static void reportCanvasDeprecated(String engine, String type) {
        // Unlike warnOffMainThread, this always logs and reports, with no switch in front.
        String msg = "canvas组件已废弃, " + engine + " " + type;
        PLog.w("LegoV8.Canvas", msg);

        HashMap<String, String> extraInfo = new HashMap<>();
        NullSafeOps.safeMapPut(extraInfo, "instanceId", engine);
        NullSafeOps.safeMapPut(extraInfo, "exprType", type);

        LegoDependency.getHost()
                .reportErrorDetail(null,
                        100032,
                        null,
                        151401,
                        engine, null,
                        msg,
                        extraInfo,
                        null, null,
                        null);
    }

    public static void reportLeak(String engine, int leakCount, int leakSize, int leakJavaCount) {
        String msg = "cm2 leak found, " + engine + " count:" + leakCount + " size:" + leakSize + " java count:" + leakJavaCount;
        PLog.e("LegoV8.Leak", msg);

        // Counts are sent as decimal strings in the extra map as well as in the message text.
        HashMap<String, String> extraInfo = new HashMap<>();
        NullSafeOps.safeMapPut(extraInfo, "instanceId", engine);
        NullSafeOps.safeMapPut(extraInfo, "leak_count", String.valueOf(leakCount));
        NullSafeOps.safeMapPut(extraInfo, "leak_size", String.valueOf(leakSize));
        NullSafeOps.safeMapPut(extraInfo, "leak_java_count", String.valueOf(leakJavaCount));

        LegoDependency.getHost()
                .reportErrorDetail(null,
                        100032,
                        null,
                        130002,
                        engine, null,
                        msg,
                        extraInfo,
                        null, null,
                        null);
    }

    public static void reportDeprecatedPage(LegoContext context) {
        // The context must not be null, and nothing is reported unless the context asks for m1
        // deprecation reports.
        if (!context.isReportM1Deprecated()) return;

        String url = context.pageUrl;
        if (TextUtils.isEmpty(url)) {
            // When the context has no page URL, a String "routerUrl" property is used instead. A
            // property of any other type is ignored, so the URL stays empty.
            Object prop = context.getProperty("routerUrl");
            if (prop instanceof String) url = (String) prop;
        }


        String engine = context.getCacheKey();
        String msg = "m1 deprecated, " + engine;
        PLog.e("LegoV8.m1_deprecated", msg);

        HashMap<String, String> extraInfo = new HashMap<>();
        NullSafeOps.safeMapPut(extraInfo, "instanceId", engine);
        // The URL always goes into the extra map. The dedicated URL slot below is filled only when
        // LegoAbFlags allows page URLs in reports.
        NullSafeOps.safeMapPut(extraInfo, "page_url", url);

        LegoDependency.getHost()
                .reportErrorDetail(null,
                        100032,
                        null,
                        130005,
                        engine, (!LegoAbFlags.isReportPageUrl()) ? null : url,
                        msg,
                        extraInfo,
                        null, null,
                        null);
    }

    public static void showLeakDialog(String pageId, int leakCount, int leakSize, int javaCount) {
        LegoDebugBridge bridge = DebugRegistry.getInstance().getDebugBridge();
        // A bridge that disables leak dialogs suppresses them. When no bridge is registered the
        // check passes and the debug check decides.
        if (bridge != null && !bridge.isShowLeakDialog()) {
            PLog.i("LegoV8.Leak", "disable show leak dialog");
            return;
        }

        boolean debug = LegoDependency.getHost().isDebugEnabled();
        if (!debug) return;
        Activity activity = LegoDependency.getHost().getTopActivity();
        if (isActivityInvalid(activity)) {
            return;
        }
        // Unlike showExecutionErrorDialog, this builds the dialog on the caller's thread without
        // posting to the main thread.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("LegoVM存在泄漏")
                .setMessage("泄漏总数：" + leakCount + "\n" +
                        "泄漏大小：" + ((double) leakSize / 1024) + " KB\n" +
                        "其中java个数: " + javaCount + "\n" +
                        "页面ID：" + pageId + "\n" +
                        "可联系Lego小助手排查")
                .create();
        dialog.show();
    }

    public static void showExecutionErrorDialog(String pageId, String preId, long funcId, boolean isReleased) {
        boolean debug = LegoDependency.getHost().isDebugEnabled();
        // The dialog needs both debug mode and the LegoAbFlags switch checked here.
        if (!debug || !LegoAbFlags.isFixInitVmMultiple()) {
            return;
        }

        // Posted to the main thread because an AlertDialog has to be built and shown on the UI
        // thread.
        LegoHandler.runOnMain(() -> showMismatchDialog(pageId, preId, funcId, isReleased));
    }

    public static void reportDeprecatedOp(LegoContext context, int op) {
        // The switch is cached on first call, so a disabled switch costs one integer check per
        // later call.
        if (fsOpFlag == -1) fsOpFlag = getAbFlag("ab_lego_android_fs_op_7010", false) ? 1 : 0;

        if (fsOpFlag == 1) {
            String engine = context.getEngineName();
            String opCode = String.valueOf(op);
            String msg = "废弃op, " + engine + " " + opCode;
            PLog.e("Lego.VM", msg);

            HashMap<String, String> extraInfo = new HashMap<>();
            NullSafeOps.safeMapPut(extraInfo, "type", engine);
            NullSafeOps.safeMapPut(extraInfo, "op", opCode);

            // The op code fills the fifth slot so reports can be grouped by op, and the engine
            // name goes in the extra map under "type".
            LegoDependency.getHost()
                    .reportErrorDetail(null,
                            100032,
                            null,
                            200001,
                            opCode, null,
                            msg,
                            extraInfo,
                            null, null,
                            null);
        }
    }

}
