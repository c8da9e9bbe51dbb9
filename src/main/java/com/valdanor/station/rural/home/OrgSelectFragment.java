/*
 * A dialog that shows organisations in a tabbed ViewPager backed by OrgSelectPagerAdapter and
 * closes on back, top close, bottom close or a selection. Callers pass data through updateOrgData
 * and register a selection listener, and both go straight to the adapter. initView ties the tabs
 * to the pager and picks the layout from the adapter's page count: more than one page gives tab
 * mode 0 with padding, an indicator and no bottom close button; otherwise it gives tab mode 1, no
 * indicator and a visible bottom close button.
 */
package com.valdanor.station.rural.home;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.station.layout.TabLayout;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.station.rural.home.adapter.OrgSelectPagerAdapter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class OrgSelectFragment extends StationBaseDialog {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Every method below uses this adapter, so it must exist before updateOrgData,
     * setOnOrgSelectedListener or initView runs.
     */
    private OrgSelectPagerAdapter orgAdapter;
    private View topCloseButton;
    private View bottomCloseButton;

    public OrgSelectFragment() {
        // Skip default setup when a hot patch handles the constructor
        if (!EfixPatchProxy.dispatch(this, 1591).isPatched) {
            orgAdapter = new OrgSelectPagerAdapter();
        }
    }

    private void onBackClick(View view) {
        dismiss();
    }

    private void onBottomCloseClick(View view) {
        dismiss();
    }

    private void onTopCloseClick(View view) {
        dismiss();
    }

    /**
     * initView reads the adapter's page count only at inflation, so data passed after that does
     * not redo the tab layout choice.
     */
    public void updateOrgData(OrgSelectEntity.Result result) {
        orgAdapter.setResult(result);
    }

    /**
     * Wraps the caller's listener so that any selection first dismisses the dialog and then
     * forwards the OrgInfo; with a null listener a selection still dismisses.
     */
    public void setOnOrgSelectedListener(OnOrgSelectedListener listener) {
        orgAdapter.setListener(new OnOrgSelectedListener() {
            @Override
            public void onOrgSelected(OrgInfo orgInfo) {
                OrgSelectFragment.this.dismiss();
                OnOrgSelectedListener onOrgSelectedListener = listener;
                if (onOrgSelectedListener != null) {
                    onOrgSelectedListener.onOrgSelected(orgInfo);
                }
            }
        });
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.org_select_fragment, parent, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.rn_tl_org_select_tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.rn_vp_org_select_pager);
        // The adapter is attached before setupWithViewPager so the tabs are built from its pages,
        // with the first page selected.
        viewPager.setAdapter(orgAdapter);
        viewPager.setCurrentItem(0);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabFakeBold(true);
        tabLayout.setIndicatorWidthWrapContent(true);

        // Example: two organisation pages take this branch, with padding of 0, 16dp, 16dp, 0
        // converted by ScreenUtil.dip2px and a 2dp indicator.
        if (orgAdapter.getCount() > 1) {
            tabLayout.setTabMode(0);
            tabLayout.setTabPadding(0, ScreenUtil.dip2px(16.0f), ScreenUtil.dip2px(16.0f), 0);
            tabLayout.setSelectedTabIndicatorHeight(ScreenUtil.dip2px(2.0f));
        } else {
            tabLayout.setTabMode(1);
            // A zero indicator height hides the underline for a single tab.
            tabLayout.setSelectedTabIndicatorHeight(0);
        }
        topCloseButton = rootView.findViewById(R.id.rn_iv_org_top_close);
        topCloseButton.setOnClickListener(v -> onTopCloseClick(v));
        bottomCloseButton = rootView.findViewById(R.id.rn_tv_org_bottom_close);
        bottomCloseButton.setOnClickListener(v -> onBottomCloseClick(v));
        // The same page-count test as above: the bottom close button is shown only when there is
        // at most one page.
        if (orgAdapter.getCount() > 1) {
            NullSafeOps.setVisibility(bottomCloseButton, View.GONE);
        } else {
            NullSafeOps.setVisibility(bottomCloseButton, View.VISIBLE);
        }
        // The back button is not stored in a field; like both close buttons, it only dismisses.
        rootView.findViewById(R.id.rn_tv_org_select_back_btn).setOnClickListener(v -> onBackClick(v));
        return rootView;
    }

    /**
     * Receives the chosen organisation after the dialog has already been dismissed.
     */
    public interface OnOrgSelectedListener {
        void onOrgSelected(OrgInfo orgInfo);
    }
}
