/*
 * Caches home-screen state in two layers: values persisted in HomeStorage.store, and static
 * in-memory copies plus process-wide maps of prebuilt views and decoded icon bitmaps. Extension
 * info and the send-tab name are stored per user id and mirrored in volatile fields. Their getters
 * read only memory, so they return null until restoreCache or a save has run. The home response
 * JSON is written on a thread-pool task after a delay and read back by user and station. A cached
 * view is handed out once, with its Context swapped for the caller's.
 */
package com.valdanor.station.biztools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.reflect.Reflector;
import com.valdanor.pinduoduo.reflect.ReflectInterceptedException;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 首页数据、View 和图标的缓存
 */
public class HomeCacheManager {
    /**
     * Static, so entries outlive any one screen until clearViewAndIconCache runs or, for views,
     * until getCachedView takes them; views are keyed by name, bitmaps by icon URL.
     */
    private static Map<String, View> viewCache = new ConcurrentHashMap<>(4);
    private static Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>(8);

    private static final String PREFIX = "home_response_cache";
    private static final String KEY_HAS_BANNER = "has_home_banner";
    private static final String KEY_STORE_EXT_INFO = "target_resp_ext_info";
    private static final String KEY_SEND_TAB_DATA = "send_tab_name";

    /**
     * TargetResponse.ExtInfo 以 JSON 形式持久化
     */
    private static volatile TargetResponse.ExtInfo cachedExtInfo;

    /**
     * In-memory copy of the per-user stored value; null until restoreCache or saveSendTabName sets
     * it.
     */
    private static volatile String sendTabName;

    /**
     * 将缓存内容从存储中恢复到内存
     */
    public static void restoreCache() {
        // Each field is loaded only while still null, so a value already in memory wins over
        // storage and repeat calls do no reads.
        if (sendTabName == null) {
            // The key is the constant with the user id appended and no separator, e.g. user 42
            // gives send_tab_name42.
            sendTabName = HomeStorage.store.getString(KEY_SEND_TAB_DATA + AppSession.getInstance().getAccount().getUserId());
            PLog.i("HomeCacheManager", "sendTabData = " + sendTabName);
        }

        if (cachedExtInfo == null) {
            cachedExtInfo = JSONFormatUtils.fromJson(loadExtInfoJson(), TargetResponse.ExtInfo.class);
        }
    }

    /**
     * 缓存存储TargetResponse.ExtInfo
     *
     * @param ext 需要缓存的对象
     */
    public static void saveExtInfo(TargetResponse.ExtInfo ext) {
        cachedExtInfo = ext;
        HomeStorage.store.putString(KEY_STORE_EXT_INFO + AppSession.getInstance().getAccount().getUserId(),
                JSONFormatUtils.toJson(ext));
    }

    public static TargetResponse.ExtInfo getExtInfo() {
        return cachedExtInfo;
    }

    public static void clearExtInfo() {
        // Only the in-memory copy is dropped; the stored JSON stays, so a later restoreCache reads
        // it back.
        cachedExtInfo = null;
    }

    public static void saveSendTabName(String sendTabNameLocal) {
        PLog.i("HomeCacheManager", "saveSendTabName = " + sendTabNameLocal);
        sendTabName = sendTabNameLocal;
        HomeStorage.store.putString(KEY_SEND_TAB_DATA + AppSession.getInstance().getAccount().getUserId(), sendTabName);
    }

    public static String getSendTabName() {
        return sendTabName;
    }

    public static boolean hasHomeBanner() {
        // This key carries no user id, so one flag is shared by every account; it is false when
        // never set.
        return HomeStorage.store.getBoolean(KEY_HAS_BANNER, false);
    }

    public static void setHasHomeBanner(boolean hasBanner) {
        HomeStorage.store.putBoolean(KEY_HAS_BANNER, hasBanner);
    }

