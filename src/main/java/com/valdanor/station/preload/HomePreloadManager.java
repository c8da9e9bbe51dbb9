/*
 * Warms the image cache for home-page icons during startup and records how many icons the home
 * data holds. preloadHomeData queues HomeDataPreloadRunnable on an I/O thread; the runnable reads
 * cached or freshly loaded home data for the user type, stores the icon count in static fields
 * that getIconCount returns, and preloads up to getMaxPreloadCount icons whose URLs are not keys
 * of the two static URL-to-drawable maps. Elder mode, PDA devices and display height decide that
 * limit.
 */
package com.valdanor.station.preload;

import android.app.PddActivityThread;
import android.os.Process;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.elder.ElderUtil;
import com.valdanor.station.biztools.entity.RuralHomeData;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.preload.cache.HomeTargetCacheLoader;
import com.valdanor.station.preload.cache.RuralHomeCacheLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePreloadManager {

  /**
   * Volatile so the double-checked lock in getInstance publishes a fully built instance.
   */
  private static volatile HomePreloadManager instance;

  /**
   * Icons whose URL is a key here, or in ruralIconUrls for rural data, are skipped by the preload;
   * each key maps to a drawable resource.
   */
  public static final Map<String, Integer> homeIconUrls = new HashMap<String, Integer>();

  public static final Map<String, Integer> ruralIconUrls = new HashMap<String, Integer>();

  static {
    NullSafeOps.safeMapPut(homeIconUrls, "https://promotion.pddpic.com/promo/mdkd/e77026f2-2656-4ebf-a269-47547fdfe10d.png", R.drawable.home_icon_1);
    NullSafeOps.safeMapPut(homeIconUrls, "https://promotion.pddpic.com/promo/mdkd/93bfe967-d73b-4471-b8e8-733157c8f419.png", R.drawable.home_icon_2);
    NullSafeOps.safeMapPut(homeIconUrls, "https://promotion.pddpic.com/promo/mdkd/b792b27b-c3b0-4e9a-a712-9ee170536589.png", R.drawable.home_icon_3);
    NullSafeOps.safeMapPut(homeIconUrls, "https://promotion.pddpic.com/promo/mdkd/120a6039-8011-4e40-82ca-3bf74c67318f.png", R.drawable.home_icon_4);

    NullSafeOps.safeMapPut(ruralIconUrls, "https://commimg.pddpic.com/upload/mdkd/317cb321-4d49-418b-b202-f3da19c37d69.png.slim.png", R.drawable.rural_home_icon_1);
    NullSafeOps.safeMapPut(ruralIconUrls, "https://commimg.pddpic.com/upload/mdkd/2ccf9bcf-4eb4-458d-b7dc-6a2da6e95a03.png.slim.png", R.drawable.rural_home_icon_2);
    NullSafeOps.safeMapPut(ruralIconUrls, "https://commimg.pddpic.com/upload/mdkd/b4959c62-de55-4914-9b28-faf18881c0b0.png.slim.png", R.drawable.rural_home_icon_3);
    NullSafeOps.safeMapPut(ruralIconUrls, "https://commimg.pddpic.com/upload/mdkd/094d1ffc-944f-4f8d-9e08-acfc43cb2570.png.slim.png", R.drawable.rural_home_icon_4);
  }

  public static HomePreloadManager getInstance() {
    if (instance == null) {
      synchronized (HomePreloadManager.class) {
        if (instance == null) {
          instance = new HomePreloadManager();
        }
      }
    }
    return instance;
  }

  /**
   * Written by the preload runnable and zero until it has stored a count.
   */
  private static int menuCount;
  private static int operateModuleCount;

  public static int getIconCount(boolean isHomePage) {
    return isHomePage ? menuCount : operateModuleCount;
  }

  /**
   * Picks how many icons to preload from display height: elder mode allows 12, 15 or 18, normal
   * mode 12, 16 or 20, and PDA devices get the top value. Example: a normal-mode phone with height
   * 2000 is not below 1900 but is below 2200, so 16.
   */
  public static int getMaxPreloadCount(boolean isHomePage, boolean isElder) {
    if (isElder) {
      if (AppInfo.isPda()) {
        return 18;
      } else {
        if (ScreenUtil.getDisplayHeight() < 2000) {
          return 12;
        } else if (ScreenUtil.getDisplayHeight() < 2300) {
          return 15;
        } else {
          return 18;
        }
      }
    } else {
      if (AppInfo.isPda()) {
        return 20;
      } else {
        if (ScreenUtil.getDisplayHeight() < 1900) {
          return 12;
        } else if (ScreenUtil.getDisplayHeight() < 2200) {
          return 16;
        } else {
          return 20;
        }
      }
    }
  }


  public void preloadHomeData() {
    ThreadPool.getInstance().ioTask(ThreadBiz.Startup, "preload#HomeDataPreloadRunnable", new HomeDataPreloadRunnable());
  }

  public static class HomeDataPreloadRunnable implements Runnable {

    @Override
    public void run() {
      if (EfixPatchProxy.dispatch(this, 1107).intercepted) {
        return;
      }

      try {
        boolean isElder = ElderUtil.isElderMode();
        // Raises this thread's priority while preloading; the finally block restores the default
        // even after an exception.
        Process.setThreadPriority(-10);
        if (AppSession.getInstance().getUserInfo().getUserType() == 1) {
          // Cached data is preferred and load runs only when none is held; a null result skips
          // preloading entirely.
          TargetResponse response = HomeTargetCacheLoader.getInstance().getCached();
          if (response == null) {
            response = HomeTargetCacheLoader.getInstance().load();
          }
          if (response != null && response.result != null && response.result.menu_list != null) {
            // Stores the full menu size, not the number preloaded, so getIconCount can exceed
            // getMaxPreloadCount.
            menuCount = response.result.menu_list.size();
            // Stops at whichever is smaller, the menu size or the device limit: 25 menus with a
            // limit of 16 preload indices 0 to 15.
            for (int i = 0; i < menuCount && i < getMaxPreloadCount(true, isElder); i++) {
              if (!HomePreloadManager.homeIconUrls.containsKey(response.result.menu_list.get(i).icon)) {
                // Decodes to 32 dp squares in elder mode and 26 dp otherwise.
                GlideUtils.with(PddActivityThread.getApplication())
                    .load(response.result.menu_list.get(i).icon)
                    .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                    .decodeDesiredSize(ScreenUtil.dip2px(isElder ? 32.0F : 26.0F), ScreenUtil.dip2px(isElder ? 32.0F : 26.0F))
                    .childThreadPreload()
                    .preload();
              }
            }
          }
        } else if (AppSession.getInstance().getUserInfo().getUserType() == 2) {//农村站的用户，值为2
          RuralHomeData data = RuralHomeCacheLoader.getInstance().getCached();
          if (data == null) {
            data = RuralHomeCacheLoader.getInstance().load();
          }
          if (data != null && data.result != null && data.result.modules != null && data.result.modules.operateModules != null) {
            operateModuleCount = data.result.modules.operateModules.size();
            // Same bound as the home menu loop, but rural icons decode at 44 dp whatever the mode.
            for (int i = 0; i < operateModuleCount && i < getMaxPreloadCount(false, isElder); i++) {
              if (!HomePreloadManager.ruralIconUrls.containsKey(data.result.modules.operateModules.get(i).icon)) {
                GlideUtils.with(PddActivityThread.getApplication())
                    .load(data.result.modules.operateModules.get(i).icon)
                    .imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN)
                    .decodeDesiredSize(ScreenUtil.dip2px(44.0F), ScreenUtil.dip2px(44.0F))
                    .childThreadPreload()
                    .preload();
              }
            }
          }
        }
      } catch (Exception e) {
        // Any exception from loading or preloading is logged and swallowed.
        PLog.e("HomePreloadManager", Log.getStackTraceString(e));
      } finally {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
      }
    }
  }

  /**
   * Twenty view ids in module order, as many as the largest limit getMaxPreloadCount returns.
   */
  public static List<Integer> iconResIds = Arrays.asList(R.id.home_module1, R.id.home_module2, R.id.home_module3, R.id.home_module4,
      R.id.home_module5, R.id.home_module6, R.id.home_module7, R.id.home_module8, R.id.home_module9, R.id.home_module10,
      R.id.home_module11, R.id.home_module12, R.id.home_module13, R.id.home_module14, R.id.home_module15, R.id.home_module16,
      R.id.home_module17, R.id.home_module18, R.id.home_module19, R.id.home_module20);
}
