/*
 * Backs a tabbed pager of send-order lists, with one SendListComponent per tab, and also acts as
 * the TabLayout's selection listener. The constructor picks either the full six-tab title set or
 * the compact three-tab set. That choice fixes getCount, the type-to-position table in
 * typeIndexMap, and the status type each lazily built page receives. Pages are created once by
 * instantiateItem and cached in viewMap and pageMap by position. Tab selection records
 * currentIndex, and the public refresh, filter and appoint methods forward to the cached page at
 * that index, doing nothing when it has not been built yet.
 */
package com.valdanor.station.send;

import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class SendPagerAdapter extends PagerAdapter implements OnTabSelectedListener {
    /**
     * Tab titles. The array length is the page count, so it decides how many positions the pager,
     * buildTypeIndexMap and instantiateItem walk.
     */
    private String[] titles;
    /**
     * Views already built, keyed by pager position and reused by instantiateItem.
     */
    private Map<Integer, View> viewMap;
    /**
     * Page components keyed by position. A key appears only once instantiateItem has built that
     * page, which is why each forwarding method checks the map first.
     */
    private Map<Integer, SendListComponent> pageMap;
    /**
     * Status type to tab position, filled once by buildTypeIndexMap from the constructor.
     */
    private Map<Integer, Integer> typeIndexMap;
    public boolean compactTabs;
    /**
     * Position of the selected tab, changed only by onTabSelected. It starts at 0 to match the
     * pager's initial page.
     */
    private int currentIndex;
    /**
     * State value waiting to be pushed into page 0; -1 means nothing is pending.
     */
    private int pendingSelectedState;
    private EntityCallback entityCallback;
    private AppointResultListener appointResultListener;
    private IndexCallback indexCallback;
    private android.arch.lifecycle.MutableLiveData<Integer> stateLiveData;
    private android.arch.lifecycle.LifecycleOwner lifecycleOwner;

    public SendPagerAdapter(IndexCallback indexCallback, AppointResultListener appointResultListener, TabLayout tabLayout, EntityCallback entityCallback, android.arch.lifecycle.MutableLiveData<Integer> stateLiveData, boolean compactTabs, android.arch.lifecycle.LifecycleOwner lifecycleOwner) {
        // When EfixPatchProxy reports the call as intercepted, construction stops here and none of
        // the fields below is set.
        if (EfixPatchProxy.proxyArgs(new Object[]{indexCallback, appointResultListener, tabLayout, entityCallback, stateLiveData, compactTabs ? (byte) 1 : (byte) 0, lifecycleOwner}, this, 2564).intercepted) {
            return;
        }
        this.titles = new String[]{"\u5f85\u6536\u4ef6", "\u5f85\u6838\u4ef7", "\u5f85\u652f\u4ed8", "\u5f85\u63fd\u6536", "\u5df2\u53d6\u6d88", "\u5df2\u5b8c\u6210"};
        this.viewMap = new HashMap<>();
        this.pageMap = new HashMap<>();
        this.typeIndexMap = new HashMap<>();
        // Starts false so that updateTabs sees a change when the argument is true. With false, the
        // six-title array set just above stays.
        this.compactTabs = false;
        this.currentIndex = 0;
        this.pendingSelectedState = -1;
        updateTabs(compactTabs);
        if (tabLayout != null) {
            // Registers this adapter for tab events so onTabSelected keeps currentIndex in step.
            // With a null TabLayout, currentIndex stays 0.
            tabLayout.addOnTabSelectedListener(this);
        }
        this.entityCallback = entityCallback;
        this.appointResultListener = appointResultListener;
        this.indexCallback = indexCallback;
        this.stateLiveData = stateLiveData;
        this.lifecycleOwner = lifecycleOwner;
        // Runs last because it loops over getCount, which depends on the titles updateTabs has
        // just chosen.
        buildTypeIndexMap();
    }

    /**
     * Swaps the title set only on a real change. Calling it with the current mode leaves titles
     * untouched.
     */
    private void updateTabs(boolean compact) {
        if (compact != this.compactTabs) {
            this.compactTabs = compact;
            if (compact) {
                this.titles = new String[]{"\u5f85\u6536\u4ef6", "\u5df2\u5b8c\u6210", "\u5df2\u53d6\u6d88"};
            } else {
                this.titles = new String[]{"\u5f85\u6536\u4ef6", "\u5f85\u6838\u4ef7", "\u5f85\u652f\u4ed8", "\u5f85\u63fd\u6536", "\u5df2\u53d6\u6d88", "\u5df2\u5b8c\u6210"};
            }
        }
    }

    public void filterCurrentPage(String keyword) {
        if (EfixPatchProxy.proxyOneArg(keyword, this, 2603).intercepted) {
            return;
        }
        // Only a page that has already been instantiated can be filtered. Before that, the keyword
        // is dropped.
        if (this.pageMap.containsKey(this.currentIndex)) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                component.filterByKeyword(keyword);
            }
        }
    }

    public void refreshCurrentPage() {
        refreshCurrentPage(-1);
    }

    /**
     * Re-applies visibility on the current page. Only a positive tabIndex is passed to
     * setSelectedState, so 0 and the default -1 from the no-argument overload leave the page's
     * selected state alone.
     */
    public void refreshCurrentPage(int tabIndex) {
        PLog.i("ViewPagerAdapter", "refreshCurrentPage, index: " + tabIndex);
        if (this.pageMap.containsKey(this.currentIndex)) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                if (tabIndex > 0) {
                    component.setSelectedState(tabIndex);
                }
                component.updateVisibility();
            }
        }
    }

    public void refreshOnAccountChange() {
        // When this AbTest flag is on, the account change is ignored and no page is reset.
        if (AbTest.isTrue("ab_refresh_on_account_change_abort_23700", false)) {
            return;
        }
        PLog.i("ViewPagerAdapter", "refreshOnAccountChange");
        if (this.pageMap.containsKey(this.currentIndex)) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                // Passes null to resetCourier on the current page only; other cached pages are not
                // touched.
                component.resetCourier(null);
            }
        }
    }

    public void resumeFirstPage() {
        // Targets position 0 whichever tab is selected. A non-empty pageMap does not prove page 0
        // exists, so the null check below covers that case.
        if (NullSafeOps.safeMapSize(this.pageMap) > 0) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, 0);
            if (component != null) {
                component.updateVisibility();
            }
        }
    }

    // Applied to the first page the next time it is selected.
    public void setPendingSelectedState(int state) {
        this.pendingSelectedState = state;
    }

    public void requestAppoint(int index, long taskId, String empId, String empName, String empOrg) {
        if (EfixPatchProxy.proxyFiveArgs(index, taskId, empId, empName, empOrg, this, 2590).intercepted) {
            return;
        }
        // This guard compares the page count with currentIndex rather than checking the key.
        // Example: pages built at positions 0 and 2 with currentIndex 1 gives size 2 > 1, but
        // get(1) returns null, so nothing is forwarded.
        if (NullSafeOps.safeMapSize(this.pageMap) > this.currentIndex) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                component.requestAppoint(index, taskId, empId, empName, empOrg);
            }
        }
    }

    public void setRefreshFlags(boolean refreshFlag, boolean resetFlag) {
        if (EfixPatchProxy.proxyTwoArgs(refreshFlag ? (byte) 1 : (byte) 0, resetFlag ? (byte) 1 : (byte) 0, this, 2595).intercepted) {
            return;
        }
        if (NullSafeOps.safeMapSize(this.pageMap) > this.currentIndex) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                component.setRefreshFlags(refreshFlag, resetFlag);
            }
        }
    }

    public void showEmptyHint(String orderUrl) {
        // Same size-then-null guard as requestAppoint; the hint goes to the current page only.
        if (NullSafeOps.safeMapSize(this.pageMap) > this.currentIndex) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, this.currentIndex);
            if (component != null) {
                component.showEmptyHint(orderUrl);
            }
        }
    }

    // Maps each order status type to the tab position that shows it.
    public void buildTypeIndexMap() {
        if (EfixPatchProxy.proxyNoArgs(this, 2610).intercepted) {
            return;
        }
        // Full mode maps positions 0..5 to types 1,2,3,9,8,7, since 12-3=9, 12-4=8 and 12-5=7.
        // Compact mode maps 0..2 to 1,11,8. The same formula is repeated in instantiateItem, and
        // the two must stay in step.
        for (int i = 0; i < getCount(); i++) {
            boolean compact = this.compactTabs;
            int type = 1;
            if (compact) {
                if (i != 0) {
                    type = i == 1 ? 11 : i == 2 ? 8 : i;
                }
            } else {
                type = i < 3 ? i + 1 : 12 - i;
            }
            // A type seen twice would keep the later position, but both modes produce distinct
            // types.
            NullSafeOps.safeMapPut(this.typeIndexMap, type, i);
        }
    }

    /**
     * Returns the adapter's own map object, so callers see and can change the live table.
     */
    public Map<Integer, Integer> getTypeIndexMap() {
        return this.typeIndexMap;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (EfixPatchProxy.proxyOneArg(tab, this, 2580).intercepted) {
            return;
        }
        // The tab position doubles as the pager position and the pageMap key.
        int position = tab.getPosition();
        this.currentIndex = position;
        if (this.pageMap.containsKey(position)) {
            SendListComponent component = (SendListComponent) NullSafeOps.safeMapGet(this.pageMap, position);
            if (component != null) {
                // Passes the fixed string "onAppear" through the filter call each time this page
                // is shown.
                component.filterByKeyword("onAppear");
                int pendingState = this.pendingSelectedState;
                // A pending state is consumed only by page 0, and only if that page already
                // exists. Selecting another tab, or page 0 before it is built, keeps the state
                // waiting.
                if (pendingState >= 0 && position == 0) {
                    component.setSelectedState(pendingState);
                    this.pendingSelectedState = -1;
                }
                component.updateVisibility();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        tab.getPosition();
    }

    @Override
    public int getCount() {
        // Gives 6 in full mode and 3 in compact mode.
        return this.titles.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's View itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(viewGroup, position, this, 2566);
        if (patchResult.intercepted) {
            return patchResult.result;
        }
        // A view already created for this position is reused, since destroyItem never removes it
        // from the pager.
        if (this.viewMap.containsKey(position)) {
            View cachedView = (View) NullSafeOps.safeMapGet(this.viewMap, position);
            if (cachedView != null) {
                return cachedView;
            }
        }
        // Same position-to-type rule as buildTypeIndexMap. For example, full-mode position 4 gives
        // 12-4=8, and compact position 1 gives 11.
        int type = this.compactTabs ? position == 0 ? 1 : position == 1 ? 11 : position == 2 ? 8 : position : position < 3 ? position + 1 : 12 - position;
        SendListComponent sendListComponent = new SendListComponent(type, this.entityCallback, this.indexCallback, this.stateLiveData, this.lifecycleOwner);
        View createView = sendListComponent.createView(viewGroup.getContext(), this.appointResultListener);
        // Both maps are written before addView, so later lookups by position find the page and its
        // view together.
        NullSafeOps.safeMapPut(this.viewMap, position, createView);
        NullSafeOps.safeMapPut(this.pageMap, position, sendListComponent);
        // The view is added to the container here and, since destroyItem is empty, never removed.
        viewGroup.addView(createView);
        return createView;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object object) {
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String[] titles = this.titles;
        // An out-of-range position gives an empty title instead of throwing.
        return position < titles.length ? titles[position] : "";
    }
}
