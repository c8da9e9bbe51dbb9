/*
 * Adapts a list for a RecyclerView that pages in more content when the user scrolls up to the top.
 * After setItems, position 0 holds a LoadMoreItem header whose status is rewritten as loading
 * starts, finishes, fails or runs out, and the real items follow it. Scroll events post a
 * debounced main-thread message that runs checkLoadMore, which fires the OnLoadMoreListener once
 * per load. The caller then reports back through setLoadComplete or setHasMore(false).
 * attachRecyclerView must run first, since the check reads the layout manager from the attached
 * view.
 */
package com.valdanor.station.personal.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter.OnLoadMoreListener;
import com.valdanor.station.uikit.adapter.LoadMoreFooterAdapter;
import com.valdanor.station.uikit.adapter.LoadMoreItem;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Cleared by setHasMore(false); while it is false, checkLoadMore never starts a load.
     */
    private boolean hasMore = true;

    /**
     * Stops onLoadMore from firing again until setLoadComplete resets it.
     */
    private boolean loadingMore = false;

    private List<Object> items = new ArrayList<>();

    private RecyclerView recyclerView;

    /**
     * Runs checkLoadMore on the main looper. Message 0 is the only one used, and it is replaced
     * rather than queued twice.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkLoadMore();

        }
    };

    /**
     * Triggers when the first visible position is 0 (the header) or 1 (first real item), so the
     * list is at or next to the top. The header is switched to status 1 and rebound before the
     * listener is called, and the cast requires a LinearLayoutManager.
     */
    private void checkLoadMore() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
        if (!loadingMore && hasMore) {
            if (firstItemPosition >= 0 && firstItemPosition <= 1) {
                loadingMore = true;
                // Overwrites index 0, so setItems must already have put the header there.
                getItems().set(0, new LoadMoreItem(1));
                notifyItemChanged(0);

                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        }
    }

    private OnLoadMoreListener loadMoreListener;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // When scrolling stops, any pending check is replaced by one 10 ms later.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                //空闲状态
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                handler.sendEmptyMessageDelayed(0, 10);

            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only upward scrolls (negative dy) schedule a check. A pending check is cancelled and
            // re-posted 20 ms later, so a burst of scroll events produces one check after the last
            // event.
            if (dy >= 0) {
                return;
            }
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            handler.sendEmptyMessageDelayed(0, 20);
        }
    };

    public LoadMoreAdapter() {
        // hot patch hook
        if (EfixPatchProxy.proxyNoArgs(this, 847).isPatched) {
            return;
        }
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // When EfixPatchProxy reports the call as patched, the method returns before its own body;
        // the constructor and the other overridden adapter methods follow the same pattern.
        if (EfixPatchProxy.proxyOneArg(recyclerView, this, 855).isPatched) {
            return;
        }
        super.onDetachedFromRecyclerView(recyclerView);
        // Removes the listener that attachRecyclerView added.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * Setting false gives the header status 2 and stops further loads. Setting true only
     * re-enables the checks and leaves the header as it is.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (!hasMore) {
            getItems().set(0, new LoadMoreItem(2));
            notifyItemChanged(0);
        }
    }

    /**
     * Resets loadingMore so a later scroll can trigger another load; the header becomes status 0
     * on success or 3 on failure.
     */
    public void setLoadComplete(boolean successful) {
        loadingMore = false;
        List<Object> values = getItems();
        if (successful) {
            values.set(0, new LoadMoreItem(0));
        } else {
            values.set(0, new LoadMoreItem(3));
        }
        notifyItemChanged(0);
    }


    /**
     * Returns the live backing list; the status setters write its index 0 directly.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Replaces the content with a fresh status-0 header followed by list. It calls no notify
     * method and leaves hasMore and loadingMore unchanged.
     */
    public void setItems(List<?> list) {
        items.clear();
        items.add(new LoadMoreItem(0));
        items.addAll(list);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 857);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getItemViewType(int position) {
        // The header at position 0 gets type -100, which onCreateViewHolder maps to the footer
        // layout; every other row shares type 0.
        if (position == 0) {
            return -100;
        }
        return 0;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyTwoArgs(holder, position, this, 853).isPatched) {
            return;
        }
        // Only footer holders are bound here, taking the status from the LoadMoreItem at that
        // position.
        if (holder instanceof LoadMoreFooterAdapter.LoadMoreFooterHolder) {
            Object item = NullSafeOps.safeListGet(items, position);
            if (item instanceof LoadMoreItem) {
                ((LoadMoreFooterAdapter.LoadMoreFooterHolder) holder).setStatus(((LoadMoreItem) item).status);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(parent, viewType, this, 851);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Only type -100 is built here; any other type returns null from this implementation.
        if (viewType == -100) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.station_holder_load_footer, parent, false);
            return new LoadMoreFooterAdapter.LoadMoreFooterHolder(view);
        }

        return null;
    }
}
