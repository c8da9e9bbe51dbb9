/*
 * Fluent builder contract: the configuring calls return the builder itself for chaining, while
 * loadIntoAsync returns a container, addAllComponentsTo returns a list and the getters return
 * single components. Because the interface extends LegoContainerBase, any builder also counts as a
 * container.
 */
package com.valdanor.pinduoduo.lego.service;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.router.ModuleService;

import java.util.List;

import org.json.JSONObject;

/**
 * Container builder that the router resolves through ROUTE: loads a lego page by url into a
 * container (or makes its components), with custom actions and api, and calls into the page.
 */
public interface ILegoComponentContainerBuilder extends LegoContainerBase,ModuleService{
    String ROUTE = "LegoComponentContainerBuilder";

    ILegoComponentContainerBuilder url(String url);

    ILegoComponentContainerBuilder load(Context context);

    ILegoComponentContainerBuilder componentContainerListener(LegoPageListener componentContainerListener);

    /**
     * Returns a LegoContainerBase rather than the builder, unlike loadInto, so its result cannot
     * be chained.
     */
    LegoContainerBase loadIntoAsync(Context context, FragmentManager fragmentManager, int containerId);

    ILegoComponentContainerBuilder loadInto(Context context, FragmentManager fragmentManager, int containerId);

    void detachFragment();

    void dismiss();

    List<LegoComponent> addAllComponentsTo(ViewGroup viewGroup);

    ILegoComponentContainerBuilder customAction(int code, RawBridgeFunction function);

    ILegoComponentContainerBuilder customApi(LegoCustomApi api);

    LegoMarker getBundleInfo();

    LegoComponent getLegoComponent(int componentId, Object data, Integer tag);

    LegoComponent getLegoComponent(int componentId, Object data, Integer tag, int attr4, int attr10);

    /**
     * Also takes the previous component, together with an encoded key, an id and the same attr4
     * and attr10 values as the five-argument form.
     */
    LegoComponent getLegoComponent(String encodedKey, int id, Object data, Integer tag, int attr4, int attr10,
                                   LegoComponent oldComponent);

    void sendExprEvent(String eventName, Object params);

    void callFunction(Object componentID, JSONObject args);

    /**
     * callFunction returns nothing; this variant hands back the call's result as an Object.
     */
    Object callFunctionWithResult(Object componentID, JSONObject args);
}
