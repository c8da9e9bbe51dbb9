package com.valdanor.station.appinit.xlog;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import com.android.efix.h;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.xlog_upload.XlogHostManager;
import com.valdanor.pinduoduo.xlog_upload.e;
import com.valdanor.pinduoduo.xlog_upload.g;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.ServiceEnv;

import java.util.Map;

/**
 * Process-wide entry point that configures the xlog uploader and starts uploads.
 */
public class XlogUploadManager {
    /**
     * The callbacks only log start, progress and the end result; failures are not retried.
     */
    private final g uploadCallback = new g() {

        @Override
        public void a() {
            PLog.i("Station.XlogUpdateManager", "upload onStart");
        }

        @Override
        public void b(long i, long i1) {
            PLog.i("Station.XlogUpdateManager", "upload onProgress i=%s, i1=%s", i, i1);
        }

        @Override
        public void c(boolean b, Map<String, String> map, Map<String, String> map1) {
            PLog.i("Station.XlogUpdateManager", "upload onEnd b=%s", b);
        }
    };

    public static XlogUploadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Application application) {
        Logger.i("Station.XlogUpdateManager", "init");
        // Environment 2 uses its own numeric id and fixed hosts; other environments get hosts from
        // XlogHostManager.
        e.l(application, ServiceEnv.getEnv()== 2 ? 167 : 107, new com.valdanor.pinduoduo.xlog_upload.a_2() {
            @Override
            public String a() {
                if (ServiceEnv.getEnv()== 2) {
                    return "apm.station-host.example";
                }
                return XlogHostManager.a().b();
            }

            @Override
            public String b() {
                if (ServiceEnv.getEnv()== 2) {
                    return "file.station-host.example";
                }
                return XlogHostManager.a().c();
            }
        }).b(XlogUtil.getLogPath(application)).c(AppInfo.getBuildName()).a(new com.valdanor.pinduoduo.xlog_upload.b_2() {
            @Override
            public boolean b() {
                return false;
            }

            @Override
            public String c(String s) {
                return s;
            }

            @Override
            public Pair<String, String> d() {
                // The token is read at call time, so it follows the current login.
                return new Pair<>("AccessToken", com.valdanor.pinduoduo.basekit.a.a.a_2.a().c().a());
            }

            @Override
            public String e() {
                return com.valdanor.pinduoduo.basekit.a.a.a_2.a().d();
            }

            @Override
            public String f() {
                return com.valdanor.pinduoduo.basekit.a.a.a_2.a().c().b();
            }

            @Override
            public String g() {
                return "";
            }

            @Override
            public String i() {
                h patchResult = com.android.efix.g.c(this, 47);
                if (patchResult.a) {
                    return (String) patchResult.b;
                }
                // With the experiment on (default true) and a device id present, the prefix looks
                // like "<id>_143005_" for 14:30:05; otherwise it is empty.
                if (!AbTest.isTrue("ab_xlog_upload_prefix_5301", true)) {
                    return "";
                }
                String pddId = com.valdanor.pinduoduo.basekit.a.a.a_2.a().d();
                if (TextUtils.isEmpty(pddId)) {
                    return "";
                }
                return pddId + "_" + DateTimeUtil.formatTime(TimeStamp.getRealLocalTimeV2(), "HHmmss") + "_";
            }

            @Override
            public long j() {
                return TimeStamp.getRealLocalTimeV2();
            }
        }).d();
    }

    /**
     * A null info is logged and skipped. The uuid and date come from the info, and the uuid is
     * random when unset.
     */
    public void upload(XlogUploadInfo info) {
        if (info == null) {
            PLog.e("Station.XlogUpdateManager", "upload failed info is null");
        } else {
            e.m(info.getUuid()).b().c(info.getDate()).f(false).g(this.uploadCallback).i();
        }
    }

    /**
     * Created lazily on first getInstance, with thread safety from class initialization.
     */
    private static class SingletonHolder {
        private static final XlogUploadManager INSTANCE = new XlogUploadManager();
    }
}
