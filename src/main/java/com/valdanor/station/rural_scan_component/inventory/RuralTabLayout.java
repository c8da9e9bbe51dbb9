/*
 * Draws a row of equally weighted tabs from a list of titles and keeps one of them selected.
 * setTabList inflates one child per title, tags it with its index and styles tab 0 as selected. A
 * click reads that index back and calls selectTab, as does onPageSelected when this view is
 * registered as a ViewPager listener. selectTab restyles the old and new tabs, moves the stored
 * ViewPager to the new page without animation, then notifies each OnTabSelectedListener in list
 * order. curPosition is the state that both the styling and the pager move depend on.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 页面切换 TabLayout
 */
public class RuralTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    private final String logTag = "StationTabLayout";

    /**
     * Index of the selected tab. It must be set before updateTabStyle(true, ...) runs, because
     * that method moves the pager to this value, not to the index of the tab being styled.
     */
    private int curPosition = 0;

    private final List<String> tabTitles = new ArrayList<>();
    protected LinkedList<OnTabSelectedListener> tabSelectListeners = new LinkedList<>();

    public interface OnTabSelectedListener {
        /**
         * 切换tab回调
         *
         * @param position tab位置
         */
        void onTabSelected(int position);
    }

    /**
     * Only this two-argument constructor applies the horizontal, bottom-aligned, full-size setup;
     * calling the three-argument one directly skips it.
     */
    public RuralTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.BOTTOM);
    }

    public RuralTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setTabList stores the index under the view's own id as the key, so the same key
            // reads it back; tags that are not Integer are ignored.
            Object tag = v.getTag(v.getId());
            if (tag instanceof Integer) {
                int position = UnboxGuard.unboxInteger((Integer) tag);
                selectTab(position);
            }
        }
    };

    /**
     * 设置tab样式
     *
     * @param selected 是否选中
     * @param title    tab文案
     * @param tabView  tab view
     */
    private void updateTabStyle(boolean selected, String title, View tabView) {
        // A null title leaves the tab view untouched, including its selection style.
        if (title == null) {
            return;
        }
        TextView tabTitleView = tabView.findViewById(R.id.tab_title);
        NullSafeOps.safeSetText(tabTitleView, title);

        // On PDA devices the title is set to 12 dp and centred.
        if (AppInfo.isPda()) {
            tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tabTitleView.setGravity(Gravity.CENTER);
        }

        if (selected) {
            tabTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tabTitleView.setTextColor(SafeCalls.parseColorSafely("#FF333333"));
            NullSafeOps.safeSetVisibility(tabView.findViewById(R.id.tab_cursor), View.VISIBLE);
            if (viewPager != null) {
                viewPager.setCurrentItem(curPosition, false);
            }
        } else {
            tabTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tabTitleView.setTextColor(SafeCalls.parseColorSafely("#FFbcbcbc"));
            NullSafeOps.safeSetVisibility(tabView.findViewById(R.id.tab_cursor), View.GONE);
        }
    }

    private boolean hasValidCurPosition() {
        return curPosition >= 0 && curPosition < NullSafeOps.safeListSize(tabTitles);
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only stores the pager for selectTab. It does not register this view as the pager's page
     * change listener, so onPageSelected runs only if the caller adds it.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * 外部触发点击事件，记得有监听
     *
     * @param position 选中位置
     */
    public void selectTab(int position) {
        // Reselecting the current tab is logged and ignored, so listeners are not told again, and
        // a pager callback for the same page cannot loop back. After setTabList, for example,
        // selectTab(0) returns here because curPosition is already 0.
        if (curPosition == position) {
            PLog.e(logTag, "setChosenTabBackground curPosition == pos ==" + position);
            return;
        }

        // Out-of-range positions are rejected before any state changes.
        if (position < 0 || position >= NullSafeOps.safeListSize(tabTitles)) {
            return;
        }
        // With tabs A and B and tab 0 selected, selectTab(1) unstyles child 0, sets curPosition to
        // 1, styles child 1, moves the pager to page 1, then tells each listener 1.
        if (hasValidCurPosition()) {
            updateTabStyle(false, NullSafeOps.safeListGet(tabTitles, curPosition), getChildAt(curPosition));
        }
        curPosition = position;
        updateTabStyle(true, NullSafeOps.safeListGet(tabTitles, position), getChildAt(position));

        //通知监听
        for (OnTabSelectedListener tabSelectListener : tabSelectListeners) {
            tabSelectListener.onTabSelected(curPosition);
        }
    }

    public int getCurPosition() {
        return curPosition;
    }

    /**
     * 设置数据
     *
     * @param tabsList 数据
     */
    public void setTabList(List<String> tabsList) {
        if (tabsList == null) {
            Logger.i(logTag, "tabsList is null");
            return;
        }
        // Replaces the titles and child views and resets the selection to 0 without notifying
        // listeners. An empty list leaves no tabs and no valid selection.
        tabTitles.clear();
        tabTitles.addAll(tabsList);
        removeAllViews();
        curPosition = 0;
        for (int i = 0; i < NullSafeOps.safeListSize(tabsList); i++) {
            String title = NullSafeOps.safeListGet(tabsList, i);
            View childView = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, this, false);
            childView.findViewById(R.id.tab_cursor).setBackgroundResource(R.drawable.bg_tab_select_red);

            updateTabStyle(i == curPosition, title, childView);

            childView.setOnClickListener(tabClickListener);

            childView.setTag(childView.getId(), i);
            ((LinearLayout.LayoutParams) childView.getLayoutParams()).weight = 1;
            // Each tab gets weight 1, so the row is split evenly. The child index equals the title
            // index, which selectTab relies on through getChildAt.
            addView(childView, i);
        }
    }

}
