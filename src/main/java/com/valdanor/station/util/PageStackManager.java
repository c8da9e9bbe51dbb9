/*
 * Tracks the app's live activities through lifecycle callbacks, keeping two lists in creation
 * order so the last element is the top page. onActivityCreated appends a soft reference to
 * activityRefs and a PageStackItem, holding the page URL and a generated page id, to pageStack.
 * onActivityDestroyed removes the first entry in each list that points to that activity. Both
 * lists are lazily created copy-on-write lists read by all the query methods. Creation and
 * destruction also notify the optional listener with live and total counts, and every overridden
 * lifecycle event is then passed to an optional delegate.
 */
package com.valdanor.station.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.entity.ForwardProps;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 页面栈管理（创建和销毁时机）
 */
public class PageStackManager extends ActivityLifecycleAdapter {
    /**
     * Double-checked locking; volatile makes the constructed instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile PageStackManager instance;

    // 生命周期方法触发次数
    private int createdCount = 0;
    private int startedCount = 0;
    /**
     * Called after each add or remove with the live activity count and the total created count;
     * when null, no notification is made.
     */
    private PageStackListener listener;
    /**
     * Optional delegate; on create and destroy it is called only after both stacks have been
     * updated, so it sees the changed state.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * 记录被创建的activity
     * 在onActivityDestroyed中删除，该数组的size代表了正在存活的activity的数量
     */
    private volatile List<SoftReference<Activity>> activityRefs;

    /**
     * 页面栈结构
     */
    private volatile List<PageStackItem> pageStack = new CopyOnWriteArrayList<>();

