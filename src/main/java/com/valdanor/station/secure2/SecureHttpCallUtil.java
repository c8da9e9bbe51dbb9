package com.valdanor.station.secure2;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.prefs.SecurePrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.secure.MetaInfoResponse;
import com.valdanor.station.secure.SecureInfoHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the backend for this device's meta info (its pdd id, the server time) and stores the id
 * (SecurePrefs). The security library's device-info blob goes along ("null" when it is not there).
 * scene tells the server why it is asked: 1 at start, 4 from the home screen and after a sign-in.
 */
public class SecureHttpCallUtil {
    private static final String TAG = "Secure.SecureHttpCallUtil";
    static final String PATH = "/api/secure/meta/info";
    private static final int MAX_RETRY = 3;
    private static final long RETRY_DELAY_MS = 2000L;
    /** The start's later check: when no id has come by then, it is asked for again. */
    private static final long SCHEDULE_DELAY_MS = 30000L;

    public static void requestMetaInfo(Context context, int scene) {
        request(context, scene, MAX_RETRY);
    }

    /** As requestMetaInfo, retried every two seconds after a failure until MAX_RETRY tries are spent. */
    public static void requestMetaInfoWithRetry(final Context context, final int scene, final int retryCount) {
        request(context, scene, retryCount);
    }

    public static void scheduleMetaInfoRequest() {
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SecureHttpCallUtil#schedule", () -> {
            if (TextUtils.isEmpty(SecurePrefs.getPddId())) {
                requestMetaInfoWithRetry(AppContextProvider.getContext(), 1, 0);
            }
        }, SCHEDULE_DELAY_MS);
    }

    private static void request(final Context context, final int scene, final int retryCount) {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "scene", scene);
        NullSafeOps.safeMapPut(params, "secure_info", SecureInfoHelper.getInstance().getSecureInfo(context));
        NullSafeOps.safeMapPut(params, "pdd_id", SecurePrefs.getPddId());
        RequestUtil.postJsonMap(PATH, null, params, new JsonCallback<MetaInfoResponse>() {
            @Override
            public void onSuccess(int code, MetaInfoResponse response) {
                if (response == null || TextUtils.isEmpty(response.getPddId())) {
                    PLog.e(TAG, "meta info without pdd id, scene:" + scene);
                    retry(context, scene, retryCount);
                    return;
                }
                SecurePrefs.setPddId(response.getPddId());
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                retry(context, scene, retryCount);
            }
        });
    }

    private static void retry(final Context context, final int scene, final int retryCount) {
        if (retryCount >= MAX_RETRY) {
            return;
        }
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SecureHttpCallUtil#retry",
                () -> request(context, scene, retryCount + 1), RETRY_DELAY_MS);
    }
}
