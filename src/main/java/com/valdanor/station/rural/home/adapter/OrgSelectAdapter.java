/*
 * Lists OrgInfo entries in a RecyclerView from the adapter's own copy of the list. Each entry is
 * bound into an OrgViewHolder along with the selection listener and a flag that is true only for
 * the first row. setOrgs replaces the contents and refreshes every row. Each adapter callback
 * first lets EfixPatchProxy intercept it and return its own result.
 */
package com.valdanor.station.rural.home.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.entity.OrgInfo;
import com.valdanor.station.rural.home.OrgSelectFragment;
import com.valdanor.station.rural.home.holder.OrgViewHolder;

import java.util.ArrayList;
import java.util.List;

public class OrgSelectAdapter extends RecyclerView.Adapter {

    private List<OrgInfo> orgs = new ArrayList<>();
    private OrgSelectFragment.OnOrgSelectedListener listener;

    public OrgSelectAdapter(List<OrgInfo> orgs, OrgSelectFragment.OnOrgSelectedListener listener) {
        // ArrayList.addAll throws NullPointerException on a null list, so the constructor needs a
        // non-null list.
        this.orgs.addAll(orgs);
        this.listener = listener;
    }

    /**
     * A null list is ignored and the current entries stay.
     */
    public void setOrgs(List<OrgInfo> orgs) {
        if (orgs != null) {
            this.orgs.clear();
            this.orgs.addAll(orgs);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 1611);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(orgs);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 1606).intercepted) {
            return;
        }
        // position == 0 marks the first row for the holder. The listener is passed on so that a
        // selection can be reported back.
        if (holder instanceof OrgViewHolder) {
            OrgInfo org = NullSafeOps.safeListGet(orgs, position);
            ((OrgViewHolder) holder).bind(org, position == 0, listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 1603);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_select_item, parent, false);
        return new OrgViewHolder(view);
    }
}