    /**
     * 判断activity是否已经执行过onDestroyed
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // A null or finishing activity counts as destroyed so callers treat it as unusable; below
        // API 17 isDestroyed does not exist, so only the finishing check applies there.
        if (activity == null || activity.isFinishing()) {
            return true;
        } else {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
        }
    }

    public static PageStackManager getInstance() {
        if (instance == null) {
            synchronized (PageStackManager.class) {
                if (instance == null) {
                    instance = new PageStackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Gated by an AB flag that defaults to true; reads the top two stack entries and schedules one
     * stats report, logging rather than throwing any exception so lifecycle dispatch continues.
     */
    private void reportPageInfo() {
        boolean reportEnabled = AbTest.isTrue("ab_report_page_info_51700", true);
        if (!reportEnabled) {
            return;
        }
        try {
            List<PageStackItem> pageStackItems = getPageStack();
            String prePagePath = "";
            String curPagePath = "";
            Map<String, String> referParams = null;
            String curPageName = "";
            String prePageName = "";
            // Stack [A, B] gives B as the current page and A as the previous one; with only [A],
            // the previous URL and name stay "".
            if (pageStackItems.size() > 0) {
                PageStackItem curPage = pageStackItems.get(pageStackItems.size() - 1);
                if (curPage != null && curPage.pageInfo != null) {
                    curPagePath = curPage.pageInfo.page_url;
                    Activity activity = null;
                    if (curPage.activity != null) {
                        activity = curPage.activity.get();
                    }
                    if (activity != null && activity.getClass() != null) {
                        curPageName = activity.getClass().getSimpleName();
                        // Refer params are collected only when the top page is one of these two
                        // entry activities; otherwise null is reported.
                        if (TextUtils.equals(curPageName, "MainActivity") || TextUtils.equals(curPageName, "JumpProcessPageActivity")) {
                            referParams = PageStatsUtil.getReferParams(activity);
                        }
                    }
                }
            }

            if (pageStackItems.size() > 1) {
                PageStackItem prePage = pageStackItems.get(pageStackItems.size() - 2);
                if (prePage != null && prePage.pageInfo != null) {
                    prePagePath = prePage.pageInfo.page_url;
                    Activity activity = null;
                    if (prePage.activity != null) {
                        activity = prePage.activity.get();
                    }
                    if (activity != null && activity.getClass() != null) {
                        prePageName = activity.getClass().getSimpleName();
                    }
                }
            }

            // Values are copied into finals now, so the report describes the stack at creation
            // time even if it changes during the delay.
            final String pageUrl = curPagePath;
            final String prePageUrl = prePagePath;
            final String currentSimpleName = curPageName;
            final String prevSimpleName = prePageName;
            final Map<String, String> referParams2 = referParams;
            // Runs 3000 ms later on the tool thread pool, off the lifecycle callback.
            ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "", new Runnable() {
                @Override
                public void run() {
                    PageStatsUtil.reportPageStats(pageUrl, prePageUrl, currentSimpleName, prevSimpleName, referParams2);
                }
            },3000);

        } catch (Exception e) {
            PLog.e("StationActivityManager", Log.getStackTraceString(e));
        }
    }

    /**
     * Prefers a non-empty "url" extra on the activity's intent, then the URL inside a ForwardProps
     * serialized under "props" in the bundle; returns null when neither gives a non-empty value.
     */
    private String getPageUrl(Activity activity, Bundle bundle) {
        String ret = null;
        if (activity != null) {//从Intent中查找
            Intent intent = activity.getIntent();
            if (intent != null) {
                ret = intent.getStringExtra("url");
                if (!TextUtils.isEmpty(ret)) {
                    return ret;
                }
            }
        }

        if (bundle == null) {//从bundle中取出路由数据
            Logger.i("StationActivityManager", "add2PageStack bundle is null");
            return null;
        }
        // A value under "props" that is not a ForwardProps makes this cast throw
        // ClassCastException, which this method does not catch.
        ForwardProps forwardProps = (ForwardProps) bundle.getSerializable("props");
        if (forwardProps == null) {
            Logger.i("StationActivityManager", "add2PageStack props is null");
            return null;
        }
        ret = forwardProps.getUrl();
        if (TextUtils.isEmpty(ret)) {
            Logger.i("StationActivityManager", "add2PageStack url is null");
            return null;
        }
        return ret;
    }

    /**
     * Appends to both lists together so their order matches creation order; the URL falls back to
     * the "raw_uri" extra, which may itself be null.
     */
    private void addToPageStack(Activity activity, Bundle bundle) {
        getActivityRefs().add(new SoftReference<>(activity));
        PageStackItem pageStackItem = new PageStackItem();
        PageStackItem.PageInfo pageInfo = new PageStackItem.PageInfo();
        String pageUrl = getPageUrl(activity, bundle);
        if (pageUrl == null) {
            pageUrl = activity.getIntent().getStringExtra("raw_uri");
        }
        pageInfo.page_url = pageUrl;
        // Hashing the URL with the current time gives a different id each time the same URL is
        // opened; a null URL is concatenated as the text "null".
        pageInfo.page_id = MD5Utils.digest(pageUrl + TimeStamp.getRealLocalTimeV2());

        pageStackItem.activity = new SoftReference<>(activity);
        pageStackItem.pageInfo = pageInfo;

        Logger.i("StationActivityManager", "add2PageStack url:" + pageStackItem.pageInfo.page_url + ", pageId:" + pageStackItem.pageInfo.page_id + ", activity:" + pageStackItem.activity);
        getPageStack().add(pageStackItem);

    }

    /**
     * Iterates snapshots so removing from the live lists cannot disturb iteration; matching is by
     * identity, and only the first match in each list is removed.
     */
    private void removeFromPageStack(Activity activity) {
        Iterator<SoftReference<Activity>> refIterator = NullSafeOps.safeListIterator(copyActivityRefs());
        while (refIterator.hasNext()) {
            SoftReference<Activity> ref = refIterator.next();
            // A reference whose referent has been cleared returns null here, so it matches only a
            // null argument.
            if (ref.get() == activity) {
                getActivityRefs().remove(ref);
                break;
            }
        }

        Iterator<PageStackItem> itemIterator = NullSafeOps.safeListIterator(copyPageStack());
        while (itemIterator.hasNext()) {
            PageStackItem pageStackItem = itemIterator.next();
            if (pageStackItem != null && pageStackItem.activity != null && pageStackItem.activity.get() == activity) {
                getPageStack().remove(pageStackItem);
                break;
            }
        }
    }

    /**
     * Snapshot used so index and iterator access cannot see concurrent adds and removes.
     */
    private List<SoftReference<Activity>> copyActivityRefs() {
        return new CopyOnWriteArrayList<>(getActivityRefs());
    }

    private List<PageStackItem> copyPageStack() {
        return new CopyOnWriteArrayList<>(getPageStack());
    }

    /**
     * 根据pageId查找
     */
    public PageStackItem findPageStackItem(String pageId) {
        // Linear search from the bottom of the stack that returns the first item whose page_id
        // equals pageId under TextUtils.equals, or null.
        Iterator<PageStackItem> iterator = NullSafeOps.safeListIterator(getPageStack());
        while (iterator.hasNext()) {
            PageStackItem item = iterator.next();
            if (item != null && item.pageInfo != null) {
                if (TextUtils.equals(pageId, item.pageInfo.page_id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 找到pageId之上的activity（不包括自己），未找到pageId时返回null
     */
    public List<SoftReference<Activity>> getActivitiesAbovePage(String pageId) {
        // Walks from the top down, collecting references until the page with pageId is reached, so
        // results are top-first. For stack [A, B, C], A's id gives [C, B]; C's id gives an empty
        // list; an unknown id gives null.
        List<SoftReference<Activity>> resList = new ArrayList<>();

        List<PageStackItem> pageStack = getPageStack();
        for (int i = NullSafeOps.safeListSize(pageStack) - 1; i >= 0; i--) {
            PageStackItem item = NullSafeOps.safeListGet(pageStack, i);
            if (item == null) {
                continue;
            }
            if (item.pageInfo != null) {
                String thisPageId = item.pageInfo.page_id;
                if (TextUtils.equals(pageId, thisPageId)) {
                    return resList;
                }
            }
            if (item.activity != null) {
                resList.add(item.activity);
            }
        }
        return null;
    }

    /**
     * The field is initialized at declaration; this lazy creation only guards against it being
     * null.
     */
    public List<PageStackItem> getPageStack() {
        if (pageStack == null) {
            synchronized (PageStackManager.class) {
                if (pageStack == null) {
                    pageStack = new CopyOnWriteArrayList<>();
                }
            }
        }
        return pageStack;
    }

    /**
     * 顶层activity
     */
    public Activity getTopActivity() {
        // The last reference in creation order is the top; the result is null when the list is
        // empty or the referent has been cleared.
        List<SoftReference<Activity>> refs = copyActivityRefs();
        int size = NullSafeOps.safeListSize(refs);
        if (size == 0) {
            return null;
        }
        return NullSafeOps.safeListGet(refs, size - 1).get();
    }

    /**
     * 前一个activity
     */
    public Activity getPreviousActivity() {
        // The second-to-last reference; null when fewer than two activities are tracked.
        List<SoftReference<Activity>> refs = copyActivityRefs();
        int size = NullSafeOps.safeListSize(refs);
        if (size < 2) {
            return null;
        }
        return NullSafeOps.safeListGet(refs, size - 2).get();
    }

    /**
     * 当前存活的activity
     */
    public int getActivityCount() {
        // Created minus destroyed activities, since refs are added on create and removed on
        // destroy.
        return NullSafeOps.safeListSize(getActivityRefs());
    }

    public List<SoftReference<Activity>> getActivityRefs() {
        if (activityRefs == null) {
            synchronized (PageStackManager.class) {
                if (activityRefs == null) {
                    activityRefs = new CopyOnWriteArrayList<>();
                }
            }
        }
        return activityRefs;
    }

    /**
     * 自应用启动到目前创建的activity的数量
     */
    public int getCreatedCount() {
        // Incremented on each create and never decremented.
        return this.createdCount;
    }

    /**
     * Returns this so configuration calls can be chained.
     */
    public PageStackManager setLifecycleCallbacks(Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        this.lifecycleCallbacks = lifecycleCallbacks;
        return this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The intent's extras serve as the bundle, so both URL lookups read the same intent;
        // savedInstanceState is not used for the URL.
        addToPageStack(activity, activity != null && activity.getIntent() != null ? activity.getIntent().getExtras() : null);
        // Incremented after the add so the listener receives counts that include the new activity.
        this.createdCount++;
        if (this.listener != null) {
            listener.onStackChanged(getActivityCount(), getCreatedCount());
            listener.onActivityAdded(activity, getActivityCount(), getCreatedCount());
        }
        if (this.lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
        }

        reportPageInfo();
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removal comes first so the listener and delegate see counts that exclude the destroyed
        // activity.
        removeFromPageStack(activity);
        if (this.listener != null) {
            listener.onStackChanged(getActivityCount(), getCreatedCount());
            listener.onActivityRemoved(activity, getActivityCount(), getCreatedCount());
        }
        if (this.lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedCount++;
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedCount--;
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStopped(activity);
        }
    }

    /**
     * Only onStackChanged must be implemented; the add and remove hooks default to doing nothing.
     */
    public interface PageStackListener {
        void onStackChanged(int activityCount, int createdCount);

        default void onActivityAdded(Activity activity, int activityCount, int createdCount) {
        }

        default void onActivityRemoved(Activity activity, int activityCount, int createdCount) {
        }
    }
}
