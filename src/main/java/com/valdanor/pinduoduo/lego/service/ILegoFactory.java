/*
 * Router-resolved factory for a lego page. Its setters return the factory for chaining, and
 * loadInto or loadIntoWithTag place the page in a fragment container with a Bundle. The remaining
 * calls send notifications and events, call functions, or expose the fragment and the LegoContext.
 */
package com.valdanor.pinduoduo.lego.service;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.valdanor.pinduoduo.lego.service.events.LegoLifecycleListener;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.router.ModuleService;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

public interface ILegoFactory extends ModuleService {
    String ROUTE = "LegoFactory";

    ILegoFactory listener(LegoLifecycleListener listener);

    ILegoFactory url(String url);

    ILegoFactory data(JSONObject data);

    void dismiss();

    ILegoFactory loadInto(Context context, android.support.v4.app.FragmentManager fragmentManager, int containerId, Bundle bundle);

    /**
     * Like loadInto, but also passes a fragment tag with the container id.
     */
    ILegoFactory loadIntoWithTag(Context context, android.support.v4.app.FragmentManager fragmentManager, int containerId, String fragmentTag, Bundle bundle);

    ILegoFactory customApi(LegoCustomApi customApi);

    ILegoFactory customAction(int funcID, RawBridgeFunction rawBridgeFunction);

    /**
     * Takes a RequestInfoProvider for the page context to delegate to.
     */
    ILegoFactory pageContextDelegate(RequestInfoProvider requestInfoProvider);

    void sendNotification(String type, Object v1);

    void sendExprEvent(String type, Object param);

    Fragment getFragment();

    void callFunction(Object funcId, JSONObject params) throws CallJSException;

    LegoContext getLegoContext();
}
