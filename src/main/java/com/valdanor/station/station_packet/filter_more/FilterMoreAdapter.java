/*
 * Lays out the "more filters" panel as a list of fixed filter groups drawn from one
 * FilterConditions. getItemViewType maps each position to a group type from 1 to 11.
 * onCreateViewHolder picks a FilterDateHolder for type 6 and a FilterGroupViewHolder for every
 * other type. onBindViewHolder fills each holder with the matching FilterConditions list plus a
 * title and a key. setExtraParams and setElderMode only take effect for holders created after the
 * call, and setSelectListener only for holders bound after it. Each overridden method first asks
 * EfixPatchProxy and returns early when the call is reported handled, using the proxy's result
 * where a value is needed.
 */
package com.valdanor.station.station_packet.filter_more;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.station.R;
import com.valdanor.station.station_packet.FilterDateHolder;
import com.valdanor.station.station_packet.entity.FilterConditions;

import java.util.Map;

public class FilterMoreAdapter extends RecyclerView.Adapter {

    /**
     * Non-null default so that getItemCount and getItemViewType can run before bind supplies real
     * conditions.
     */
    private FilterConditions filterParams = new FilterConditions();
    private FragmentManager fragmentManager;
    private OnFilterSelectListener selectListener;
    private Map<String, String> extraParams;
    private String groupName;
    private String sourceTag;
    private boolean elderMode;
    /**
     * Not used here except to pass unchanged to each FilterDateHolder when it is bound.
     */
    private com.bigkoo.pickerview.a_2 timePicker;

    public void setElderMode(boolean elderMode) {
        this.elderMode = elderMode;
    }

    public FilterMoreAdapter(com.bigkoo.pickerview.a_2 timePicker) {
        this.timePicker = timePicker;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 2858);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        return filterParams.getFilterCount();
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patchResult = EfixPatchProxy.proxyWithInt(position, this, 2853);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        // With fewer than seven groups, type 5 is skipped: positions 0–3 give types 1–4, position
        // 4 gives 6 and position 5 gives 7. With seven or more groups, position p always maps to p
        // + 1, so position 4 gives type 5.
        if (filterParams.getFilterCount() < 7) {
            return position > 3 ? position + 2 : position + 1;
        } else {
            return position + 1;
        }
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void bind(FilterConditions filterParams, String groupName, String sourceTag, FragmentManager fragmentManager) {
        this.filterParams = filterParams;
        this.groupName = groupName;
        this.sourceTag = sourceTag;
        this.fragmentManager = fragmentManager;
        // A full refresh is used because the new conditions can change both the row count and the
        // type at each position.
        notifyDataSetChanged();
    }

    public void setSelectListener(OnFilterSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyWithObjectInt(holder, position, this, 2842).handled) {
            return;
        }

        // The same string serves both to look up the list in FilterConditions and as the key
        // reported to the listener, so each type's two uses must stay identical.
        switch (getItemViewType(position)) {
            case 1:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("stay_days_list"), "滞留状态", "stay_days_list", selectListener);
                break;
            case 2:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("type"), "包裹类型", "type", selectListener);
                break;
            case 3:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("online_settlement"), "结算模式", "online_settlement", selectListener);
                break;
            case 4:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("wp_code"), "快递公司", "wp_code", selectListener);
                break;
            case 5:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("image_status"), "底单状态", "image_status", selectListener);
                break;
            case 6:
                ((FilterDateHolder) holder).bindFilterData(fragmentManager, timePicker, filterParams.getFilterList("in_cabinet_time"), groupName, sourceTag, filterParams.sortMode, filterParams.timeTypes);
                break;
            case 7:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("sort_field"), "排序方式", "sort_field", selectListener);
                break;
            case 8:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("temporary_mobile_status"), "是否临时手机号入库", "temporary_mobile_status", selectListener);
                break;
            case 9:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("mobile_type"), "包裹属性", "mobile_type", selectListener);
                break;
            case 10:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("sms_transfer_type"), "是否可短信代发", "sms_transfer_type", selectListener);
                break;
            case 11:
                ((FilterGroupViewHolder) holder).bindFilters(filterParams.getFilterList("chaos"), "是否为混扫", "chaos", selectListener);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyWithObjectInt(parent, viewType, this, 2827);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Type 6 uses its own date layout; every other type shares one grid layout, chosen by
        // elder mode.
        if (viewType == 6) {
            int viewId = elderMode ? R.layout.holder_filter_date_elder : R.layout.holder_filter_date;
            View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
            FilterDateHolder holder = new FilterDateHolder(view, elderMode);
            holder.setExtras(extraParams);
            return holder;
        }

        int viewId = elderMode ? R.layout.holder_filter_more_elder : R.layout.holder_filter_more;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
            // Type 1 is the only group created with useSelectedValue set, so its listener gets the
            // adapter's JSON rather than one value.
            FilterGroupViewHolder holder = new FilterGroupViewHolder(view, true, Integer.MAX_VALUE, elderMode);
            holder.setExtras(extraParams);
            return holder;
        }

        if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
            // Type 4 passes 8 as the span limit given to FilterContentAdapter, while the other
            // grid groups pass Integer.MAX_VALUE.
            FilterGroupViewHolder holder = new FilterGroupViewHolder(view, false, 8, elderMode);
            holder.setExtras(extraParams);
            return holder;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
        FilterGroupViewHolder holder = new FilterGroupViewHolder(view, false, Integer.MAX_VALUE, elderMode);
        holder.setExtras(extraParams);
        return holder;
    }
}
