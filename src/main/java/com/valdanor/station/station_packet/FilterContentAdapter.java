/*
 * Shows filter options in a RecyclerView, optionally cut to a maximum count with a trailing "more"
 * marker row, and applies selection rules when an option is tapped. setItems fills displayList
 * from the caller's list. getItemViewType and onCreateViewHolder turn the marker into a
 * FilterMoreHolder and every other entry into a FilterStringViewHolder, and onBindViewHolder wires
 * taps back to onItemClicked or onMoreClicked. Selection state lives on the entities themselves,
 * and the listener receives the tapped entity stamped with its display index and the scene last
 * passed to setItems. Layout options (elder mode, fixed width, no padding) are read in
 * onCreateViewHolder, so they only affect holders created after they are set.
 */
package com.valdanor.station.station_packet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.station_packet.entity.FilterStringEntity;
import com.valdanor.station.station_packet.entity.FilterValueEntity;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, option rows have their padding zeroed as they are created; the more row keeps its
     * layout padding.
     */
    public boolean noPadding;
    /**
     * Set by every setItems call and copied onto each entity handed to the listener.
     */
    int scene;

    public interface FilterSelectListener {
        default void onItemSelected(FilterStringEntity filterStringEntity){

        }
    }

    /**
     * Starts true so the first setItems truncates. onMoreClicked sets it false and nothing here
     * sets it back, so later setItems calls on this adapter show the full list.
     */
    private boolean collapsed = true;
    /**
     * What the RecyclerView actually shows: the sourceList entries, possibly cut to
     * maxVisibleCount and followed by one FilterValueEntity(1) marker.
     */
    private final List<FilterStringEntity> displayList = new ArrayList<>();
    /**
     * The list last passed to setItems, kept by reference so onMoreClicked can rebuild the display
     * from it.
     */
    private List<FilterStringEntity> sourceList = new ArrayList<>();
    private FilterSelectListener listener;
    /**
     * Defaults to no limit, so an adapter built with the one-argument constructor never adds a
     * more row.
     */
    private int maxVisibleCount = Integer.MAX_VALUE;
    private LayoutInflater inflater;
    private boolean elderMode = false;
    private boolean fixedWidth = false;
    private Map<String, String> trackInfo;

    public FilterContentAdapter(FilterSelectListener filterSelectListener){
        this(filterSelectListener, Integer.MAX_VALUE);
    }

    public FilterContentAdapter(FilterSelectListener listener, int max){
        this.listener = listener;
        this.maxVisibleCount = max;
    }

    /**
     * Returns the first display position whose value string equals the entity's, so a different
     * object with the same value still matches; returns -1 when none does.
     */
    private int indexOf(FilterStringEntity entity){
        for (int i = 0; i < NullSafeOps.safeListSize(displayList); i++) {
            FilterStringEntity item = NullSafeOps.safeListGet(displayList, i);
            if (item != null && NullSafeOps.safeStringEquals(item.getValue(), entity.getValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Type 1 entries toggle and can be on together, but turning on or off any type 1 entry
     * deselects every entry of another type. Type 0 is single choice: all entries are cleared and
     * only this one is selected. Type -1 only shows its toast text and returns before any refresh
     * or callback. Any other type changes no selection but still refreshes and notifies the
     * listener.
     */
    private void onItemClicked(FilterStringEntity selectedEntity, View view){
        if (selectedEntity == null) return;
        if(selectedEntity.getButtonType() == 1){
            Iterator iterator = NullSafeOps.safeListIterator(displayList);
            while (iterator.hasNext()) {
                FilterStringEntity item = (FilterStringEntity) iterator.next();
                if (item.getButtonType() != 1) // selecting a type 1 button clears the other button types
                    item.setSelect(false);
            }
            boolean isSelected = !selectedEntity.isSelect();
            selectedEntity.setSelect(isSelected);
            // Tracking for type 1 fires only when the toggle turns the entry on; type 0 tracks on
            // every tap. Both need trackInfo and the entity's track_info to be set.
            if(isSelected && trackInfo != null && selectedEntity.track_info != null) {
                EventTracker.track(null, trackInfo, selectedEntity.track_info, true);
            }
        } else if(selectedEntity.getButtonType() == 0){
            Iterator iterator = NullSafeOps.safeListIterator(displayList);
            while (iterator.hasNext()) {
                ((FilterStringEntity) iterator.next()).setSelect(false);
            }
            selectedEntity.setSelect(true);
            if (trackInfo != null && selectedEntity.track_info != null) {
                EventTracker.track(null, trackInfo, selectedEntity.track_info, true);
            }
        } else if (selectedEntity.getButtonType() == -1) {
            ToastUtil.showTextCentered(selectedEntity.toastText);
            return;
        }
        // Redraws every row because other entries' selection may have changed, then stamps index
        // and scene on the entity before the listener sees it.
        notifyDataSetChanged();
        selectedEntity.setIndex(indexOf(selectedEntity));
        selectedEntity.setScene(scene);
        listener.onItemSelected(selectedEntity);
    }

    /**
     * Expanding works by re-running setItems on the stored source with collapsed now false, which
     * copies every entry and drops the marker row.
     */
    private void onMoreClicked(View view) {
        PLog.i("FilterContentAdapter", "onClick filterFunctionalItemHolder");
        collapsed = false;
        setItems(sourceList, scene);
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(displayList);
    }

    /**
     * The marker entry reports its value (1 for the more row) as its view type, which
     * onCreateViewHolder maps to FilterMoreHolder; ordinary entries and out-of-range positions
     * fall back to the default type.
     */
    @Override
    public int getItemViewType(int pos){
        if(pos>=0 && pos < NullSafeOps.safeListSize(displayList)) {
            FilterStringEntity item = NullSafeOps.safeListGet(displayList, pos);
            if (item instanceof FilterValueEntity)
                return ((FilterValueEntity) item).value;
        }
        return super.getItemViewType(pos);
    }

    public void setFixedWidth(boolean isFixedWidth){
        fixedWidth = isFixedWidth;
    }

    public void setElderMode(boolean isV2) {
        elderMode = isV2;
    }

    public void setTrackInfo(Map<String, String> trackInfo) {
        this.trackInfo = trackInfo;
    }

    /**
     * Example: with maxVisibleCount 3 and five entries while collapsed, the display holds entries
     * 0 to 2 plus a FilterValueEntity(1), four rows in all; with three or fewer entries, or once
     * expanded, all entries are shown as given.
     */
    public void setItems(List<FilterStringEntity> data, int scene){
        this.scene = scene;
        this.sourceList = data;
        displayList.clear();
        if(collapsed) {
            if(NullSafeOps.safeListSize(sourceList)>maxVisibleCount){
                displayList.addAll(sourceList.subList(0, maxVisibleCount));
                displayList.add(new FilterValueEntity(1));
            } else {
                displayList.addAll(data);
            }
        } else {
            displayList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Serialises displayList through FilterModel2, so while collapsed the hidden tail entries are
     * left out and the marker entry is passed in.
     */
    public String toJson(){
        return FilterModel2.joinSelectedValues(displayList);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are told apart by class rather than by view type; any holder that is not a
        // FilterMoreHolder is cast to FilterStringViewHolder.
        if(holder instanceof FilterMoreHolder){
            FilterMoreHolder filterFunctionalItemHolder = (FilterMoreHolder) holder;
            FilterStringEntity item = NullSafeOps.safeListGet(displayList, position);
            if(item instanceof FilterValueEntity){
                filterFunctionalItemHolder.bindMore((FilterValueEntity) item);
                filterFunctionalItemHolder.itemView.setOnClickListener(this::onMoreClicked);
            }
        }
        else {
            FilterStringViewHolder filterStringViewHolder = (FilterStringViewHolder) holder;
            FilterStringEntity item = NullSafeOps.safeListGet(displayList, position);
            filterStringViewHolder.bindEntity(item);
            // The lambda captures the entity bound here, so a tap reports the item that sat at
            // this position when the row was last bound.
            filterStringViewHolder.itemView.setOnClickListener(v -> onItemClicked(item, v));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for every later
        // holder.
        if(inflater == null){
            inflater = LayoutInflater.from(parent.getContext());
        }
        // The more row and the option rows inflate the same layout, chosen by elderMode.
        int contentLayoutRes = elderMode? R.layout.rural_view_filter_content_item_elder : R.layout.rural_view_filter_content_item;
        if (viewType == 1){
            return new FilterMoreHolder(inflater.inflate(contentLayoutRes, parent, false), fixedWidth);
        }
        View view = inflater.inflate(contentLayoutRes, parent, false);
        if (noPadding) view.setPadding(0, 0, 0, 0);
        FilterStringViewHolder filterStringViewHolder = new FilterStringViewHolder(view, fixedWidth);
        filterStringViewHolder.setLargeText(elderMode);
        return filterStringViewHolder;
    }
}
