/*
 * Attaches a page's listener, actions and custom api, and creates components in three ways: plain,
 * sized, or as a child placed by parent, container id and index. It also lists the components
 * under a ViewGroup and sends named events.
 */
package com.valdanor.pinduoduo.lego.service;

import android.util.SparseArray;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;

import java.util.List;

public interface LegoComponentManager {
    void attachPage(LegoPageListener listener, SparseArray<RawBridgeFunction> actions, LegoCustomApi legoCustomApi, boolean containerInfluenceZIndex);

    LegoComponent createComponent(int uiDefId, Object props, Integer viewId);

    LegoComponent createSizedComponent(int uiDefId, Object props, Integer viewId, int width, int height);

    LegoComponent createChildComponent(String nodeName, int uiDefId, Object props, Integer parentId, int containerId, int index, LegoComponent parent);

    List<LegoComponent> getComponents(ViewGroup viewGroup);

    void sendEvent(String name, Object object);
}
