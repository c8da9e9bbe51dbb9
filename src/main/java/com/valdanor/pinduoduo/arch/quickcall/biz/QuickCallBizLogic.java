/*
 * Process-wide BizDelegate that forwards each of its twelve interface methods to one underlying
 * delegate obtained through getDelegate. When no delegate is available, each method falls back:
 * void hooks do nothing, getConfigString returns an empty string, isDowngraded and
 * isFallbackEnabled return false, getLiteAb returns defaultValue, and the Call and response
 * methods return null. The delegate is either installed by setDelegate or created once by
 * reflection from delegateClass on the first getDelegate call; both paths lock on the singleton
 * instance.
 */
package com.valdanor.pinduoduo.arch.quickcall.biz;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QcMarmotCode;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallException;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class QuickCallBizLogic implements BizDelegate {
    /**
     * Lazily created by getInstance with double-checked locking; volatile so a thread that sees it
     * non-null also sees it fully constructed.
     */
    private static volatile QuickCallBizLogic instance = null;
    /**
     * Volatile because getDelegate reads it outside the lock on every call; once it is non-null,
     * nothing in this class replaces it.
     */
    private static volatile BizDelegate delegate = null;
    /**
     * Set to true after the first reflective creation attempt, whether it succeeded or failed, so
     * that attempt and its error report happen at most once.
     */
    private static volatile boolean delegateLoaded = false;
    /**
     * Instantiated with Class.newInstance, so it needs an accessible no-argument constructor; any
     * failure lands in the catch in getDelegate.
     */
    private static Class<? extends BizDelegate> delegateClass = null;

    public static QuickCallBizLogic getInstance() {
        if (instance == null) {
            synchronized (QuickCallBizLogic.class) {
                if (instance == null) {
                    instance = new QuickCallBizLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public void onEvent(Object message) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            tempDelegate.onEvent(message);
        }
    }

    @Override
    public void onRequestStart(Request.Builder builder, Request request, boolean isWebfast) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            tempDelegate.onRequestStart(builder, request, isWebfast);
        }
    }


    @Override
    public void onRequestReady(Request.Builder builder, Request request){
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            tempDelegate.onRequestReady(builder, request);
        }
    }


    @Override
    public String getConfigString(String key) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.getConfigString(key);
        }
        return "";
    }


    @Override
    public void onReset() {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            tempDelegate.onReset();
        }
    }




    @Override
    public boolean isDowngraded() {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.isDowngraded();
        }
        return false;
    }

    @Override
    public boolean isFallbackEnabled() {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.isFallbackEnabled();
        }
        return false;
    }

    @Override
    public Call getApiCall(Request request, Options options) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.getApiCall(request, options);
        }
        return null;
    }

    @Override
    public boolean getLiteAb(String key, boolean defaultValue) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.getLiteAb(key, defaultValue);
        }
        // Without a delegate the caller's default comes back unchanged, e.g. getLiteAb(key, true)
        // yields true.
        return defaultValue;
    }

    @Override
    public Call getWebfastCall(Request request, Options options) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.getWebfastCall(request, options);
        }
        return null;
    }


    /**
     * Installs bizDelegate only while no delegate is set, and later calls are then ignored. This
     * still takes effect after getDelegate has run, because getDelegate returns the field on every
     * call rather than a cached copy.
     */
    public void setDelegate(BizDelegate bizDelegate) {
        synchronized (this) {
            if (delegate == null) {
                delegate = bizDelegate;
                Logger.i("QuickCallBizLogic","setIquickCallBizDelegate");
            }
        }
    }

    /**
     * Returns the delegate, creating it from delegateClass on the first call if setDelegate has
     * not supplied one. The double check of delegateLoaded keeps every call after the first off
     * the lock.
     */
    public BizDelegate getDelegate() {
        if (!delegateLoaded) {
            // Taken before the lock, so the logged cost includes any wait for it.
            long start = SystemClock.elapsedRealtime();
            synchronized (this) {
                if (!delegateLoaded) {
                    try {
                        if (delegate == null) {
                            BizDelegate tempBizDelegate = delegateClass.newInstance();
                            if (tempBizDelegate != null) {
                                delegate = tempBizDelegate;
                                Logger.i("QuickCallBizLogic","use reflect to create IquickCallBizDelegate,cost:%d" ,   SystemClock.elapsedRealtime()-start);
                            }
                        }
                    } catch (Throwable throwable) {
                        HashMap<String, String> tags = new HashMap<String, String>();
                        tags.put("scene", "getIquickCallBizDelegate");
                        tags.put("errorMsg", throwable.getMessage());
                        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder().withModule(QcMarmotCode.QcMarmotCode30308.MODULE).withErrorCode(QcMarmotCode.QcMarmotCode30308.QC_MARMOT_FOR_QUICKCALL_BIZLOGIC_THROWABLE).setTags(tags).build();
                        ITracker.PMMReport().reportError(errorReport);
                        Logger.i("QuickCallBizLogic","getIquickCallBizDelegate e:%s"  , throwable.getMessage());
                    }
                    delegateLoaded = true;
                }

            }
        }

        // Logged on every call while no delegate exists, not only on the first.
        if(delegate == null){
            Logger.w("QuickCallBizLogic","warnning,iquickCallBizDelegate = null" );
        }
        return delegate;
    }

    @Override
    public HttpErrorResponse processResponse(Response response, Type type, QuickCall quickCall) throws QuickCallException {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            return tempDelegate.processResponse(response, type, quickCall);
        }
        return null;
    }

    @Override
    public void qcRequestEnd(String msg, RequestDetailModel requestDetailModel) {
        BizDelegate tempDelegate = getDelegate();
        if (tempDelegate != null) {
            tempDelegate.qcRequestEnd(msg, requestDetailModel);
        }
    }
}
