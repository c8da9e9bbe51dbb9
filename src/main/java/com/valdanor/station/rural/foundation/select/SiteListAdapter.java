/*
 * Backs both the site list and the center list, with a keyword filter and one selected entry.
 * setSites copies the given entries into allSites and rebuilds filteredSites, and setKeyword
 * rebuilds it for a new keyword; each rebuild is followed by a full redraw. Rows are bound from
 * filteredSites, so positions refer to the filtered list, while selectedOrg may be an entry the
 * filter hides.
 */
package com.valdanor.station.rural.foundation.select;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SiteListAdapter extends RecyclerView.Adapter {
    private List<OrgInfo> allSites;
    /**
     * Always rebuilt from allSites by filterSites, never edited directly.
     */
    private List<OrgInfo> filteredSites;
    private String keyword;
    private OrgInfo selectedOrg;
    private RuralSiteSelectDialog.OnSiteSelectListener siteClickListener;

    public SiteListAdapter() {
        allSites = new ArrayList<>();
        filteredSites = new ArrayList<>();
    }

    public void setOnSiteClickListener(RuralSiteSelectDialog.OnSiteSelectListener listener) {
        this.siteClickListener = listener;
    }

    /**
     * 设置当前的搜索关键字，并触发重新过滤
     * @param keyword 关键字
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        this.filterSites();
        this.notifyDataSetChanged();
    }

    private void filterSites() {
        this.filteredSites.clear();
        // A null or empty keyword keeps every entry. Otherwise the match is a case-sensitive
        // substring test on the name, and entries without a name are dropped.
        if (TextUtils.isEmpty(this.keyword)) {
            this.filteredSites.addAll(this.allSites);
        } else {
            Iterator<OrgInfo> itr = NullSafeOps.safeListIterator(this.allSites);
            while(itr.hasNext()) {
                OrgInfo org = itr.next();
                if (!TextUtils.isEmpty(org.orgName) && org.orgName.contains(this.keyword)) {
                    this.filteredSites.add(org);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(filteredSites);
    }

    public void setSites(List<OrgInfo> sites, OrgInfo selectedOrg) {
        this.allSites.clear();
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not reach the adapter.
        this.allSites.addAll(sites);
        this.filterSites();
        // The fallback is the first entry of the full list, even if the keyword filters it out.
        if (selectedOrg == null) {
            selectedOrg = NullSafeOps.safeListGet(sites, 0);
        }
        this.selectedOrg = selectedOrg;
        this.notifyDataSetChanged();
    }

    /**
     * 获取选中的站点
     * @return 选中的站点
     */
    public OrgInfo getSelectedOrg() {
        return this.selectedOrg;
    }

    public OrgItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_dialog_station_select_item, parent, false);
        return new OrgItemViewHolder(view);
    }

    public void bindItemViewHolder(OrgItemViewHolder holder, int position) {
        OrgInfo site = (OrgInfo)NullSafeOps.safeListGet(this.filteredSites, position);
        // A click records the site as selected but does not redraw. The listener decides what
        // happens next: the site page redraws, while the center panel loads that center's sites.
        holder.bind(site, this.keyword, site.equals(selectedOrg),
                new View.OnClickListener() {
            public void onClick(View v) {
                selectedOrg = site;
                if (siteClickListener != null) {
                    siteClickListener.onSiteSelected(site);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int i) {
        this.bindItemViewHolder((OrgItemViewHolder) recyclerViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.createItemViewHolder(viewGroup, i);
    }
}
