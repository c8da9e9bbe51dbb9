/*
 * Renders a template into an Android View asynchronously. renderLegoView takes a LegoInstance from
 * the LegoSDKEngine module service, registers bridge actions on it, and sets load options and a
 * render callback. Only then does it hand over the template URL and data. The actions come either
 * from the ms_op_provider module or from a local LegoOpProvider, chosen by an AB flag. Both paths
 * get the page parameters of a BaseStationActivity context, or an empty map for any other context.
 * The View reaches the caller only through onViewReady; render errors are logged and the
 * ResultCallback is not called.
 */
package com.valdanor.station.biztools.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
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
import com.valdanor.station.functional.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LegoViewWrapper {
    private static final String TAG = "StationLegoViewWrapper";
    public static void renderLegoView(Context context, String templateUrl, JSONObject data, final ResultCallback<View> callback) {
        if (EfixPatchProxy.proxyStatic(context, templateUrl, data, callback, 356).isSupported) {
            return;
        }
        // No null check guards legoInstance from setOptions onward, so the module service must
        // return an instance.
        final LegoInstance legoInstance = Router.build("LegoSDKEngine").getModuleService(ILegoModuleService.class).ofBusiness(context, ILegoModuleService.BusinessType.Net_Bar, ILegoModuleService.BusinessType.Net_Bar.value);
        Map<String, String> pageParams;
        if (context instanceof BaseStationActivity) {
            pageParams = ((BaseStationActivity) context).getPageParams();
        } else {
            pageParams = new HashMap<>();
        }
        SparseArray<RawBridgeFunction> actionArray;
        // The flag defaults to false, so the local LegoOpProvider path runs unless the flag is on.
        if (AbTest.isTrue("ab_union_lego_op_abandon_53001", false)) {
            actionArray =
                    Router.build("ms_op_provider")
                            .getModuleService(ILegoActionProvider.class)
                            .buildActions(legoInstance, null, pageParams != null ? pageParams : new HashMap<>());
        } else {
            // pageParams is assigned in two branches and so is not effectively final; this extra
            // local lets the anonymous LegoHost capture it.
            Map<String, String> finalPageParams = pageParams;
            LegoHost opHost = new LegoHost() {
                @Override
                public Map<String, String> getPageContext() {
                    return finalPageParams;
                }

                @Override
                public LegoContext getLegoContext() {
                    PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 377);
                    if (patchResult.isSupported) {
                        return (LegoContext) patchResult.result;
                    }
                    // The context is read from the instance at each call rather than captured when
                    // the host is built.
                    return legoInstance != null ? legoInstance.getLegoContext2() : null;
                }
            };
            actionArray = new LegoOpProvider(context, opHost).buildOpMap();
        }
        // Any exception while registering actions, such as a null actionArray, is logged, and
        // rendering goes on with the actions added before it.
        try {
            int length = actionArray.size();
            int i = 0;
            while (i < length) {
                // Arguments are evaluated left to right, so keyAt and valueAt both read index i
                // before it is incremented: with i = 0 the pair at 0 is added and i becomes 1.
                legoInstance.addAction(actionArray.keyAt(i), actionArray.valueAt(i++));
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        LegoLoadOptions legoLoadOptions = new LegoLoadOptions();
        legoLoadOptions.setShowLoading(false);
        legoLoadOptions.setPageUrl(ILegoModuleService.BusinessType.Net_Bar.value);
        legoInstance.setOptions(legoLoadOptions);

        legoInstance.setRenderCallback(new LegoRenderCallback() {
            @Override
            public void onViewReady(View p0) {
                if (EfixPatchProxy.proxyOneArg(p0, this, 350).isSupported) {
                    return;
                }

                if (callback != null) {
                    callback.accept(p0);
                }
            }

            @Override
            public void onError(int i, String s, Exception e) {
                if (EfixPatchProxy.proxyThreeArgs(i, s, e, this, 354).isSupported) {
                    return;
                }
                Logger.e(TAG, "setRenderListener" + " onException" + " code: " + i + ", message" + s + ", " + e);
            }
        });
        legoInstance.setTemplateUrl(templateUrl);
        legoInstance.setData(data);
    }
}
