/*
 * RecyclerView adapter for a parcel's track entries; it binds each entry through
 * TrackInfoViewHolder with flags for the first and last row. Each method first asks EfixPatchProxy
 * under its own id, and when that reports isSupported it returns the proxy's result instead of
 * running the body.
 */
package com.valdanor.station.rural.foundation.UiComponent.Detail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.List;

public class TrackInfoAdapter extends RecyclerView.Adapter {

    private List<DetailEntity.ResultDTO.TrackInfosDTO> trackInfos;

    public TrackInfoAdapter() {
        if (EfixPatchProxy.proxy(this, 1495).isSupported) {
            return;
        }
        trackInfos = new ArrayList<>();
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to newList are not
     * seen. newList must be non-null, because addAll throws on null.
     */
    public void setTrackInfos(List<DetailEntity.ResultDTO.TrackInfosDTO> newList) {
        trackInfos.clear();
        trackInfos.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        PatchResult result = EfixPatchProxy.proxy(this, 1507);
        if (result.isSupported) {
            return (Integer) result.result;
        } else {
            return NullSafeOps.safeListSize(trackInfos);
        }
    }

    /**
     * With three entries, position 0 gets isFirst and position 2 gets isLast; a single entry gets
     * both flags. The holder cast relies on the holders coming from onCreateViewHolder below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (EfixPatchProxy.proxyWithArgs(holder, position, this, 1502).isSupported) {
            return;
        }
        ((TrackInfoViewHolder) holder).bindWithState(NullSafeOps.safeListGet(trackInfos, position),
                NullSafeOps.safeListSize(trackInfos) - 1 == position,
                position == 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult result = EfixPatchProxy.proxyWithArgs(parent, viewType, this, 1498);
        if (result.isSupported) {
            return (RecyclerView.ViewHolder) result.result;
        }
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rural_item_express_trace, parent, false);
        return new TrackInfoViewHolder(view);
    }
}
