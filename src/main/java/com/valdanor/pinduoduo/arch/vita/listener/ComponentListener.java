/*
 * Callback for component changes: a batch update carrying a list of string pairs, and a
 * per-component availability change with a state code.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.key.StringPair;

import java.util.List;

public interface ComponentListener {

    void onComponentsUpdated(List<StringPair> measuredComponentList);

    /**
     * @param enabled true代表组件可用，false代表组件不可用
     * @param state 状态码
     */
    void onComponentStateChanged(String compId, boolean enabled, int state);

}
