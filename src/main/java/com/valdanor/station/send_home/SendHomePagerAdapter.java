/*
 * Supplies the two pages of the tab strip as views built by SendHomeListComponent, one per
 * position, and keeps each view and component in maps keyed by position. destroyItem does nothing,
 * so created pages stay cached. Tab events keep the current index, which routes refreshes, resume
 * handling and package-id changes to the current page's component. searchAllTabs instead reaches
 * every component built so far. Tab titles start from fixed labels and gain a count whenever a
 * page reports one.
 */
package com.valdanor.station.send_home;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.scan_component.signer.SignerManager;
import com.valdanor.station.uikit.widgets.StationSearchFilterView;
import com.valdanor.station.uikit.widgets.StationSearchView;

import java.util.HashMap;
import java.util.Map;

public class SendHomePagerAdapter extends PagerAdapter
    implements android.support.design.widget.TabLayout.OnTabSelectedListener {

  /**
   * Index of the selected tab, set by onTabSelected; starts at the first page.
   */
  private int currentIndex = 0;
  /**
   * Unchanging base labels; titles are rebuilt from these so counts never pile up.
   */
  private String[] defaultTitles = {"待派送",
      "已签收"};
  private String[] titles =
      {"待派送",
          "已签收"};
  private FragmentActivity activity;
  private StationSearchView searchView;
  private StationSearchFilterView filterView;
  private Map<Integer, View> pageViews = new HashMap<>();
  private Map<Integer, SendHomeListComponent> pageHolders = new HashMap<>();
  private SignerManager signer;

  public SendHomePagerAdapter(StationSearchView searchView, StationSearchFilterView filterView, FragmentActivity activity, SignerManager signer) {
    this.activity = activity;
    this.searchView = searchView;
    this.filterView = filterView;
    this.signer = signer;
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    currentIndex = tab.getPosition();
    // The size check and the null check both guard against a page that has not been built yet.
    if (NullSafeOps.safeMapSize(pageHolders) > currentIndex) {
      SendHomeListComponent component = NullSafeOps.safeMapGet(pageHolders, currentIndex);
      if (component != null) {
        // The empty view is hidden on the first tab and shown on any other.
        component.setEmptyViewVisible(currentIndex != 0);
      }
    }
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    int index = tab.getPosition();
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    int index = tab.getPosition();
    if (!(activity instanceof BaseStationActivity)) {
      return;
    }
    Map<String, String> pageParams = ((BaseStationActivity) activity).getPageParams();
    if (index == 0) {
      // The event id depends on which tab is being left: one for the first tab, another for the
      // rest.
      EventTracker.trackEvent("6839324", pageParams, null, true);
    } else {
      EventTracker.trackEvent("6839323", pageParams, null, true);
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Cached views are returned only once every position has one; before that, each call builds a
    // new component.
    if (NullSafeOps.safeMapSize(pageViews) == titles.length) {
      View pageView = NullSafeOps.safeMapGet(pageViews, position);
      if (pageView != null) {
        return pageView;
      }
    }

    SendHomeListComponent pageHolder = new SendHomeListComponent(signer);
    View pageView = pageHolder.createView(container.getContext(), activity, searchView, filterView, position, new TabCountListener() {
      @Override
      public void onCountChanged(String count) {
        if (!TextUtils.isEmpty(count)) {
          // Example: a count of "12" on position 0 sets its title to the default label plus
          // "(12)"; a later "9" replaces it rather than appending, and an empty count keeps the
          // old title.
          titles[position] = defaultTitles[position] + "(" + count + ")";
        }
        // Lets the tab strip re-read the titles; it runs even when the count was empty.
        notifyDataSetChanged();
      }
    });
    if (position == 0) {
      // Building the first page records a tracking event with the activity's page params.
      EventTracker.trackEvent("6839323", ((BaseStationActivity) activity).getPageParams(), null, true);
    }

    NullSafeOps.safeMapPut(pageViews, position, pageView);
    NullSafeOps.safeMapPut(pageHolders, position, pageHolder);
    // The returned view is the page key; isViewFromObject relies on it being the same object that
    // was added.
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

  public void refreshCurrentTab(String searchKey, boolean isScan) {
    if (NullSafeOps.safeMapSize(pageHolders) > currentIndex) {
      SendHomeListComponent component = NullSafeOps.safeMapGet(pageHolders, currentIndex);
      if (component != null) {
        component.search(searchKey, isScan);
      }
    }
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  public void searchAllTabs(String key, boolean isScan) {
    // Only components already built are searched; each has its filters reset before the search.
    for (Integer index : pageHolders.keySet()) {
      SendHomeListComponent component = NullSafeOps.safeMapGet(pageHolders, index);
      if (component == null) {
        continue;
      }
      component.resetFilters();
      component.search(key, isScan);
    }
  }

  public void onResumeCurrent() {
    if (NullSafeOps.safeMapSize(pageHolders) > currentIndex) {
      SendHomeListComponent component = NullSafeOps.safeMapGet(pageHolders, currentIndex);
      if (component != null) {
        component.openPendingTab();
      }
    }
  }

  public void onPackageIdChanged(String packageId, int status) {
    if (NullSafeOps.safeMapSize(pageHolders) > currentIndex) {
      SendHomeListComponent component = NullSafeOps.safeMapGet(pageHolders, currentIndex);
      if (component != null) {
        component.openTab(packageId, status);
      }
    }
  }

  public interface TabCountListener {
    void onCountChanged(String count);
  }
}
