/*
 * Lists eight fixed filter sections, one per row, each drawn by a FilterMoreViewHolder. Each
 * position has its own view type, position plus one, and onBindViewHolder maps that type to a
 * filter key and title, handing the holder that key's options from the current FilterDataStore and
 * the selection listener. setFilterData swaps the store and rebinds every row; params reach
 * holders only when they are created.
 */
package com.valdanor.station.rural.foundation.Filter.filter_more;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.station.R;

import java.util.Map;

public class MoreFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private FilterSelectListener listener;
  /**
   * Given to each holder once through setExtras at creation, so it must be set before the list
   * first lays out.
   */
  private Map<String, String> params;
  private FilterMarker callback;
  private FilterDataStore filterData = new FilterDataStore();
  private FragmentManager fragmentManager;

  public MoreFilterAdapter(FilterMarker markerInterface) {
    this.callback = markerInterface;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // When the patch proxy reports the call handled, its result replaces the whole body.
    PatchResult patchResult = EfixPatchProxy.invoke3(parent, viewType, this, 1452);
    if (patchResult.handled) {
      return (RecyclerView.ViewHolder) patchResult.result;
    }
    RecyclerView.ViewHolder holder;
    View itemView;
    // Type 2 is the retention_days row and type 1 the track_order_type row; both get holders built
    // with an explicit flag and no size limit, while the other rows use the default holder.
    if (viewType == 2) {
      itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_holder_filter_more, parent, false);
      holder = new FilterMoreViewHolder(itemView, true, Integer.MAX_VALUE);
      ((FilterMoreViewHolder) holder).setExtras(params);
    } else if (viewType == 1) {
      itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_holder_filter_more, parent, false);
      holder = new FilterMoreViewHolder(itemView, false, Integer.MAX_VALUE);
      ((FilterMoreViewHolder) holder).setExtras(params);
    } else {
      itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_holder_filter_more, parent, false);
      holder = new FilterMoreViewHolder(itemView);
      ((FilterMoreViewHolder) holder).setExtras(params);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (EfixPatchProxy.invoke3(holder, position, this, 1465).handled) {
      return;
    }

    // Types run 1 to 8, so each case covers exactly one position; the listener is passed as it
    // stands at bind time, so setListener should come before binding.
    switch (getItemViewType(position)) {
      case 1:
        FilterMoreViewHolder trackHolder = (FilterMoreViewHolder) holder;
        trackHolder.bind(filterData.getItems("track_order_type"), "运单分类", "track_order_type", listener);
        break;
      case 2:
        FilterMoreViewHolder retentionHolder = (FilterMoreViewHolder) holder;
        retentionHolder.bind(filterData.getItems("retention_days"), "滞留天数", "retention_days", listener);
        break;
      case 3:
        FilterMoreViewHolder printHolder = (FilterMoreViewHolder) holder;
        printHolder.bind(filterData.getItems("print_tag"), "标签", "print_tag", listener);
        break;
      case 4:
        FilterMoreViewHolder pickCodeHolder = (FilterMoreViewHolder) holder;
        pickCodeHolder.bind(filterData.getItems("pick_code_type"), "是否有取件码", "pick_code_type", listener);
        break;
      case 5:
        FilterMoreViewHolder phoneHolder = (FilterMoreViewHolder) holder;
        phoneHolder.bind(filterData.getItems("receiver_mobile_is_empty"), "是否有手机号", "receiver_mobile_is_empty", listener);
        break;
      case 6:
        FilterMoreViewHolder packageHolder = (FilterMoreViewHolder) holder;
        packageHolder.bind(filterData.getItems("package_property"), "包裹属性", "package_property", listener);
        break;
      case 7:
        FilterMoreViewHolder smsHolder = (FilterMoreViewHolder) holder;
        smsHolder.bind(filterData.getItems("sms_transfer_tag"), "是否可短信代发", "sms_transfer_tag", listener);
        break;
      case 8:
        FilterMoreViewHolder mixedHolder = (FilterMoreViewHolder) holder;
        mixedHolder.bind(filterData.getItems("mixed_scan"), "是否为混扫", "mixed_scan", listener);
        break;
    }
  }

  @Override
  public int getItemCount() {
    // Fixed at eight, however many keys the store holds.
    return 8;
  }

  @Override
  public int getItemViewType(int position) {
    // Distinct types keep RecyclerView from reusing one section's holder for another.
    return position + 1;
  }

  /**
   * Rebinding every row makes each holder read the new store's options.
   */
  public void setFilterData(FilterDataStore data, FragmentManager manager) {
    filterData = data;
    fragmentManager = manager;
    notifyDataSetChanged();
  }

  public void setListener(FilterSelectListener listener) {
    this.listener = listener;
  }
}
