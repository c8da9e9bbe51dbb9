/*
 * Loads a list of waybill regex strings that the server sends encrypted, decrypts it with a native
 * white-box AES-CBC routine and keeps it in a static field for getRegexList. initOnIdle fetches at
 * once on PDA devices or when an AB switch is on. Otherwise it waits for the startup idle stage
 * and fetches only if a user is logged in. Once a non-empty list is held, further fetches return
 * without a request; a failed or empty result allows another try.
 */
package com.valdanor.station.biztools.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.melvetor.android.common.build.ProcessInfo;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.wbtest.JNIwhitebox;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.toast.ToastUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 解密运单规则正则工具类
 */
public class DecryptRegexUtil {

    /**
     * Stays null until a decrypt succeeds, and only decryptRegexConfig writes it.
     */
    private static List<String> regexList;

    public static List<String> getRegexList() {
        if (regexList != null) {
            return regexList;
        }
        // A fresh empty list is returned without being stored, so changes a caller makes to it are
        // not kept.
        return new ArrayList<>();
    }

    public static void initOnIdle() {
        if (AppInfo.isPda() || AbTest.isTrue("ab_start_opt_wyabill_regular_5080", false)) {
            fetchRegexConfig();
        } else {
            StartupIdleHelper.addStageListener(new StartupStageListener() {
                @Override
                public void onIdle(boolean isTimeout) {
                    // 日志：启动进入页面可见阶段(首页或落地页首帧绘制完成)
                    PLog.i(DecryptRegexUtil.TAG, "启动进入页面可见阶段(首页或落地页首帧绘制完成)%s, 进程: %s", isTimeout ? "(超时)" : "", ProcessInfo.currentProcessName);
                }

                @Override
                public void onComplete(boolean isTimeout) {
                    // 日志：启动进入IDLE阶段(主线程短暂空闲)
                    PLog.i(TAG, "启动进入IDLE阶段(主线程短暂空闲)%s, 进程: %s", isTimeout ? "(超时)" : "", ProcessInfo.currentProcessName);
                    // Of the three stages, only onComplete fetches; the other two only log.
                    if (AppSession.getInstance().getUser().isLogin()) {
                        loadRegexList();
                    }
                }

                @Override
                public void onUserIdle(boolean isTimeout) {
                    // 日志：启动进入USER_IDLE阶段(主线程完全空闲)
                    PLog.i(TAG, "启动进入USER_IDLE阶段(主线程完全空闲)%s, 进程: %s", isTimeout ? "(超时)" : "", ProcessInfo.currentProcessName);
                }
            });
        }
    }

    private static final String TAG = "DecryptRegexUtil";

    static void loadRegexList() {
        fetchRegexConfig();
    }

    private static boolean hasRegexList() {
        return regexList != null && NullSafeOps.safeListSize(regexList) > 0;
    }

    private static void fetchRegexConfig() {
        // Only a non-empty list counts as loaded, so an empty decrypted list leads to a new
        // request on the next call.
        if (hasRegexList()) {
            return;
        }
        RequestUtil.postForm("/api/orion/op/config/query", null, null, new JsonCallback<WaybillRegularResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showShort(errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, WaybillRegularResponse response) {
                super.onSuccess(statusCode, response);
                if (null == response) {
                    return;
                }

                // The base64 ciphertext and its IV arrive as pdd_waybill_regular and offset. A
                // business error only toasts and keeps the previous list.
                if (response.success && response.result != null) {
                    decryptRegexConfig(response.result.waybillRegular, response.result.offset);
                } else {
                    ToastUtil.showShort(response.errorMsg);
                }
            }
        });
    }

    private static void decryptRegexConfig(String regularInfo, String iv) {
        if (TextUtils.isEmpty(regularInfo) || TextUtils.isEmpty(iv)) {
            PLog.i(TAG, "no decrypt data ");
            return;
        }
        try {
            byte[] rawData = Base64.decode(regularInfo, Base64.DEFAULT);
            // CBC with PKCS5 padding never yields more plaintext than ciphertext, so an output
            // buffer the size of the input is large enough.
            byte[] outputBuffer = new byte[rawData.length];
            byte[] ivBuffer = Base64.decode(iv, Base64.DEFAULT);

            // The key selector is 2 when the service environment is 2 and 3 otherwise. The return
            // value is the plaintext length.
            int sizeOfData = JNIwhitebox.whitebox_aes_cbc_pkcs5padding_decrypt(rawData, rawData.length, outputBuffer, ServiceEnv.getEnv() != 2 ? 3 : 2, ivBuffer);

            // -1 is logged as a decrypt failure, and any other non-positive length returns
            // quietly; in both cases regexList keeps its previous value.
            if (sizeOfData == -1) {
                PLog.i(TAG, "decrypt failed");
                return;
            }
            if (sizeOfData <= 0) {
                return;
            }
            String regexData = new String(outputBuffer, 0, sizeOfData, StandardCharsets.UTF_8);
            // Only the first sizeOfData bytes are decoded, so buffer bytes past the plaintext are
            // ignored. The text is parsed as a JSON array of strings.
            regexList = JSONFormatUtils.fromJson2List(regexData, String.class);
            PLog.i(TAG, "regularData, " + regexData);

        } catch (Exception e) {
            // Exceptions from base64 decoding, decrypting or parsing land here and are logged.
            PLog.i(TAG, "decrypt error, " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * Gson shape of the config reply; only fetchRegexConfig reads its result fields.
     */
    public class WaybillRegularResponse extends StationBaseHttpEntity {
        public WaybillRegularResult result;

        public class WaybillRegularResult {
            @SerializedName("pdd_waybill_regular")
            public String waybillRegular;

            public String offset;
        }
    }
}
