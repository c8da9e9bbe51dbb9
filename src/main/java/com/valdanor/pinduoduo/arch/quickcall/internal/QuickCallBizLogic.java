/*
 * Forwards each IquickCallBizDelegate method to one delegate held in a static field, and gives a
 * fallback when there is none. The delegate comes either from setIquickCallBizDelegate or from
 * reflectively instantiating implCls on the first lookup. Neither path replaces a delegate that is
 * already set, so the first one to set it wins. Every forwarding method goes through
 * getIquickCallBizDelegate, so the first call to any of them triggers the reflective attempt. The
 * fallbacks are null for object results, no action for void methods, true for isForeground and the
 * caller's default for getLiteAb.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import android.os.SystemClock;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.arch.http.api.Options;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.arch.quickcall.QcMarmotCode;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCallBizLogic implements IquickCallBizDelegate {
    private static final String TAG = "QuickCallBizLogic";
    private static IquickCallBizDelegate iquickCallBizDelegate;
    private static QuickCallBizLogic sInstance;
    private static Class<? extends IquickCallBizDelegate> implCls;
    /**
     * Volatile so that the fast-path check outside the lock sees the flag once another thread has
     * set it.
     */
    private static volatile boolean hasTryReflectDelegate;

    /**
     * Double-checked lazy init, so all callers share one forwarding instance.
     */
    public static QuickCallBizLogic getInstance() {
        if (sInstance == null) {
            synchronized (QuickCallBizLogic.class) {
                if (sInstance == null) {
                    sInstance = new QuickCallBizLogic();
                }
            }
        }
        return sInstance;
    }

    /**
     * Locks on the same monitor as getIquickCallBizDelegate, so a set cannot interleave with the
     * reflective attempt. A second set after a delegate exists is ignored.
     */
    public void setIquickCallBizDelegate(IquickCallBizDelegate iquickCallBizDelegate) {
        synchronized (this) {
            if (QuickCallBizLogic.iquickCallBizDelegate == null) {
                QuickCallBizLogic.iquickCallBizDelegate = iquickCallBizDelegate;
                Logger.info(TAG, "setIquickCallBizDelegate");
            }
        }
    }

    /**
     * Reflection is tried at most once per process; hasTryReflectDelegate is set after trying, so
     * a failure is not retried and the delegate stays null.
     */
    public IquickCallBizDelegate getIquickCallBizDelegate() {
        if (!hasTryReflectDelegate) {
            // The time is taken before entering the lock, so the logged cost also counts any wait
            // for the monitor.
            long start = SystemClock.elapsedRealtime();
            synchronized (this) {
                if (!hasTryReflectDelegate) {
                    try {
                        // A delegate set earlier skips reflection, but the flag below is still
                        // set, so no later reflection will run.
                        if (iquickCallBizDelegate == null) {
                            // Any Throwable from this instantiation is caught below, which leaves
                            // the delegate null.
                            IquickCallBizDelegate iquickCallBizImpl = implCls.newInstance();
                            if (iquickCallBizImpl != null) {
                                iquickCallBizDelegate = iquickCallBizImpl;
                                Logger.info(TAG, "use reflect to create IquickCallBizDelegate,cost:%d", SystemClock.elapsedRealtime() - start);
                            }
                        }
                    } catch (Throwable e) {
                        // The error is reported only when this AB switch is on (default false);
                        // the log line after the block runs either way.
                        if (AbTest.instance().isFlowControl("ab_enable_report_reflect_throwable_for_C_biz", false)) {
                            Map<String, String> errorTags = new HashMap<>();
                            errorTags.put("scene", "getIquickCallBizDelegate");
                            errorTags.put("errorMsg", e.getMessage());
                            ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder().withModule(QcMarmotCode.QcMarmotCode30308.MODULE)
                                    .withErrorCode(QcMarmotCode.QcMarmotCode30308.QC_MARMOT_FOR_QUICKCALL_BIZLOGIC_THROWABLE)
                                    .putParams(errorTags)
                                    .build());
                        }
                        Logger.info(TAG, "getIquickCallBizDelegate e:%s", e.getMessage());
                    }
                    // Written inside the lock after the delegate field, so a thread that sees true
                    // on the fast path also sees the delegate stored here.
                    hasTryReflectDelegate = true;
                }
            }
        }

        // Each forwarding method comes through here, so this warning is logged on every call while
        // there is no delegate.
        if (iquickCallBizDelegate == null) {
            Logger.warn(TAG, "warnning,iquickCallBizDelegate = null");
        }
        return iquickCallBizDelegate;
    }

    @Override
    public Response processResponse(okhttp3.Response r, Type cls, QuickCall quickCall) {
        // The delegate is read once into a local, so the null check and the call use the same
        // reference.
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.processResponse(r, cls, quickCall);
        }
        // Null stands for no delegate, so callers of processResponse must handle a null Response.
        return null;
    }

    @Override
    public List<String> lookupIpForHost(String host) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.lookupIpForHost(host);
        }
        return null;
    }

    @Override
    public Call getWebfastCall(Request okRequest, Options options) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.getWebfastCall(okRequest, options);
        }
        return null;
    }

    @Override
    public Call getApiCall(Request okRequest, Options options) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.getApiCall(okRequest, options);
        }
        return null;
    }

    @Override
    public OkHttpClient getWebfastClient() {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.getWebfastClient();
        }
        return null;
    }

    @Override
    public void checkTagIllegalOrNot(Object tag) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            iquickCallBizDelegate.checkTagIllegalOrNot(tag);
        }

    }

    @Override
    public void qcRequestEnd(String httpStack, RequestDetailModel detailModel) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            iquickCallBizDelegate.qcRequestEnd(httpStack, detailModel);
        }
    }

    @Override
    public boolean isForeground() {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.isForeground();
        } else {
            // With no delegate, the app is treated as in the foreground.
            return true;
        }
    }

    @Override
    public boolean getLiteAb(String key, boolean defaultValue) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            return iquickCallBizDelegate.getLiteAb(key, defaultValue);
        }
        // Without a delegate the caller's default comes back, for example getLiteAb("k", false)
        // returns false.
        return defaultValue;
    }

    @Override
    public void wrapAntiToken(Request.Builder builder, Request request, boolean useWebFast){
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            // If the delegate does not override wrapAntiToken, the interface's empty default runs
            // and the builder is left unchanged.
            iquickCallBizDelegate.wrapAntiToken(builder,request,useWebFast);
        }
    }

    @Override
    public void wrapSignature(Request.Builder builder, Request request) {
        IquickCallBizDelegate iquickCallBizDelegate = getIquickCallBizDelegate();
        if (iquickCallBizDelegate != null) {
            iquickCallBizDelegate.wrapSignature(builder,request);
        }
    }
}
