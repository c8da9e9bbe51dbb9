/*
 * Horizontal list view whose cells come from a script. Each adapter position, shifted by start, is
 * passed as an index to the renderItem expression, and the Node it returns is rendered into a
 * LegoRootViewV8 holder. setup must run first because it creates the RecyclerView, adapter, list
 * id and lifecycle listener, and most other methods use the RecyclerView without a null check.
 * Callers then set renderItem, itemCount and start and call setSections to refresh. Scroll
 * requests are posted through a lazily created handler, and window attach and detach are forwarded
 * to the lifecycle listener.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.view.LegoRootViewV8;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.List;

public class LegoV8RecylerHListView extends FrameLayout implements ListHost {

  private HorizontalRecyclerView recyclerView;
  private LegoContext legoContext;
  private Parser.Node renderItem;
  /**
   * Adapter size as given by setItemCount: positions 0..itemCount-1 map to script indexes
   * start..start+itemCount-1.
   */
  private int itemCount;
  private int start;
  private String listId;
  private com.valdanor.pinduoduo.threadpool.PddHandler handler;
  /**
   * Resolves view types from cell ids; this view always passes section 0.
   */
  private ItemTypeHelper typeResolver = new ItemTypeHelper();
  private ListLifecycleListener lifecycleListener;

  /**
   * Created on the first setPageEnable(true) and reused afterwards.
   */
  PagerSnapHelper styleApplier;

  public LegoV8RecylerHListView(Context context) {
    this(context, null);
  }

  public LegoV8RecylerHListView(Context context,
      AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LegoV8RecylerHListView(Context context,
      AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public Node getCell(int index) {
    // The index is wrapped as an expression node and passed as the single argument to renderItem.
    Parser.Node indexNode = new Parser.Node(index);
    Node tempNode = null;
    try {
      Parser.Node tempResult = legoContext
          .getScriptEngine()
          .evaluateNodeWithArg(renderItem, indexNode);

      if (tempResult != null) {
        // Only a result whose userData is a Node counts; a null result, any other result or an
        // exception gives null.
        if (tempResult.userData instanceof Node) {
          tempNode = (Node) tempResult.userData;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Evaluation failures are logged and reported to the error handler, then swallowed, so
      // callers receive a null cell.
      legoContext.getLogger().errorWithCause("LegoV8RecylerHListView", 151102, "getCell renderItem exception, index " + index, e);
      legoContext.getErrorHandler().reportError(legoContext, legoContext.getContext(), 1002,
          "getCell renderItem exception, index " + index + ": " + NullSafeOps.safeExceptionMessage(e));
    }
    return tempNode;
  }

  private Node getCellAt(int position) {
    // Adapter positions are relative to start: with start 5, position 2 renders script index 7.
    return getCell(start + position);
  }

  public void setRenderItem(Parser.Node renderItem) {
    this.renderItem = renderItem;
  }

  public void setItemCount(int itemCount) {
    this.itemCount = itemCount;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public String getListId() {
    return listId;
  }

  private void initRecyclerView(Node node) {
    // Called once from setup, which creates the list, its layout manager and the inner adapter
    // together here.
    recyclerView = new HorizontalRecyclerView(getContext());
    recyclerView.setLoadWhenScrollSlow(false);
    recyclerView.clearOnScrollListeners();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }
    });
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    // Orientation 0 is the library's HORIZONTAL constant.
    layoutManager.setOrientation(0);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(new CellAdapter());
    // without the wrapper only when property 335 is set and the wrapper is not forced
    if (node.getAttributeModel().hasProp(335) && !node.getAttributeModel().overscroll) {
      addView(recyclerView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      // Otherwise the list sits inside a LegoScrollingWrapperView, and this view holds the wrapper
      // directly.
      LegoScrollingWrapperView wrapperView = new LegoScrollingWrapperView(getContext(), null);
      wrapperView.addView(recyclerView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ));
      addView(wrapperView, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      ));
    }

    listId = ListIdUtil.generateListId();
    // The host decides which listener to use and receives this view as the ListHost.
    lifecycleListener = LegoDependency.getHost().createListLifecycleListener(recyclerView, this);
  }

  public void setNested(boolean value) {
    if (recyclerView != null) {
      recyclerView.setNested(value);
    }
  }

  private class CellAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
      return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
      Node node = getCellAt(position);
      // A missing node is logged but still gets a type, resolved from a null cell id.
      if (node == null) {
        legoContext.getLogger().errorFormat("LegoV8RecylerHListView", 151101, "getItemViewType node is null, position " + position);
        return typeResolver.getTypeId(null, 0, position);
      } else {
        return typeResolver.getTypeId(node.getAttributeModel().cellId, 0, position);
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((CellViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    public CellViewHolder createHolder(ViewGroup parent, int viewType) {
      return new CellViewHolder(legoContext);
    }

    public void bindHolder(CellViewHolder holder, int position) {
      // renderItem is evaluated again here; the result from getItemViewType is not reused.
      Node cell = getCellAt(position);
      if (cell == null) {
        legoContext.getLogger().errorFormat("LegoV8RecylerHListView", 151103, "onBindViewHolder node is null, index " + position);
        return;
      }

      // The attach listener is reset and given the cell's appear and disappear nodes before the
      // render check, so a recycled holder reports for its current cell even when rendering is
      // skipped.
      holder.attachListener.reset();
      holder.attachListener.appearNode = cell.getAttributeModel().appearNode;
      holder.attachListener.disappearNode = cell.getAttributeModel().disappearNode;

      Object tag = holder.rootView.getTag();
      // Rendering is skipped only when the root view already shows this exact Node instance and it
      // is not dirty; a different or dirty cell is re-rendered.
      if (tag instanceof Node && ((Node) tag) == cell && !cell.isDirty()) {
        return;
      }
      // Dirty is cleared before rendering and the tag is set after, so the next bind of the same
      // unchanged node can skip the render.
      cell.clearDirty();

      holder.rootView.render(cell);

      holder.rootView.setTag(cell);
    }
  }

  /**
   * Each holder owns one LegoRootViewV8 as its item view, with an attach-state listener registered
   * on it at construction.
   */
  private static class CellViewHolder extends RecyclerView.ViewHolder {
    private LegoRootViewV8 rootView;

    protected LegoCellViewHolder.CellAttachListener attachListener;

    private LegoContext legoContext;

    public CellViewHolder(LegoContext legoContext) {
      super(LegoRootViewV8.create(legoContext));
      rootView = (LegoRootViewV8) itemView;
      rootView.addOnAttachStateChangeListener(attachListener = new LegoCellViewHolder.CellAttachListener(legoContext));
      this.legoContext = legoContext;
    }

  }

  public void setup(LegoContext legoContext, Node node) {
    this.legoContext = legoContext;
    initRecyclerView(node);
  }

  public void setSections(boolean scrollToTop) {
    // Optionally jumps to the first position, then makes the adapter rebind everything. Rebinding
    // re-evaluates renderItem, and the dirty check decides what actually re-renders.
    if (scrollToTop) {
      recyclerView.scrollToPosition(0);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public int computeHorizontalScrollOffset() {
    return recyclerView.computeHorizontalScrollOffset();
  }

  @Override
  public int computeVerticalScrollOffset() {
    return recyclerView.computeVerticalScrollOffset();
  }

  public void addScrollListener(RecyclerView.OnScrollListener listener) {
    recyclerView.addOnScrollListener(listener);
  }

  public void removeScrollListener(RecyclerView.OnScrollListener listener) {
    recyclerView.removeOnScrollListener(listener);
  }

  public void scrollListTo(final int offset, final boolean smooth) {
    if (handler == null) {
      handler = LegoHandler.createLegoHandler();
    }
    // The scroll runs later from the handler queue, and the current offset is read only then.
    handler.post("LegoV8RecylerHListView#scrollTo", new Runnable() {
      @Override
      public void run() {
        // Offsets are negated: offset -300 targets scroll position 300, and with the list at 100
        // it scrolls by 200.
        int finalOffset = -offset;
        int computeHorizontalScrollOffset = computeHorizontalScrollOffset();
        if (smooth) {
          recyclerView.smoothScrollBy(finalOffset - computeHorizontalScrollOffset, 0);
        } else {
          recyclerView.scrollBy(finalOffset - computeHorizontalScrollOffset, 0);
        }
      }
    });
  }

  public void scrollListBy(final int distance, final boolean smooth) {
    if (handler == null) {
      handler = LegoHandler.createLegoHandler();
    }
    if (handler != null) {
      handler.post("LegoV8RecylerHListView#scrollBy", new Runnable() {
        @Override
        public void run() {
          if (smooth) {
            recyclerView.smoothScrollBy(distance, 0);
          } else {
            recyclerView.scrollBy(distance, 0);
          }
        }
      });
    }
  }

  public List<Integer> getVisibleCells() {
    List<Integer> visibleCells = new ArrayList<>();
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager != null) {
      // Returned positions are adapter positions, not script indexes; add start to get the
      // renderItem index.
      int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
      int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
      for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
        visibleCells.add(i);
      }
    }

    return visibleCells;
  }

  public LegoContext getLegoContext() {
    return legoContext;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (lifecycleListener != null) {
      // The lifecycle listener exists only after setup, so attaching before setup skips it.
      lifecycleListener.onAttach();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (lifecycleListener != null) {
      lifecycleListener.onDetach();
    }
  }

  public RecyclerView getListView() {
    return recyclerView;
  }

  public void setPageEnable(boolean page) {
    // Only true has an effect, and the same PagerSnapHelper is attached again on each call.
    if (page && recyclerView != null) {
      if (styleApplier == null) {
        styleApplier = new PagerSnapHelper();
      }
      styleApplier.attachToRecyclerView(recyclerView);
    }
  }

  public int getItemCount() {
    return itemCount;
  }

  public int getStart() {
    return start;
  }

  public void setUseNewTrack(boolean useNewTrack) {
    // Forwarded to the host-provided listener; ignored before setup.
    if (lifecycleListener != null) {
      lifecycleListener.setNewTrack(useNewTrack);
    }
  }
}
