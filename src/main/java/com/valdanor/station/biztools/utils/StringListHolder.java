/*
 * Holds one process-wide list of strings, created lazily with double-checked locking on a volatile
 * field.
 */
package com.valdanor.station.biztools.utils;

import java.util.ArrayList;
import java.util.List;

public class StringListHolder {

    private static volatile StringListHolder instance = null;

    // 列表数据
    private List<String> items = new ArrayList<>();

    // 单例模式，获取实例
    public static StringListHolder getInstance() {
        if (instance == null) {
            synchronized (StringListHolder.class) {
                if (instance == null) {
                    instance = new StringListHolder();
                }
            }
        }
        return instance;
    }

    // 设置数据
    public void setItems(List<String> strings) {
        // Copying first keeps the call correct when strings is the list getItems returned, since
        // clearing items would otherwise empty the source too. A null argument throws.
        List<String> copy = new ArrayList<>(strings);
        items.clear();
        items.addAll(copy);
    }

    // 获取数据
    public List<String> getItems() {
        // The live list is returned, so any caller's changes are seen by every other user.
        return items;
    }
}
