/*
 * Lists operation-log records for one package in PackageRecordViewHolder rows. The listener, tag,
 * parameter map and callback passed to the constructor go unchanged to every row the adapter
 * creates. setData supplies the package id and the record list, and each bind passes both down
 * with first and last position flags.
 */
package com.valdanor.station.station_package_common.detail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.station_package_common.entity.PacketDetailEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperaLogAdapter extends RecyclerView.Adapter {
    private final List<BasePackageEntity.Record> records = new ArrayList<>();
    /**
     * Starts empty and keeps its previous value when setData gets a null package entity, so rows
     * then bind with the last known id.
     */
    private String packageId = "";
    private final PacketDetailAdapter.DetailActionListener listener;
    private final String tag;
    private final Map<String, String> paramMap;
    private Runnable callback;

    public OperaLogAdapter(PacketDetailAdapter.DetailActionListener listener, String tag, Map<String, String> paramMap, Runnable callback) {
        this.listener = listener;
        this.tag = tag;
        this.paramMap = paramMap;
        this.callback = callback;
    }

    /**
     * The id and the records are both replaced before notifyDataSetChanged, so rows rebound after
     * this call see the new id and list together.
     */
    public void setData(PacketDetailEntity packageBasic, List<BasePackageEntity.Record> records) {
        if (packageBasic != null) {
            packageId = packageBasic.getPackageId();
        }
        this.records.clear();
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_opera_log, parent, false);
        return new PackageRecordViewHolder(itemView, listener, tag, paramMap, callback);
    }

    /**
     * isLast is computed against the current size, so a one-record list marks its only row as both
     * first and last.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PackageRecordViewHolder) holder).render(packageId, NullSafeOps.safeListGet(records, position), (NullSafeOps.safeListSize(records) - 1) == position, position == 0);
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(records);
    }
}
