/*
 * Holds one section's cells for a vlayout DelegateAdapter and feeds them to the RecyclerView.
 * Callers fill the backing list through setCells, addCells and insertCells. The RecyclerView then
 * reads the item count and view types from that list. Holder creation and plain binding go to
 * createHolder and bindHolder, while the offset-aware bind passes the cell and the section's
 * offset to the holder.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.LinkedList;
import java.util.List;

public class BaseCellAdapter<T extends CellData> extends DelegateAdapter.Adapter {
  /**
   * Backing list for every read and mutation below. None of the mutators notify the adapter, so
   * callers must trigger a notify after changing it.
   */
  protected List<T> cells = new LinkedList<>();
  private LayoutHelper layoutHelper;
  protected LegoContext legoContext;
  protected ItemTypeHelper typeResolver;
  private RecyclerView recyclerView;
  private int sectionIndex;

  public BaseCellAdapter(LayoutHelper layoutHelper, LegoContext legoContext, ItemTypeHelper typeResolver,
      RecyclerView recyclerView, int sectionIndex) {
    super();
    this.layoutHelper = layoutHelper;
    this.legoContext = legoContext;
    this.typeResolver = typeResolver;
    this.recyclerView = recyclerView;
    this.sectionIndex = sectionIndex;
  }

  public void removeCell(int index) {
    // Indexes at or past the end are ignored instead of throwing.
    if (index >= NullSafeOps.safeListSize(cells)) return;

    cells.remove(index);
  }

  public T getCell(int index) {
    T result = null;

    if (cells != null && NullSafeOps.safeListSize(cells) > index) {
      result = NullSafeOps.safeListGet(cells, index);
    }

    return result;
  }

  public LegoCellViewHolder<T> createHolder(ViewGroup parent, int viewType) {
    return new LegoCellViewHolder<>(parent, legoContext);
  }

  public void bindHolder(LegoCellViewHolder<T> holder, int position) {

  }

  protected void bindCell(LegoCellViewHolder<T> holder, int position, int offsetTotal) {
    holder.bindCell(NullSafeOps.safeListGet(cells, position), position, offsetTotal);
  }

  @Override
  public LayoutHelper onCreateLayoutHelper() {
    return this.layoutHelper;
  }

  @Override
  public int getItemCount() {
    return NullSafeOps.safeListSize(cells);
  }

  @Override
  public int getItemViewType(int position) {
    T cell = NullSafeOps.safeListGet(cells, position);
    // The shared type resolver receives the cell id together with this section's index and the
    // position.
    return typeResolver.getTypeId(cell.getCellId(), sectionIndex, position);
  }

  @Override
  protected void onBindViewHolderWithOffset(RecyclerView.ViewHolder holder, int position, int offsetTotal) {
    // The holder is cast without a check, so createHolder must keep returning LegoCellViewHolder
    // instances.
    bindCell((LegoCellViewHolder<T>) holder, position, offsetTotal);
  }

  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  public void setCells(List<T> cells) {
    this.cells.clear();
    this.cells.addAll(cells);
  }

  public void addCells(List<T> cells) {
    if (cells == null) return;
    this.cells.addAll(cells);
  }

  public void insertCells(int offset, List<T> incoming) {
    if (incoming == null) return;

    // An offset outside 0..size appends instead: with 3 cells, an offset of 7 or -1 becomes 3.
    if (offset > NullSafeOps.safeListSize(cells) || offset < 0)
      offset = NullSafeOps.safeListSize(cells);

    cells.addAll(offset, incoming);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    this.bindHolder((LegoCellViewHolder<T>) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return this.createHolder(parent, viewType);
  }
}
