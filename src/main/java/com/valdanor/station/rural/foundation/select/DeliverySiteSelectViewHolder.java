/*
 * Drives the site selection page of RuralSiteSelectDialog: a title, a center switch row, a keyword
 * search bar, the site list and a confirm button. bind must run before any click, because it
 * stores the dialog and listener and attaches the click handlers. It also picks the default center
 * and site from the result and filters the list as the search text changes. update refreshes the
 * list after the dialog loads sites for another center. onClick routes the close, center switch
 * and confirm clicks; confirm reports the adapter's selected site to the listener and dismisses
 * the dialog.
 */
package com.valdanor.station.rural.foundation.select;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.foundation.entity.OrgSelectEntity;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 入库流程的站点选择组件，包括中心选择组件
 */
public class DeliverySiteSelectViewHolder implements View.OnClickListener {

    /**
     * The center shown in the switch row and passed to the dialog when the center panel opens; it
     * is set only when the result lists more than one center.
     */
    private OrgInfo selectedCenter;
    private RuralSearchViewHolder searchBar;
    private View closeView, centerSwitchView, confirmButton, searchBarContainer;
    private TextView centerNameText, centerNameView;
    private RecyclerView siteList;
    private SiteListAdapter siteAdapter;
    private RuralSiteSelectDialog dialog;
    private RuralSiteSelectDialog.OnSiteSelectListener siteSelectListener;

