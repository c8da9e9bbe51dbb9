/*
 * Backs a ViewPager with up to two pages of organisations: a "共配中心" page built from orgCenters and
 * a "共配站" page built from orgSites. Each tab is added only when its list in the result is
 * non-empty. setResult refills tabTitles and both lists, then has every page rebuilt. Each page
 * inflates a RecyclerView list. Only the "共配站" page shows a search bar, whose text changes are
 * debounced before filterTask filters orgSites into the shared orgAdapter. setListener must run
 * before pages are instantiated, because the listener is handed to each list adapter when its page
 * is created.
 */
package com.valdanor.station.rural.home.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.rural.foundation.search.RuralStationSearchView;
import com.valdanor.station.rural.home.OrgSelectFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrgSelectPagerAdapter extends PagerAdapter {

    /**
     * Handed to each OrgSelectAdapter when its page is built, so a later setListener call only
     * reaches pages created after it.
     */
    private OrgSelectFragment.OnOrgSelectedListener listener;
    /**
     * Adapter of the "共配站" page only; filterTask writes into it, so it stays null until that page
     * has been instantiated.
     */
    private OrgSelectAdapter orgAdapter;

    public List<OrgInfo> orgCenters;
    public List<OrgInfo> orgSites;
    /**
     * The title at a position decides which list and layout that page gets, so its order also
     * fixes the page order.
     */
    public List<String> tabTitles;

    /**
     * Assigned in initSearchBar and read by filterTask each time it runs.
     */
    private EditText searchInput;

    @SuppressWarnings("all")
    public OrgSelectPagerAdapter() {
        orgCenters = new ArrayList<>();
        orgSites = new ArrayList<>();
        tabTitles = new ArrayList<>();
    }

    /**
     * Hides the filter, today toggle and greeting views, and sets the input to 16dp plain text.
     * The open icon swaps to the close icon and raises the keyboard. The clear button empties the
     * text, restores the icons and hides the keyboard.
     */
    private void initSearchBar(View searchBarLayout) {
        NullSafeOps.safeSetVisibility(searchBarLayout.findViewById(R.id.ll_pick_up_filter), View.GONE); // 不用筛选
        NullSafeOps.safeSetVisibility(searchBarLayout.findViewById(R.id.cb_today_pick_up), View.GONE);
        NullSafeOps.safeSetVisibility(searchBarLayout.findViewById(R.id.tv_greeting), View.GONE);
        RuralStationSearchView searchView = searchBarLayout.findViewById(R.id.rssv_search);
        searchView.hintShown = true;
        searchInput = searchBarLayout.findViewById(R.id.et_search);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);

        View openIcon = searchBarLayout.findViewById(R.id.icon_search_open);
        View closeIcon = searchBarLayout.findViewById(R.id.icon_search_close);
        openIcon.setOnClickListener(v -> {
            NullSafeOps.safeSetVisibility(openIcon, View.GONE);
            NullSafeOps.safeSetVisibility(closeIcon, View.VISIBLE);
            searchInput.requestFocus();
            KeyboardUtil.showKeyboard(searchInput.getContext(), searchInput);
        });
        searchBarLayout.findViewById(R.id.iv_clear).setOnClickListener(v -> {
            // Emptying the text fires afterTextChanged, so the filter reruns and restores the full
            // site list.
            searchInput.setText("");
            NullSafeOps.safeSetVisibility(openIcon, View.VISIBLE);
            NullSafeOps.safeSetVisibility(closeIcon, View.GONE);
            KeyboardUtil.hideKeyboard(searchInput.getContext(), searchInput);
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending task before reposting it debounces typing: filterTask runs
                // once, 200 ms after the last change, rather than once per keystroke.
                ThreadPool.getInstance().removeUiTask(filterTask);
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "OrgSelectPagerAdapter#TextWatcher", filterTask, 200);
            }
        });
    }

    /**
     * Trims the search text. An empty key yields a copy of every site. Otherwise it keeps the
     * sites whose orgName contains the key, skipping null entries and null names. The match is
     * case-sensitive, so "  A1 " trimmed to "A1" keeps "Site A12" but not "site a1".
     */
    private Runnable filterTask = new Runnable() {
        @Override
        public void run() {
            String searchKey = NullSafeOps.safeStringTrim(searchInput.getText().toString());
            List<OrgInfo> result = new ArrayList<>();
            if (NullSafeOps.safeStringLength(searchKey) == 0) {
                result.addAll(orgSites);
            } else {
                Iterator iterator = NullSafeOps.safeListIterator(orgSites);
                while (iterator.hasNext()) {
                    OrgInfo info = (OrgInfo) iterator.next();
                    if (info != null && info.orgName != null && info.orgName.contains(searchKey)) {
                        result.add(info);
                    }
                }
            }

            orgAdapter.setOrgs(result);
        }
    };

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        View page = layoutInflater.inflate(R.layout.org_select_page, container, false);
        View searchLayout = page.findViewById(R.id.v_search_layout);
        // The page whose title is "共配站" is the site page; any other title gets orgCenters and no
        // search bar. With both lists filled, position 0 is centers and 1 is sites; with only
        // sites, position 0 is sites.
        boolean isSite = NullSafeOps.safeEquals("共配站", NullSafeOps.safeListGet(tabTitles, position));
        NullSafeOps.safeSetVisibility(searchLayout, isSite ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = page.findViewById(R.id.rv_org_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false));
        List<OrgInfo> orgs = isSite ? orgSites : orgCenters;
        // Only the site page wires the search bar and stores its list adapter in orgAdapter, which
        // filterTask updates.
        if (isSite) {
            initSearchBar(searchLayout);
            orgAdapter = new OrgSelectAdapter(orgs, listener);
            recyclerView.setAdapter(orgAdapter);
        } else {
            recyclerView.setAdapter(new OrgSelectAdapter(orgs, listener));
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // instantiateItem returns the page view itself, so that same view is what gets removed
        // here and compared in isViewFromObject.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
        // all pages, so a new result replaces every page, not just the titles.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Equals the number of tabs, from 0 when both lists are empty up to 2.
        return NullSafeOps.safeListSize(tabTitles);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return NullSafeOps.safeListGet(tabTitles, position);
    }

    public void setListener(OrgSelectFragment.OnOrgSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Expects a non-null result. A null or empty list produces no tab, so the page count shrinks
     * to match.
     */
    public void setResult(OrgSelectEntity.Result result) {
        this.tabTitles.clear();
        this.orgCenters.clear();
        this.orgSites.clear();
        if (result.orgCenterList != null && NullSafeOps.safeListSize(result.orgCenterList) > 0) {
            this.tabTitles.add("共配中心");
            this.orgCenters.addAll(result.orgCenterList);
        }
        if (result.orgSiteList != null && NullSafeOps.safeListSize(result.orgSiteList) > 0) {
            this.tabTitles.add("共配站");
            this.orgSites.addAll(result.orgSiteList);
        }
        // The lists are mutated in place; pages already created are dropped and rebuilt from these
        // same list objects.
        notifyDataSetChanged();
    }

}
