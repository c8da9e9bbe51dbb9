/*
 * Shows a two-page tab pager of send-home package lists and keeps the tab titles in step with each
 * page's upload count. instantiateItem builds a SendHomeListComponent for each position and caches
 * both its view and the component by index. The component reports back through PageCallback: a
 * status string is added to that page's title and the pager is refreshed, and a data change
 * reloads page 1's list. Tab selection passes the chosen index to the cached component so each
 * page knows which tab is showing.
 */
package com.valdanor.station.send_home.batch_sign;

import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.base.activity.BaseStationActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the TabLayout listener, so it must be registered on the same TabLayout that hosts
 * this adapter's pages.
 */
public class BatchSignPagerAdapter extends PagerAdapter implements OnTabSelectedListener {

    private FragmentActivity activity;
    /**
     * Fixed titles that the upload-count suffix is appended to, so repeated updates never pile up
     * suffixes.
     */
    private String[] baseTitles = new String[]{"待上传", "上传失败"};
    /**
     * Titles actually shown; each entry is rebuilt from baseTitles whenever its page reports a
     * status.
     */
    private String[] tabTitles = new String[]{"待上传", "上传失败"};
    /**
     * Views and components keyed by page index (0 or 1), filled once per position by
     * instantiateItem.
     */
    private Map<Integer, View> pageViews = new HashMap<>();
    private Map<Integer, SendHomeListComponent> pageObjects = new HashMap<>();
    private int currentPosition = 0;

    public BatchSignPagerAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        currentPosition = tab.getPosition();
        // The size check skips the lookup until enough pages exist; for example, selecting tab 1
        // while only page 0 is cached leaves the component untouched.
        if (NullSafeOps.safeMapSize(pageObjects) > currentPosition) {
            SendHomeListComponent component = NullSafeOps.safeMapGet(pageObjects, currentPosition);
            if (component != null) {
                component.setCurrentPosition(currentPosition);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tab.getPosition();
        if (activity instanceof BaseStationActivity) {
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        tab.getPosition();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cached view is reused only once both pages have been built; until then every call
        // creates and adds a new page.
        if (NullSafeOps.safeMapSize(pageViews) == 2) {
            View pageView = NullSafeOps.safeMapGet(pageViews, position);
            if (pageView != null) {
                return pageView;
            }
        }
        SendHomeListComponent component = new SendHomeListComponent();
        View pageView = component.createView(container.getContext(), activity, position, new PageCallback() {
            @Override
            public void onUploadStatus(String status) {
                // An empty status leaves the previous title in place but still refreshes the
                // pager.
                if (!TextUtils.isEmpty(status)) {
                    // 0 待上传 1 上传失败
                    tabTitles[position] = baseTitles[position] + "(" + status + ")";
                }
                notifyDataSetChanged();
            }

            @Override
            public void onDataChanged() {
                // Any page's data change reloads page 1's list, and does nothing if page 1 has not
                // been built yet.
                if (NullSafeOps.safeMapGet(pageObjects, 1) != null) {
                    NullSafeOps.safeMapGet(pageObjects, 1).reloadList(1);
                }
            }
        });
        NullSafeOps.safeMapPut(pageViews, position, pageView);
        NullSafeOps.safeMapPut(pageObjects, position, component);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two title arrays; any other position would fall outside
        // those arrays.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * Lets a page component report upload status and data changes back to the adapter that created
     * it.
     */
    public interface PageCallback {
        void onUploadStatus(String status);

        void onDataChanged();
    }
}
