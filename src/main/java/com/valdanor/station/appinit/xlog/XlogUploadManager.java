/*
 * Configures XlogUploadSetup and then submits user-triggered log upload requests through one
 * lazily built shared instance. init supplies the log directory, app version, target hosts and
 * session-based identity and token callbacks. upload then builds requests keyed by an info's uuid
 * and date, with no Wi-Fi requirement. The outcome of each request surfaces only as log lines from
 * the shared listener.
 */
package com.valdanor.station.appinit.xlog;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import com.android.efix.h;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.xlog_upload.XlogHostManager;
import com.valdanor.pinduoduo.xlog_upload.UploadTarget;
import com.valdanor.pinduoduo.xlog_upload.XlogUploadListener;
import com.valdanor.pinduoduo.xlog_upload.XlogUploadSettings;
import com.valdanor.pinduoduo.xlog_upload.XlogUploadSetup;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.ServiceEnv;

import java.util.Map;

public class XlogUploadManager {
    /**
     * Shared by every request. It logs start, progress and the overall success flag, and ignores
     * the per-file success and failure maps.
     */
    private final XlogUploadListener uploadCallback = new XlogUploadListener() {

        @Override
        public void onStart() {
            PLog.i("Station.XlogUpdateManager", "upload onStart");
        }

        @Override
        public void onProgress(long currentBytes, long totalBytes) {
            PLog.i("Station.XlogUpdateManager", "upload onProgress i=%s, i1=%s", currentBytes, totalBytes);
        }

        @Override
        public void onEnd(boolean success, Map<String, String> successes, Map<String, String> failures) {
            PLog.i("Station.XlogUpdateManager", "upload onEnd b=%s", success);
        }
    };

    /**
     * The holder class is initialised on first access, so the instance is created once and the
     * JVM's class initialisation makes that thread-safe.
     */
    public static XlogUploadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Application application) {
        Logger.i("Station.XlogUpdateManager", "init");
        // Environment 2 selects id 167 and fixed hosts; any other environment selects 107 and
        // hosts from XlogHostManager. The id is chosen once here, but the callbacks read the
        // environment again on every call, so a later environment change alters the hosts and not
        // the id.
        XlogUploadSetup.init(application, ServiceEnv.getEnv()== 2 ? 167 : 107, new UploadTarget() {
            @Override
            public String getFilePath() {
                if (ServiceEnv.getEnv()== 2) {
                    return "apm.station-host.example";
                }
                return XlogHostManager.getInstance().getReportHost();
            }

            @Override
            public String getFileName() {
                if (ServiceEnv.getEnv()== 2) {
                    return "file.station-host.example";
                }
                return XlogHostManager.getInstance().getUploadHost();
            }
        }).setLogDir(XlogUtil.getLogPath(application)).setAppVersion(AppInfo.getBuildName()).setSettings(new XlogUploadSettings() {
            @Override
            public boolean isNetworkAllowed() {
                return false;
            }

            @Override
            public String normalizeProcessName(String s) {
                return s;
            }

            @Override
            public Pair<String, String> getLoginToken() {
                // Read on every call, so the token follows the login current at upload time,
                // always under the key AccessToken.
                return new Pair<>("AccessToken", AppSession.getInstance().getUserInfo().getAccessToken());
            }

            @Override
            public String getPddId() {
                return AppSession.getInstance().getPddId();
            }

            @Override
            public String getUid() {
                return AppSession.getInstance().getUserInfo().getUserId();
            }

            @Override
            public String getMallId() {
                return "";
            }

            @Override
            public String getAppToken() {
                h patchResult = com.android.efix.g.c(this, 47);
                if (patchResult.a) {
                    return (String) patchResult.b;
                }
                // The prefix is empty when the AB flag is off or there is no pddid. Otherwise it
                // is pddid, local time and underscores: pddid abc at 14:05:09 gives abc_140509_.
                if (!AbTest.isTrue("ab_xlog_upload_prefix_5301", true)) {
                    return "";
                }
                String pddId = AppSession.getInstance().getPddId();
                if (TextUtils.isEmpty(pddId)) {
                    return "";
                }
                return pddId + "_" + DateTimeUtil.formatTime(TimeStamp.getRealLocalTimeV2(), "HHmmss") + "_";
            }

            @Override
            public long getCurrentTime() {
                return TimeStamp.getRealLocalTimeV2();
            }
        }).apply();
    }

    public void upload(XlogUploadInfo info) {
        // A null info is only logged: nothing is sent and no exception reaches the caller.
        if (info == null) {
            PLog.e("Station.XlogUpdateManager", "upload failed info is null");
        } else {
            // Only the uuid and date of the info reach the request, and its ids, level and
            // timestamp are not used here. getUuid supplies a random id when none was given, so
            // each request has one.
            XlogUploadSetup.newRequestBuilder(info.getUuid()).setUserTriggered(true).setDate(info.getDate()).setNeedWifi(false).setListener(this.uploadCallback).upload();
        }
    }

    private static class SingletonHolder {
        private static final XlogUploadManager INSTANCE = new XlogUploadManager();
    }
}
