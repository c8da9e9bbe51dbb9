/*
 * Feeds a list of trace records to ExpressTraceViewHolder rows. setRecords replaces the adapter's
 * own list and redraws everything, and each bind tells the row whether it is first or last so it
 * can pick its icon, time colour and connector line.
 */
package com.valdanor.station.station_package_common.detail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;

import java.util.ArrayList;
import java.util.List;

public class ExpressTraceAdapter extends RecyclerView.Adapter {
    /**
     * Assigned only in the constructor; setRecords copies elements into it, so later changes to
     * the caller's list do not show until setRecords is called again.
     */
    private List<BasePackageEntity.Record> records;

    public ExpressTraceAdapter() {
        records = new ArrayList<>();
    }

    public void setRecords(List<BasePackageEntity.Record> records) {
        this.records.clear();
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_express_trace, parent, false);
        return new ExpressTraceViewHolder(itemView);
    }

    /**
     * With three records, position 0 gets isEarliest true and position 2 gets isLast true; a
     * single record gets both flags at once.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ExpressTraceViewHolder) holder).render(NullSafeOps.safeListGet(records, position), (NullSafeOps.safeListSize(records) - 1) == position, position == 0);
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(records);
    }
}
