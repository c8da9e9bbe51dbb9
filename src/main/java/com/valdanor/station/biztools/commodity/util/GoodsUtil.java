/*
 * Static helpers for the goods screens: a cached switch that says whether the goods module is
 * closed, the first visible adapter position of a list, showing or hiding views, and an
 * ExciteDialog shown at most once per day. setViewVisibleWithBar also switches the status bar when
 * the activity is a BaseStationActivity.
 */
package com.valdanor.station.biztools.commodity.util;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.android.common.prefs.StationPrefs;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.commodity.ui.dialog.ExciteDialog;
import com.valdanor.station.functional.DateTimeUtil;

import java.util.Map;

public class GoodsUtil {

    /**
     * Null until first read; after that the AbTest value is reused for the rest of the process.
     */
    private static Boolean abGoodsModuleClosed = null;

    //返回true关闭模块，false否则
    public static boolean isGoodsModuleClosed() {
        if (abGoodsModuleClosed == null) {
            abGoodsModuleClosed = AbTest.isTrue("ab_good_module_close_30010", false);
            Logger.i("GoodsUtil", "abGoodsModuleClose:" + UnboxGuard.unboxBoolean(abGoodsModuleClosed));
        }
        return UnboxGuard.unboxBoolean(abGoodsModuleClosed);
    }

    public static int getFirstVisiblePosition(RecyclerView recyclerView) {
        if (recyclerView == null) return 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return 0;
        // Stays -1 for layout managers other than the two handled below.
        int firstVisibleItem = -1;
        // GridLayoutManager extends LinearLayoutManager, so grids take this branch too.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
            firstVisibleItem = linearManager.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager gridLayoutManager = ((StaggeredGridLayoutManager) layoutManager);
            int[] last = gridLayoutManager.findFirstVisibleItemPositions(null);
            // Picks the smallest span position and ignores -1 spans, so {4, 3} gives 3 and {-1, 5}
            // gives 5; if every span is -1 the result stays Integer.MAX_VALUE.
            firstVisibleItem = Integer.MAX_VALUE;
            for (int i = 0; i < last.length; i++) {
                int value = NullSafeOps.safeArrayGet(last, i);
                if (value != -1 && value < firstVisibleItem) {
                    firstVisibleItem = value;
                }
            }
        }
        return firstVisibleItem;
    }

    public static void setViewVisibleWithBar(boolean isVisible, View view, FragmentActivity activity) {
        if (view == null) {
            return;
        }

        if (isVisible) {
            NullSafeOps.setVisibility(view, View.VISIBLE);
            updateActivityBar(true, activity);
        } else {
            NullSafeOps.setVisibility(view, View.GONE);
            updateActivityBar(false, activity);
        }
    }

    public static void setItemVisible(boolean isVisible, View view) {
        if (AbTest.isTrue("ab_pro_goodinfo_item_visible_30010", false)) {
            if (isVisible) {
                NullSafeOps.setVisibility(view, View.VISIBLE);
            } else {
                NullSafeOps.setVisibility(view, View.GONE);
            }
        } else {
            // The cast needs a view whose parent is a RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (isVisible) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                NullSafeOps.setVisibility(view, View.VISIBLE);
            } else {
                NullSafeOps.setVisibility(view, View.GONE);
                // Besides GONE, the item is shrunk to zero size; showing it restores both sides to
                // MATCH_PARENT, not to their earlier values.
                layoutParams.height = 0;
                layoutParams.width = 0;
            }
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * 展示兴奋热情Dialog
     */
    public static void showExciteDialog(FragmentManager fragmentManager, ExciteDialog.ExciteListener listener, Map<String, String> trackParams, String pageName) {
        // 若当天显示过兴奋热情，直接返回
        if (isExciteShownToday()) {
            return;
        }

        // The show time is stored before the dialog is shown, so a second call on the same day
        // returns early even if this show fails.
        StationPrefs.setExciteDialogShowTime(TimeStamp.getRealLocalTimeV2());
        PLog.i("GoodsUtil", "show excite dialog");
        ExciteDialog excite = new ExciteDialog();
        excite.setListener(listener);
        excite.setTrackParams(trackParams);
        excite.setEventName(pageName);
        excite.show(fragmentManager, "");
    }

    /**
     * 当天是否显示过兴奋热情
     */
    public static boolean isExciteShownToday() {
        // Compares the current local time with the stored time of the last show.
        return DateTimeUtil.isSameDay(TimeStamp.getRealLocalTimeV2(), StationPrefs.getExciteDialogShowTime());
    }

    private static void updateActivityBar(boolean isOpen, FragmentActivity activity) {
        // Other activities are left unchanged; an open view gets a white status bar with light
        // mode on, and a closed one gets a transparent bar with light mode off.
        if (activity instanceof BaseStationActivity) {
            BaseStationActivity baseActivity = (BaseStationActivity) activity;
            baseActivity.applyStatusBarColor(isOpen ? Color.WHITE : Color.TRANSPARENT);
            baseActivity.setLightStatusBar(isOpen);
        }
    }
}
