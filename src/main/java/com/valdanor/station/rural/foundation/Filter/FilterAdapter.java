/*
 * Shows filter options as tappable rows and keeps their selection flags. setData fills displayList
 * from the caller's list, cutting it to maxCount and appending a FoldItemEntity when longer, and
 * the RecyclerView callbacks render displayList through FilterViewHolder. A tap runs onItemClick,
 * which rewrites flags across displayList, refreshes every row, stamps the tapped entity with its
 * position and scene, and reports it to the listener. getSelectedCodes reads the flags back as one
 * string.
 */
package com.valdanor.station.rural.foundation.Filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.EventTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private LayoutInflater inflater;

  private final List<RuralFilterStringEntity> displayList = new ArrayList<>();
  private List<RuralFilterStringEntity> sourceList = new ArrayList<>();
  private OnFilterSelectListener listener;
  private boolean limitEnabled = true;
  public boolean noPadding;
  /**
   * Rows taken from the source before the fold entry is added; the one-argument constructor keeps
   * Integer.MAX_VALUE, so nothing is cut.
   */
  private int maxCount = 2147483647;
  /**
   * Copied onto each clicked entity before the listener sees it; set by setData.
   */
  int scene;
  private Map<String, String> trackParams;

  public FilterAdapter(OnFilterSelectListener listener) {
    this(listener, Integer.MAX_VALUE);
  }

  public FilterAdapter(OnFilterSelectListener listener, int maxCount) {
    this.listener = listener;
    this.maxCount = maxCount;
  }

  /**
   * Matches by code, not identity, returning the first row with an equal code, or -1 when none
   * matches; null rows are skipped.
   */
  private int indexOf(RuralFilterStringEntity item) {
    for (int i = 0; i < NullSafeOps.safeListSize(displayList); i++) {
      RuralFilterStringEntity entity = NullSafeOps.safeListGet(displayList, i);
      if (entity != null) {
        if (NullSafeOps.safeStringEquals(entity.getCode(), item.getCode())) {
          return i;
        }
      }
    }
    return -1;
  }

  private void onItemClick(RuralFilterStringEntity entity, View view) {
    if (entity == null) {
      return;
    }

    // Type 1 options combine: other type-1 selections stay, every other type is cleared, and the
    // tapped one toggles, so a second tap deselects it.
    if (entity.getButtonType() == 1) {
      Iterator iterator = NullSafeOps.safeListIterator(displayList);
      while (iterator.hasNext()) {
        RuralFilterStringEntity item = (RuralFilterStringEntity) iterator.next();
        if (item.getButtonType() != 1) {
          item.setSelect(false);
        }
      }
      boolean newSelected = !entity.isSelect();
      entity.setSelect(newSelected);

      // Tracking fires only when the tap turns the option on, and only after setTrackParams has
      // supplied params.
      if (newSelected) {
        if (trackParams != null && entity.track_info != null) {
          EventTracker.track(null, trackParams, entity.track_info, true);
        }
      }
    } else if (entity.getButtonType() == 0) {
      Iterator iterator = NullSafeOps.safeListIterator(displayList);
      while (iterator.hasNext()) {
        ((RuralFilterStringEntity) iterator.next()).setSelect(false);
      }
      entity.setSelect(true);
      if (trackParams != null && entity.track_info != null) {
        EventTracker.track(null, trackParams, entity.track_info, true);
      }
    }

    // Every row is refreshed because a tap can change flags on rows other than the tapped one.
    notifyDataSetChanged();
    entity.setIndex(indexOf(entity));
    entity.setScene(scene);
    listener.onFilterSelected(entity);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    PatchResult patchResult = EfixPatchProxy.invoke3(parent, viewType, this, 1447);
    if (patchResult.handled) {
      return (RecyclerView.ViewHolder) patchResult.result;
    }
    // Created from the first parent's context and reused for later rows.
    if (inflater == null) {
      inflater = LayoutInflater.from(parent.getContext());
    }
    View view = inflater.inflate(R.layout.rural_view_filter_content_item, parent, false);
    if (noPadding) {
      view.setPadding(0, 0, 0, 0);
    }
    return new FilterViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    if (EfixPatchProxy.invoke3(viewHolder, position, this, 1454).handled) {
      return;
    }
    FilterViewHolder holder = (FilterViewHolder) viewHolder;
    RuralFilterStringEntity entity = NullSafeOps.safeListGet(displayList, position);
    holder.bindEntity(entity);
    // The click captures the entity bound now; rebinding this holder to another position replaces
    // it.
    holder.itemView.setOnClickListener(view -> onItemClick(entity, view));
  }

  @Override
  public int getItemCount() {
    PatchResult patchResult = EfixPatchProxy.invoke1(this, 1458);
    if (patchResult.handled) {
      return (Integer) patchResult.result;
    }
    return NullSafeOps.safeListSize(displayList);
  }

  @Override
  public int getItemViewType(int position) {
    PatchResult patchResult = EfixPatchProxy.invoke2(position, this, 1438);
    if (patchResult.handled) {
      return (Integer) patchResult.result;
    }
    if (position >= 0 && position < NullSafeOps.safeListSize(displayList)) {
      RuralFilterStringEntity item = NullSafeOps.safeListGet(displayList, position);
    }
    return super.getItemViewType(position);
  }

  public void setTrackParams(Map<String, String> params) {
    this.trackParams = params;
  }

  /**
   * Example with maxCount 2 and five options: displayList gets the first two plus one
   * FoldItemEntity, three rows in all.
   */
  public void setData(List<RuralFilterStringEntity> filterList, int scene) {
    this.scene = scene;
    sourceList = filterList;
    displayList.clear();

    if (limitEnabled) {
      int totalCount = NullSafeOps.safeListSize(sourceList);
      if (totalCount > maxCount) {
        displayList.addAll(sourceList.subList(0, maxCount));
        // trailing entry standing for the items cut off by maxCount
        displayList.add(new FoldItemEntity(1));
      } else {
        displayList.addAll(filterList);
      }
    } else {
      displayList.addAll(filterList);
    }
    notifyDataSetChanged();
  }

  /**
   * Codes of selected rows in display order, comma-joined, or "-1" when none is selected.
   */
  public String getSelectedCodes() {
    return FilterParams.joinSelectedCodes(displayList);
  }

  public static interface OnFilterSelectListener {
    void onFilterSelected(RuralFilterStringEntity entity);
  }
}
