/*
 * Static storage facade. It sends saves, updates, deletions, queries, key listing, trimming and
 * counting to one StorageDelegate. That delegate is created on first use from the storageClass on
 * EventHub's handler, or is a StubFactory stub when no class is set or creating one fails.
 */
package com.valdanor.pinduoduo.event.storage;

import android.util.Pair;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.stub.StubFactory;
import com.valdanor.pinduoduo.event.entity.EventReportItem;

import java.util.List;
import java.util.Set;

public class EventStorage {

    /**
     * Created once under the class lock, then reused for every call.
     */
    private static StorageDelegate delegate;

    public static void save(EventReportItem item) {
        StorageDelegate delegate = getDelegate();
        delegate.save(item);
    }

    public static void update(EventReportItem item) {
        StorageDelegate delegate = getDelegate();
        delegate.update(item);
    }

    public static void deleteById(EventReportItem item) {
        StorageDelegate delegate = getDelegate();
        // Only the item's logId reaches the delegate. The delegate is fetched first, so a null
        // item throws only after the delegate has been created.
        delegate.deleteById(item.getLogId());
    }

    /**
     * The from argument becomes the delegate's offset. For example, from=20 and limit=10 asks for
     * up to 10 items starting at position 20 for that event name and version.
     */
    public static List<? extends EventReportItem> query(String eventName, int version, int from, int limit) {
        return getDelegate().query(eventName, version, from, limit);
    }

    public static Set<Pair<String, Integer>> getKeys() {
        return getDelegate().getKeys();
    }

    /**
     * 删除事件数据（多条）
     */
    public static void deleteByIds(List<String> ids) {
        getDelegate().deleteByIds(ids);
    }

    /**
     * 删除事件数据（部分事件）
     * @param eventName 事件名称
     */
    public static void deleteByTag(String eventName) {
        getDelegate().deleteByTag(eventName);
    }

    /**
     * 裁切事件数据，事件总数超过缓存上限时删除 count 条数据
     * @param count 多余的数据数量
     */
    public static void trim(int count) {
        // EventTrimmer calls this only when the stored count exceeds the disk cache limit, passing
        // the excess, so count is positive there.
        getDelegate().trim(count);
    }

    /**
     * @return 当前存储的事件总数
     */
    public static int count() {
        return getDelegate().count();
    }

    /**
     *
     * 1. 使用外部提供的代理，如果提供了的话。当然这里还是允许抛⼀异常，则使用下方 2
     * 2. 使用被依赖的代理（自己实现的代理），
     */
    private static StorageDelegate getDelegate() {
        if (delegate != null) {
            return delegate;
        }
        synchronized (EventStorage.class) {
            if (delegate == null) {
                Class<? extends StorageDelegate> delegateClass = EventHub.getHandler().storageClass;
                if (delegateClass != null) {
                    try {
                        // This needs an accessible no-arg constructor. Any exception is printed,
                        // and the stub below is used instead.
                        delegate = delegateClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (delegate == null) {
                  // The fallback means getDelegate never returns null.
                  delegate = StubFactory.createStub(StorageDelegate.class);
                }
            }
        }
        return delegate;
    }
}
