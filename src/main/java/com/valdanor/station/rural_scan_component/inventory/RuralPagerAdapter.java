/*
 * Supplies a ViewPager with one RuralInventoryDetailsFragment per entry of statuses. Each fragment
 * gets its page's status as an argument, along with the order number, an optional number, the
 * shelf code and the bottom-bar flag. The setters and showBottom must be set before pages are
 * created, because getItem reads these fields only when the superclass first builds a position.
 * instantiateItem keeps every fragment it obtains in fragmentCache by position, and adds a cached
 * fragment back through fragmentManager if it is no longer attached. destroyItem skips the
 * superclass teardown for cached positions, so a page built once is reused rather than recreated.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuralPagerAdapter extends FragmentPagerAdapter {

    private final String TAG = "RuralViewPagerAdapter";

    /**
     * Fragments keyed by page position; this class never removes an entry, so a cached position
     * keeps the fragment it first received.
     */
    Map<Integer, Fragment> fragmentCache = new HashMap<>();
    /**
     * 当前fragment管理器
     */
    protected final FragmentManager fragmentManager;
    /**
     * Page statuses: the list size is the page count, and each value becomes that page's
     * invck_status argument.
     */
    List<Integer> statuses = new ArrayList<>();
    private List<String> numbers;
    /**
     * 是否显示可展示可提交的bottom
     */
    public boolean showBottom;

    /**
     * 盘点 订单号
     */
    private String orderSn= "";
    private ShelfCodeEntity shelfCode;

    /**
     * 构造器
     *
     * @param fm 当前fragment管理者
     */
    public RuralPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    public void setStatuses(List<Integer> statusList) {
        // A null or empty list is ignored, leaving the previous pages in place; otherwise the list
        // is copied in and the pager is told to refresh.
        if (statusList == null || NullSafeOps.safeListSize(statusList) == 0) return;
        statuses.clear();
        statuses.addAll(statusList);
        notifyDataSetChanged();
    }


    public void setNumbers(List<String> numberList) {
        this.numbers = numberList;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public void setShelfCode(ShelfCodeEntity shelfCode) {
        this.shelfCode = shelfCode;
    }

    /**
     * Produces the same tag form FragmentPagerAdapter uses for its own fragments, e.g. container
     * id 7 and item id 2 give android:switcher:7:2, so fragments added from the cache are tagged
     * like ones the superclass added.
     */
    public String makeFragmentTag(int viewPagerId, long id) {
        // 生成特定format的tag
        return "android:switcher:" + viewPagerId + ":" + id;
    }

    @Override
    public Fragment getItem(int i) {
        RuralInventoryDetailsFragment orderDetailsFragment = new RuralInventoryDetailsFragment();
        Bundle bundle = new Bundle();
        // Only the status varies by position; the order number, shelf code and bottom flag are the
        // same for every page.
        bundle.putInt("invck_status", UnboxGuard.unboxInteger(NullSafeOps.safeListGet(statuses, i)));
        bundle.putString("invck_order_sn", orderSn);
        // numbers may be unset or shorter than statuses, and pages past its size get no number
        // argument.
        if (NullSafeOps.safeListSize(numbers) > i){
            bundle.putString("number", NullSafeOps.safeListGet(numbers, i));
        }
        if (shelfCode != null) {
            bundle.putString("shelf_num", shelfCode.shelfNum);
            bundle.putString("level_num", shelfCode.levelNum);
        }
        if(showBottom){
            bundle.putBoolean("show_bottom", true);
        }
        orderDetailsFragment.setArguments(bundle);
        return orderDetailsFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // When the proxy reports the call as handled, its result is returned in place of the
        // adapter's own logic; destroyItem and getCount follow the same pattern.
        final PatchResult patchResult = EfixPatchProxy.invoke3(container, position, this, 1886);
        if (patchResult.handled) {
            return patchResult.result;
        } else {
            if (fragmentCache.containsKey(position)) {
                Fragment fragment = NullSafeOps.safeMapGet(fragmentCache, position);
                // A cached fragment that is not attached is added back synchronously with
                // commitNowAllowingStateLoss, so it is in the manager before the pager uses it,
                // even after state has been saved.
                if (!fragment.isAdded()) {
                    PLog.i(TAG, "instantiateItem addItem at " + position);

                    // Fragment 缓存功能生效时，添加fragment
                    this.fragmentManager.beginTransaction()
                            .add(container.getId(), fragment, this.makeFragmentTag(container.getId(), (long) this.getItemId(position)))
                            .commitNowAllowingStateLoss();

                }
                PLog.i(TAG, "instantiateItem from cache at " + position + " fragment=" + fragment);
                return fragment;
            } else {
                // Fragment 缓存功能未生效时，缓存fragment
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                NullSafeOps.safeMapPut(fragmentCache, position, fragment);
                PLog.i(TAG, "instantiateItem from super " + position + " fragment=" + fragment);
                return fragment;
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final PatchResult patchResult = EfixPatchProxy.invoke4(container, position, object, this, 1888);
        if (!patchResult.handled) {
            // Cached positions are never torn down by the superclass, which keeps their fragments
            // available for reuse in instantiateItem.
            if (!fragmentCache.containsKey(position)) {
                super.destroyItem(container, position, object);
            }
        }
    }

    @Override
    public int getCount() {
        final PatchResult patchResult = EfixPatchProxy.invoke1(this, 1890);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        } else {
            return NullSafeOps.safeListSize(statuses);
        }
    }
}
