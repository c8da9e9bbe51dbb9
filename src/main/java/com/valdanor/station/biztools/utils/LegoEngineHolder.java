/*
 * Keeps one Lego rendering engine for a host screen and rebuilds it only when the template bundle
 * changes. bindTemplate is the entry point: it destroys the engine for an empty template, calls
 * createEngine when the hash is new or missing, and otherwise pushes new data into the current
 * engine. createEngine registers bridge actions, load options and a render callback on the new
 * engine before it sets the template and data. The render callback then forwards the ready view,
 * or the error, to the caller's RenderCallback. Each method of the holder and of its anonymous
 * callbacks first asks EfixPatchProxy, and defers to it when it reports support.
 */
package com.valdanor.station.biztools.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.lego.service.ILegoActionProvider;
import com.valdanor.pinduoduo.lego.service.ILegoModuleService;
import com.valdanor.pinduoduo.lego.service.LegoInstance;
import com.valdanor.pinduoduo.lego.service.LegoLoadOptions;
import com.valdanor.pinduoduo.lego.service.LegoRenderCallback;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.lego.LegoHost;
import com.valdanor.station.biztools.lego.LegoOpProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LegoEngineHolder {
    private Context context;
    private LegoInstance engine;
    private String bundleHash;
    /**
     * Holds the page parameters given to the bridge actions. It is always a private copy, so later
     * changes the caller makes to its own map do not reach the engine.
     */
    private Map<String, String> params;

    public LegoEngineHolder(Context context, Map<String, String> params) {
        // hotfix hook: an installed patch may take over this method
        if (EfixPatchProxy.proxyTwoArgs(context, params, this, 355).isSupported) {
            return;
        }
        this.context = context;
        // The order of choice is the explicit params first, then the activity's page params when
        // the context is a BaseStationActivity, otherwise an empty map.
        if (params != null) {
            this.params = new HashMap<>(params);
        } else if (context instanceof BaseStationActivity) {
            this.params = new HashMap<>(((BaseStationActivity) context).getPageParams());
        } else {
            this.params = new HashMap<>();
        }
    }

    private void createEngine(final String template, final JSONObject data, final RenderCallback callback) {
        if (EfixPatchProxy.proxyThreeArgs(template, data, callback, this, 380).isSupported) {
            return;
        }
        // The previous engine is called and released before a new one is built, so the holder
        // keeps at most one engine.
        if (engine != null) {
            engine.start();
            engine = null;
        }
        final LegoInstance newEngine = Router.build("LegoSDKEngine")
                .getModuleService(ILegoModuleService.class)
                .ofBusiness(context, ILegoModuleService.BusinessType.Net_Bar, ILegoModuleService.BusinessType.Net_Bar.value);
        engine = newEngine;
        SparseArray<RawBridgeFunction> actions;
        // The AB flag picks the action source: off, which is the default, builds the op map with
        // LegoOpProvider; on asks the ms_op_provider service instead.
        if (!AbTest.isTrue("ab_union_lego_op_abandon_53001", false)) {
            actions = new LegoOpProvider(context, new LegoHost() {
                @Override
                public Map<String, String> getPageContext() {
                    PatchResult result = EfixPatchProxy.proxyNoArgs(this, 338);
                    if (result.isSupported) {
                        return (Map) result.result;
                    }
                    return params;
                }

                @Override
                public LegoContext getLegoContext() {
                    PatchResult result = EfixPatchProxy.proxyNoArgs(this, 340);
                    if (result.isSupported) {
                        return (LegoContext) result.result;
                    }
                    // Uses the captured newEngine rather than the engine field, so the host keeps
                    // pointing at the engine it was built with even after a later rebuild.
                    if (newEngine != null) {
                        return newEngine.getLegoContext2();
                    }
                    return null;
                }
            }).buildOpMap();
        } else {
            actions = Router.build("ms_op_provider").getModuleService(ILegoActionProvider.class).buildActions(
                    newEngine, null, params);
        }
        // A failure while registering actions, including a null map, is logged, and rendering goes
        // on with whatever actions were added.
        try {
            int size = actions.size();
            for (int i = 0; i < size; i++) {
                int key = actions.keyAt(i);
                RawBridgeFunction action = actions.valueAt(i);
                newEngine.addAction(key, action);
            }
        } catch (Exception e) {
            Logger.e("LegoSdkEngineHolder", e);
        }

        LegoLoadOptions options = new LegoLoadOptions();
        options.setShowLoading(false);
        options.setPageUrl(ILegoModuleService.BusinessType.Net_Bar.value);
        newEngine.setOptions(options);

        newEngine.setRenderCallback(new LegoRenderCallback() {

            @Override
            public void onViewReady(View view) {
                if (EfixPatchProxy.proxyOneArg(view, this, 339).isSupported) {
                    return;
                }
                if (callback != null) {
                    callback.onRendered(view, newEngine.getLegoContext2());
                }
            }

            @Override
            public void onError(int errCode, String errMsg, Exception exception) {
                if (EfixPatchProxy.proxyThreeArgs(errCode, errMsg, exception, this, 341).isSupported) {
                    return;
                }
                Logger.e("LegoSdkEngineHolder", "onException code: %s, message: %s, stack: %s",
                        errCode, errMsg, Log.getStackTraceString(exception));
                if (callback != null) {
                    // A null message is passed on as an empty string, so errMsg from this path is
                    // never null.
                    callback.onError(errCode, errMsg == null ? "" : errMsg, exception);
                }
            }
        });
        newEngine.setTemplateUrl(template);
        newEngine.setData(data);
    }

    public void bindTemplate(String template, String newHash, JSONObject data, RenderCallback callback) {
        if (EfixPatchProxy.proxyFourArgs(template, newHash, data, callback, this, 357).isSupported) {
            return;
        }
        if (TextUtils.isEmpty(template)) {
            Logger.i("LegoSdkEngineHolder", "template empty, destroy engine");
            destroy();
            return;
        }
        // For example, with bundleHash "v1", newHash "v1" and an engine present, only the data is
        // updated. A newHash of "v2", a null or empty newHash, or having no engine all cause a
        // rebuild.
        boolean recreate = engine == null || TextUtils.isEmpty(newHash) || !TextUtils.equals(bundleHash, newHash);
        if (recreate) {
            Logger.i("LegoSdkEngineHolder", "template changed, recreate lego view, bundleHash: %s", newHash);
            bundleHash = newHash;
            createEngine(template, data, callback);
        } else {
            Logger.i("LegoSdkEngineHolder", "template unchanged, updateData");
            // With an unchanged template, null data leaves the engine's current data as it is.
            if (data != null) {
                engine.setExtras(data);
            }
        }
    }

    public void destroy() {
        if (EfixPatchProxy.proxyNoArgs(this, 383).isSupported) {
            return;
        }
        PLog.i("LegoSdkEngineHolder", "destroy");
        if (engine != null) {
            engine.start();
            engine = null;
        }
        // Together with the null engine, clearing the hash makes the next bindTemplate rebuild,
        // whatever hash it receives.
        bundleHash = null;
    }

    /**
     * Receives the outcome of a render started by createEngine: either the ready view with its
     * LegoContext, or the error code, message and exception.
     */
    public interface RenderCallback {
        void onRendered(View view, LegoContext legoContext);
        void onError(int errCode, String errMsg, Exception exception);
    }
}
