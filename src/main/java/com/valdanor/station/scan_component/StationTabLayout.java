/*
 * Builds a horizontal row of equally weighted tabs from a list of titles and tracks one chosen
 * index, shown by a bold title and a visible indicator. setTabList rebuilds every child and marks
 * index 0 without notifying anyone. A tab tap or a call to setChosenTab restyles the old and new
 * tabs and then tells each entry in listeners. Child view order matches title order, which
 * getChildAt relies on.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StationTabLayout extends LinearLayout {
    private final String logTag = "StationTabLayout";
    private final List<String> tabTitles = new ArrayList<>();
    protected LinkedList<OnTabChangeListener> listeners = new LinkedList<>();
    /**
     * Starts at 0 even when there are no tabs; hasChosenTab checks it against the current title
     * count.
     */
    private int chosenPosition = 0;


    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The index stored by setTabList, keyed by the tab view's own id.
            Object object = v.getTag(v.getId());
            if (object instanceof Integer) {
                int pos = UnboxGuard.intValue((Integer) object);
                setChosenTab(pos);
            }
        }
    };

    public StationTabLayout(Context context, AttributeSet attributeSet) {
        // Only the two-argument constructor sets horizontal orientation, no child clipping,
        // full-size params and bottom gravity; the three-argument one keeps the LinearLayout
        // defaults.
        this(context, attributeSet, 0);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setGravity(Gravity.BOTTOM);
    }

    public StationTabLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void bindTab(boolean isSelected, String tab, View parent) {
        // A null title leaves the view unstyled.
        if (tab == null) {
            return;
        }
        TextView titleTV = parent.findViewById(R.id.title);

        if (titleTV != null) {
            NullSafeOps.safeSetText(titleTV, tab);
        }
        if (isSelected) {
            if (titleTV != null) {
                titleTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            NullSafeOps.safeSetVisibility(parent.findViewById(R.id.indicatorView), View.VISIBLE);
        } else {
            if (titleTV != null) {
                titleTV.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            NullSafeOps.safeSetVisibility(parent.findViewById(R.id.indicatorView), View.GONE);
        }
    }

    private boolean hasChosenTab() {
        return chosenPosition >= 0 && chosenPosition < NullSafeOps.safeListSize(tabTitles);
    }

    public void setChosenTab(int pos) {
        // Choosing the current tab again is logged and ignored, so setChosenTab(0) right after
        // setTabList notifies nobody.
        if (chosenPosition == pos) {
            PLog.e(logTag, "setChosenTabBackground curPosition == pos ==" + pos);
            return;
        }
        // An index outside the titles is ignored silently; with three tabs, 3 or -1 changes
        // nothing.
        if ((pos >= 0 && pos < NullSafeOps.safeListSize(tabTitles))) {
            if (hasChosenTab()) {
                bindTab(false, NullSafeOps.safeListGet(tabTitles, chosenPosition), getChildAt(chosenPosition));
            }
            chosenPosition = pos;
            bindTab(true, NullSafeOps.safeListGet(tabTitles, pos), getChildAt(pos));
            for (OnTabChangeListener l : listeners) {
                l.onTabChanged(chosenPosition);
            }
        }
    }

    public void setTabList(List<String> tabsList) {
        if (tabsList == null) {
            Logger.i(logTag, "tabsList is null");
            return;
        }
        tabTitles.clear();
        tabTitles.addAll(tabsList);
        removeAllViews();
        // Reset before the loop so the first tab is drawn as chosen.
        chosenPosition = 0;
        for (int i = 0; i < NullSafeOps.safeListSize(tabsList); i++) {
            String tabTitle = NullSafeOps.safeListGet(tabsList, i);

            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, this, false);
            bindTab(i == chosenPosition, tabTitle, tabView);

            // Each tab also gets its index as a tag keyed by its own id; Android tag keys must be
            // resource ids, so the root of tab_item needs an id or setTag throws.
            tabView.setOnClickListener(tabClickListener);

            //设置正确的tab暂存
            tabView.setTag(tabView.getId(), i);
            // Inflating with this layout as parent gives LinearLayout params, which makes the cast
            // hold.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            //平分宽度
            layoutParams.weight = 1f;
            addView(tabView, i);
        }
    }


    public interface OnTabChangeListener {
        void onTabChanged(int position);
    }
}