    /**
     * 保存首页接口的数据
     *
     * @param data      数据的json
     * @param entity    数据对象
     * @param delayMills 延迟保存时间
     */
    public static void setHomeDataCache(final String data, StationBaseHttpEntity entity, long delayMills) {
        // Only successful responses with non-empty JSON get cached.
        if (TextUtils.isEmpty(data) || entity == null || !entity.success) {
            PLog.i("HomeCacheManager", "--preload--, setHomeDataCache found null, skip");
            return;
        }
        // The key is built at the time of the call, so it uses the account current at that
        // moment, not when the task runs.
        final String key = PREFIX + "_" + AppSession.getInstance().getAccount().getUserId() + "_"
                + AppSession.getInstance().getAccount().getStationId();
        // The write waits delayMills on the Tool thread pool, so a getHomeDataCache call before it
        // runs still sees the older value.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "HomeCacheManager#setHomeDataCache", new Runnable() {
            @Override
            public void run() {
                HomeStorage.store.putString(key, data);
            }
        }, delayMills);
    }

    public static String getHomeDataCache() {
        // Same key shape as setHomeDataCache: user 42 at station 7 reads home_response_cache_42_7,
        // and gets the empty-string default when nothing was saved for that pair.
        String key = PREFIX + "_" + AppSession.getInstance().getAccount().getUserId() + "_"
                + AppSession.getInstance().getAccount().getStationId();
        return HomeStorage.store.getString(key, "");
    }

    /**
     * 清除所有View和图标缓存
     */
    public static void clearViewAndIconCache() {
        try {
            viewCache.clear();
            bitmapCache.clear();
        } catch (Exception e) {
            PLog.e("HomeCacheManager",
                    "exception when clearViewAndIconCache : " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 从resource中解码并缓存ICON
     */
    public static void cacheIcon(Resources res, int iconId, String url) {
        // Ids of zero or below are skipped. The bitmap is filed under url, not iconId, so
        // getCachedIcon must be given the same url.
        if (iconId > 0) {
            Bitmap icon = BitmapFactory.decodeResource(res, iconId);
            NullSafeOps.safeMapPut(bitmapCache, url, icon);
        }

    }

    /**
     * 返回ICON，如果没有会返回空
     */
    public static Bitmap getCachedIcon(String iconUrl) {
        return (Bitmap) NullSafeOps.safeMapGet(bitmapCache, iconUrl);
    }

    public static void cacheView(String viewName, View view) {
        NullSafeOps.safeMapPut(viewCache, viewName, view);
    }

    public static View getCachedView(Context context, String viewName) {
        try {
            View view =  (View) NullSafeOps.safeMapGet(viewCache, viewName);

            if (view != null) {
                // Removed before use, so each cached view is returned at most once; another call
                // with that name returns null until cacheView runs again.
                viewCache.remove(viewName);
                // A view with no layout params gets MATCH_PARENT (-1) for both width and height.
                if (view.getLayoutParams() == null) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                }
                // If this throws, the catch below returns null, and the view has already left the
                // cache.
                resetViewContext(view, context);
            }

            return view;
        } catch (Exception e) {
            PLog.e("HomeCacheManager",
                    "exception when setting context : " + NullSafeOps.safeExceptionMessage(e));
            return null;
        }
    }

    private static String loadExtInfoJson() {
        return HomeStorage.store.getString(KEY_STORE_EXT_INFO + AppSession.getInstance().getAccount().getUserId(), "");
    }

    /**
     * A reflection failure part-way stops the walk, leaving earlier views changed and later ones
     * not, and propagates to getCachedView.
     */
    private static void resetViewContext(View view, Context context) throws ReflectInterceptedException,
            IllegalAccessException, NoSuchFieldException {
        // 通过反射把 View 的 mContext 替换为新的 context
        Reflector.of(View.class, "home").getField("mContext").set(view, context);

        // 如果view是ViewGroup，需要递归恢复子view
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                resetViewContext(child, context);
            }
        }
    }
}