    public DeliverySiteSelectViewHolder(View rootView) {
        this.centerNameView = rootView.findViewById(R.id.tv_pop_title);
        this.closeView = rootView.findViewById(R.id.ib_close);
        this.centerSwitchView = rootView.findViewById(R.id.ll_site_select);
        this.centerNameText = rootView.findViewById(R.id.tv_site_name);
        this.searchBarContainer = rootView.findViewById(R.id.ll_search_container);
        this.siteList = rootView.findViewById(R.id.rv_site_list);
        this.confirmButton = rootView.findViewById(R.id.btn_confirm);

        this.siteAdapter = new SiteListAdapter();
        siteList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));
        siteList.setAdapter(siteAdapter);
    }

    public void bind(RuralSiteSelectDialog dialog, OrgSelectEntity.Result result, RuralSiteSelectDialog.OnSiteSelectListener listener) {
        this.dialog = dialog;
        this.siteSelectListener = listener;

        //添加相应组件点击事件
        closeView.setOnClickListener(this);
        //判断是否需要展示中心选择组件
        List<OrgInfo> orgList = result.orgCenterList;
        // With zero or one center there is nothing to switch to, so the row is hidden and gets no
        // click listener.
        if (orgList != null && NullSafeOps.safeListSize(orgList) > 1) {
            NullSafeOps.safeSetVisibility(centerSwitchView, View.VISIBLE);
            //设置默认中心
            String defaultCenterCode = result.defaultCenterOrgCode;
            // Example: with centers A, B and C and default code B, B is picked; if no code
            // matches, the first center, A, is used.
            for (OrgInfo org : orgList) {
                if (TextUtils.equals(org.orgCode, defaultCenterCode)) {
                    selectedCenter = org;
                    break;
                }
            }
            if (selectedCenter == null) {
                selectedCenter = NullSafeOps.safeListGet(orgList, 0);
            }
            NullSafeOps.safeSetText(centerNameText, selectedCenter.orgName);
            centerSwitchView.setOnClickListener(this);
        } else {
            NullSafeOps.safeSetVisibility(centerSwitchView, View.GONE);
        }

        // Every text change reaches setKeyword, which filters the list by name again and redraws
        // it.
        searchBar = new RuralSearchViewHolder(searchBarContainer, new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                siteAdapter.setKeyword(s.toString());
            }
        });

        // The site list may be null; the loop below only runs when it is present, and without it
        // the adapter gets an empty list.
        orgList = result.orgSiteList;
        String defaultSiteCode = result.defaultSiteOrgCode;
        OrgInfo selectedSite = null;
        if (orgList != null) {
            for (OrgInfo org : orgList) {
                if (TextUtils.equals(org.orgCode, defaultSiteCode)) {
                    selectedSite = org;
                    break;
                }
            }
        }
        // When no site code matches, the first site becomes the default; the adapter applies the
        // same fallback if it still receives null.
        if (null == selectedSite) {
            selectedSite = NullSafeOps.safeListGet(orgList, 0);
        }
        siteAdapter.setSites(orgList != null ? orgList : new ArrayList<>(), selectedSite);
        // The adapter records the clicked site as selected before this runs, so the redraw moves
        // the check icon; nothing is reported until confirm.
        siteAdapter.setOnSiteClickListener(new RuralSiteSelectDialog.OnSiteSelectListener() {
            @Override
            public void onSiteSelected(OrgInfo selectedItem) {
                siteAdapter.notifyDataSetChanged();
            }
        });
        confirmButton.setOnClickListener(this);
    }

    /**
     * 切换中心后刷新站点列表
     */
    public void update(OrgSelectEntity.Result result, OrgInfo selectedCenter) {
        //更新站点列表
        List<OrgInfo> orgList = result.orgSiteList;
        // An empty or missing list shows the failure toast and keeps the previous sites and center
        // on screen.
        if (orgList == null || NullSafeOps.safeListSize(orgList) == 0) {
            PLog.i("RuralDeliverySiteSelectViewHolder", "update siteList is empty");
            ToastUtil.showTextCentered("入库失败，当前账号无授权共配站");
        } else {
            String defaultCode = result.defaultSiteOrgCode;
            OrgInfo selectedSite = null;
            for (OrgInfo org : orgList) { //设置该中心下默认站点
                if (TextUtils.equals(org.orgCode, defaultCode)) {
                    selectedSite = org;
                    break;
                }
            }

            if (null == selectedSite) {
                selectedSite = NullSafeOps.safeListGet(orgList, 0);
            }
            // The adapter still holds the search keyword, so the new sites are filtered by it
            // right away.
            siteAdapter.setSites(orgList, selectedSite);
            List<OrgInfo> orgCenters = result.orgCenterList;
            // The passed center is stored only when the new result lists more than one center;
            // otherwise the switch row is hidden.
            if (orgCenters != null && NullSafeOps.safeListSize(orgCenters) > 1) {
                this.selectedCenter = selectedCenter;
                NullSafeOps.safeSetVisibility(centerSwitchView, View.VISIBLE);
                NullSafeOps.safeSetText(centerNameText, this.selectedCenter.orgName);
                this.centerSwitchView.setOnClickListener(this);
            } else {
                NullSafeOps.safeSetVisibility(centerSwitchView, View.GONE);
            }
        }
    }

    /**
     * 展示共配中心列表
     */
    private void showCenterView() {
        PLog.i("RuralDeliverySiteSelectViewHolder", "showDeliveryCenterView");
        dialog.showCenterSelect(this.selectedCenter);
    }

    @Override
    public void onClick(View view) {
        if (view == this.closeView) {//点击取消按钮，站点选择pop-up消失
            PLog.i("RuralDeliverySiteSelectViewHolder", "click close");
            dialog.dismiss();
        } else if (view == this.centerSwitchView) { //点击中心选择，切换中心
            showCenterView();
        } else if (view == this.confirmButton) { //点击确定按钮
            PLog.i("RuralDeliverySiteSelectViewHolder", "click confirm");
            // Example: if the user clicks site X and then confirm, X is reported; with no click,
            // the default chosen in bind or update is reported.
            OrgInfo selectedOrg = siteAdapter.getSelectedOrg();
            siteSelectListener.onSiteSelected(selectedOrg);//选择站点事件回调
            dialog.dismiss();//站点选择组件消失
        }
    }
}
