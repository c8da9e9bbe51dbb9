/*
 * Keeps registered player listeners both as a list, re-sorted by ListenerComparator after each
 * addition, and as a map keyed by name that is used for contains lookups. releaseAll walks the
 * list calling release on each listener, then empties both collections, so listeners are released
 * in the list's sorted order.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pddplayerkit.event2.ListenerComparator;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 监听器注册表实现
 * 实现 ListenerRegistry 接口，管理播放器事件监听器的注册和释放
 */
public class ListenerRegistryImpl implements ListenerRegistry {
    /**
     * 监听器列表（按 ListenerComparator 排序）
     */
    protected List<PlayerEventListener> listeners = new ArrayList<>();
    
    /**
     * 监听器映射表（按名称索引）
     */
    protected Map<String, PlayerEventListener> listenerMap = new HashMap<>();

    /**
     * 注册监听器
     * @param name 监听器名称
     * @param listener 监听器实例
     */
    @Override
    public void register(String name, PlayerEventListener listener) {
        // A null or empty name means the listener is added to neither the list nor the map.
        if (!TextUtils.isEmpty(name)) {
            listeners.add(listener);
            // The whole list is re-sorted on every register, so insertion order is not kept.
            Collections.sort(listeners, new ListenerComparator());
            NullSafeOps.safeMapPut(listenerMap, name, listener);
        }
    }

    /**
     * 检查是否包含指定监听器
     * @param name 监听器名称
     * @return 是否包含
     */
    @Override
    public boolean contains(String name) {
        return listenerMap.containsKey(name);
    }

    /**
     * 释放所有监听器
     */
    @Override
    public void releaseAll() {
        Iterator iterator = NullSafeOps.safeListIterator(listeners);
        while (iterator.hasNext()) {
            ((PlayerEventListener) iterator.next()).release();
        }
        // Both collections are cleared only after every release call has returned.
        listeners.clear();
        listenerMap.clear();
    }
}
