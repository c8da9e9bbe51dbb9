/*
 * Collects the launch inputs for a lego v8 page, then creates a LegoV8ContainerFragment through
 * the router and attaches it. The inputs are a url, initial JSON data, a request info provider, a
 * custom API, a lifecycle listener and custom bridge actions. The setters only store values, so
 * they must be called before loadInto or loadIntoWithTag; these hand the values to the fragment
 * through bindLaunchParams and add it synchronously. After loading, the factory keeps the fragment
 * and forwards script calls, notifications and expression events to it or its LegoContext. Each
 * forwarding method silently does nothing while no fragment is held.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melvetor.android.common.entity.ForwardProps;
import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.pinduoduo.lego.service.ILegoFactory;
import com.valdanor.pinduoduo.lego.service.LegoCustomApi;
import com.valdanor.pinduoduo.lego.service.events.LegoLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.station.RouteNavigator;

import java.util.HashMap;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

/**
 * @Description 乐高页面的Factory, 用于辅助加载一个乐高页面
 */
public class LegoFactory implements ILegoFactory {
    private static final String TAG = "LegoV8.LegoFactory";
    /**
     * Error code reported to the tracker when the route does not produce a
     * LegoV8ContainerFragment.
     */
    private static final int CODE_LEGO_CONTAINER_LOAD = 630303;

    private FragmentManager fragmentManager;
    private JSONObject initData;
    private String url;
    private LegoV8ContainerFragment fragment;
    private RequestInfoProvider pageContextUtil;
    private LegoCustomApi customAPIInjector;
    /**
     * Created by the first customAction call. It stays null if no action is registered, and is
     * then passed to the fragment as null.
     */
    private SparseArray<RawBridgeFunction> customAction2s;
    private LegoLifecycleListener legoPageListener;

    @Override
    public ILegoFactory url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public ILegoFactory pageContextDelegate(RequestInfoProvider provider) {
        this.pageContextUtil = provider;
        return this;
    }

    @Override
    public ILegoFactory listener(LegoLifecycleListener listener) {
        this.legoPageListener = listener;
        return this;
    }

    @Override
    public ILegoFactory customApi(LegoCustomApi injector) {
        this.customAPIInjector = injector;
        return this;
    }

    /**
     * Actions are keyed by method id; registering the same id again replaces the earlier action.
     */
    @Override
    public ILegoFactory customAction(int method, RawBridgeFunction action) {
        if (customAction2s == null) {
            customAction2s = new SparseArray<>();
        }
        customAction2s.put(method, action);
        return this;
    }

    /**
     * Removes the fragment immediately, even after state is saved. The fragment field is not
     * cleared, so the forwarding methods below still reach the removed fragment.
     */
    @Override
    public void dismiss() {
        if (this.fragmentManager != null && this.fragment != null) {
            this.fragmentManager.beginTransaction()
                    .remove(this.fragment)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    public ILegoFactory loadInto(Context context, FragmentManager fragmentManager, int containerId, Bundle params) {
        return loadIntoInternal(context, fragmentManager, containerId, null, params);
    }

    @Override
    public ILegoFactory loadIntoWithTag(Context context, FragmentManager fragmentManager, int containerId, String tag, Bundle params) {
        return loadIntoInternal(context, fragmentManager, containerId, tag, params);
    }

    private ILegoFactory loadIntoInternal(Context context, FragmentManager fragmentManager, int containerId, String tag,  Bundle params) {
        // Stored before route resolution, so dismiss uses this manager even if resolution then
        // fails.
        this.fragmentManager = fragmentManager;

        // A bundle is built from the stored url, under the key "props", only when the caller
        // passes null. A caller-supplied bundle is used as given, and the url is not added to it.
        if (params == null) {
            params = new Bundle();
            params.putSerializable("props", new ForwardProps(url));
        }
        // The router may return null or some other fragment type; the instanceof check below
        // separates the two paths.
        Fragment fragment = (Fragment) RouteNavigator.getInstance().buildRoute("pdd_lego_v8_container").with(params).getFragment(context);
        if (fragment instanceof LegoV8ContainerFragment) {
            this.fragment = (LegoV8ContainerFragment) fragment;
            this.fragment.bindLaunchParams(
                    this.initData,
                    this.pageContextUtil,
                    null,
                    this.customAPIInjector,
                    this.legoPageListener,
                    this.customAction2s
            );
            // A null or empty tag adds the fragment without a tag, so it can't be found later by
            // tag.
            if (TextUtils.isEmpty(tag)) {
                fragmentManager.beginTransaction()
                        .add(containerId, this.fragment)
                        .commitNowAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction()
                        .add(containerId, this.fragment, tag)
                        .commitNowAllowingStateLoss();
            }
        } else {
            // On failure the error is logged and reported to the crash plugin (unless the flag is
            // on) and to the tracker. The exception is thrown only in debuggable builds. Otherwise
            // this is returned with the fragment field unchanged, which may hold a fragment from
            // an earlier load.
            String errMsg = "LegoFactory.loadInto: not LegoV8ContainerFragment, url is " + url;
            IllegalStateException exception = new IllegalStateException(errMsg);
            PLog.e(TAG, errMsg, exception);
            if (!AbTest.isTrue("ab_lego_android_close_rhino_6120", false)) {
                CrashPlugin.getInstance().reportLego(exception);
            }
            LegoTrackerReporter.reportError(CODE_LEGO_CONTAINER_LOAD, errMsg, new HashMap<>());
            if (NewAppConfig.debuggable()) {
                throw exception;
            }
        }
        return this;
    }

    @Override
    public ILegoFactory data(JSONObject initData) {
        this.initData = initData;
        return this;
    }

    @Override
    public Fragment getFragment() {
        return this.fragment;
    }

    @Override
    public LegoContext getLegoContext() {
        return this.fragment != null ? this.fragment.getLegoContext() : null;
    }

    /**
     * The callback is cast to Parser.Node, so any other type throws ClassCastException. The call
     * is skipped silently when there is no fragment, context or script engine.
     */
    @Override
    public void callFunction(Object callback, JSONObject jsonObject) throws CallJSException {
        if (this.fragment != null) {
            LegoContext legoContext = this.fragment.getLegoContext();
            if (legoContext != null && legoContext.getScriptEngine() != null) {
                ExpressionEvaluator engine = legoContext.getScriptEngine();
                engine.evaluateNodeWithJson((Parser.Node) callback, jsonObject);
            }
        }
    }

    @Override
    public void sendNotification(String action, Object data) {
        if (this.fragment != null) {
            this.fragment.sendNotification(action, data);
        }
    }

    /**
     * The action is prefixed before the registered function is called. Example: "refresh" becomes
     * "native/refresh".
     */
    @Override
    public void sendExprEvent(String action, Object data) {
        if (this.fragment != null && this.fragment.getLegoContext() != null) {
            this.fragment.getLegoContext().callRegisterFunctionWithArg("native/" + action, data);
        }
    }
}
