package com.valdanor.pinduoduo.event.storage;

import android.util.Pair;

import com.valdanor.pinduoduo.event.entity.EventReportItem;

import java.util.List;
import java.util.Set;

/**
 * Storage back end for event records; update and deleteById do nothing unless overridden.
 */
public interface StorageDelegate {

    /**
     * 保存事件数据
     */
    void save(EventReportItem item);

    /**
     * 更新事件数据
     */
    default void update(EventReportItem item) {

    }

    /**
     * 删除事件数据
     */
    default void deleteById(String logId) {

    }

    /**
     * 查询事件数据
     *
     * @param eventName 事件名
     * @param version   事件版本
     * @param offset    查询起始位置
     * @param limit     查询数量
     * @return 查询到的数据
     */
    List<? extends EventReportItem> query(String eventName, int version, int offset, int limit);

    /**
     * 查询本地库里的所有 key
     */
    Set<Pair<String, Integer>> getKeys();

    /**
     * 整条的删除
     * @param ids 要删除的数据 @logId
     */
    void deleteByIds(List<String> ids);

    /**
     * 特定event的删除
     * @param event 要删除的事件
     */
    void deleteByTag(String event);

    /**
     * 淘汰数据
     *
     * @param count 淘汰数量
     */
    void trim(int count);

    /**
     * @return 当前存储的事件总数
     */
    int count();


}
