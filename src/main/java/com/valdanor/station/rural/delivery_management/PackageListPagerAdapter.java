/*
 * Pager adapter that builds one ManagementPackageListComponent view per tab on demand and keeps
 * both in maps keyed by position for the adapter's lifetime. It also listens to the TabLayout:
 * selecting a tab records currentPage, pushes it to every created controller and reports that
 * page's batch mode through BatchModeListener. The reload, resume, update and batch-toggle calls
 * from the hosting page are all routed to the controller at currentPage.
 */
package com.valdanor.station.rural.delivery_management;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.OnTabSelectedListener;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class PackageListPagerAdapter extends PagerAdapter implements OnTabSelectedListener {
    /**
     * Titles by list type; getPageTitle reads only the two exception arrays, whose lengths 3 and 4
     * match pageCount.
     */
    private String[] sendProblemTabTitles = new String[]{"派送中", "已签收", "问题件"};
    private String[] sendExceptionTabTitles = new String[]{"派送中", "已签收", "异常件"};
    private String[] pickupProblemTabTitles = new String[]{"待自提", "已代签", "已签收", "问题件"};
    private String[] pickupExceptionTabTitles = new String[]{"待自提", "已代签", "已出库", "异常件"};

    /**
     * Set to 3 for list type 0 and to 4 for any other value, including -1, in the constructor and
     * never changed afterwards.
     */
    private int pageCount = 0;
    private final FragmentActivity activity;
    private Map<Integer, View> pageViews = new HashMap<>();
    private Map<Integer, ManagementPackageListComponent> pageControllers = new HashMap<>();
    private int listType;
    private int currentPage = 0;
    /**
     * One-shot extras given to the next page created, then cleared.
     */
    private Bundle pendingArguments = null;
    private final BatchModeListener batchListener;

    public interface TabPageCallback {

    }

    public PackageListPagerAdapter(FragmentActivity activity, int listType, BatchModeListener batchListener) {
        this.activity = activity;
        this.listType = listType;
        this.batchListener = batchListener;
        if (listType == 0) {
            pageCount = 3;
        } else {
            pageCount = 4;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Works because instantiateItem returns the page's root view itself as the key object.
        return view == o;
    }

    public void setPendingArguments(Bundle bundle) {
        pendingArguments = bundle;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (listType == 0) {
            return sendExceptionTabTitles[position];
        } else {
            return pickupExceptionTabTitles[position];
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(container, position, this, 1421);
        if (patchResult.intercepted) {
            return patchResult.result;
        }
        // A cached view is reused whenever its position has already been created, since views
        // stay attached.
        if (NullSafeOps.safeMapGet(pageViews, position) != null) {
            View itemView = (View) NullSafeOps.safeMapGet(pageViews, position);
            if (itemView != null) {
                return itemView;
            }
        }
        ManagementPackageListComponent controller = new ManagementPackageListComponent();
        // The new page starts with the current pendingArguments and currentPage, and the arguments
        // are cleared so later pages don't receive them.
        View rootView = controller.createView(container.getContext(), activity, position, new TabPageCallback() {
        }, listType, pendingArguments, currentPage);
        pendingArguments = null;
        NullSafeOps.safeMapPut(pageViews, position, rootView);
        NullSafeOps.safeMapPut(pageControllers, position, controller);
        container.addView(rootView);
        return rootView;
    }

    /**
     * Left empty, so created views stay in the container and in pageViews for reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        currentPage = tab.getPosition();
        for (Integer key :
                pageControllers.keySet()) {
            ManagementPackageListComponent controller = (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, key);
            if (controller == null) {
                continue;
            }
            controller.setPageIndex(currentPage);
        }
        // The size check is only a bound, not a presence test: with pages 0, 1 and 3 created,
        // selecting tab 2 passes it but finds no controller, so no callback fires; with pages 0
        // and 1, selecting tab 3 reports false.
        if (NullSafeOps.safeMapSize(pageControllers) > currentPage) {
            ManagementPackageListComponent activeController =
                    (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, currentPage);
            if (activeController != null) {
                batchListener.onBatchModeChanged(activeController.isBatchMode());
            }
        } else {
            batchListener.onBatchModeChanged(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Forwards to the current page's loadPackages; nothing happens while that page has not been
     * created.
     */
    public void reloadCurrentPage(boolean forceRefresh) {
        if (NullSafeOps.safeMapSize(pageControllers) > currentPage) {
            ManagementPackageListComponent pageController = (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, currentPage);
            if (pageController != null) {
                pageController.loadPackages(forceRefresh);
            }
        }
    }

    /**
     * Asks the current page to re-send its tab request; a page not yet created is skipped.
     */
    public void resumeCurrentPage() {
        if (NullSafeOps.safeMapSize(pageControllers) > currentPage) {
            ManagementPackageListComponent pageController = (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, currentPage);
            if (pageController != null) {
                pageController.sendTabRequest();
            }
        }
    }

    /**
     * Passes the package id and label to the current page's onLabelClick with an empty third
     * argument.
     */
    public void updatePackageById(String packageId, int labelId) {
        if (NullSafeOps.safeMapSize(pageControllers) > currentPage) {
            ManagementPackageListComponent pageController = (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, currentPage);
            if (pageController != null) {
                pageController.onLabelClick(packageId, labelId, "");
            }
        }
    }

    /**
     * Calls toggleBatchMode on the current page, so each call changes that page's state, and
     * returns that call's result, or false when no page exists at currentPage.
     */
    public boolean isCurrentBatchMode() {
        if (NullSafeOps.safeMapGet(pageControllers, currentPage) != null) {
            ManagementPackageListComponent pageController = (ManagementPackageListComponent) NullSafeOps.safeMapGet(pageControllers, currentPage);
            if (pageController != null) {
                return pageController.toggleBatchMode();
            }
        }
        return false;
    }

}
