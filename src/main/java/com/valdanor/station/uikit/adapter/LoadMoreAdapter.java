/*
 * MultiType adapter that keeps a LoadMoreItem footer as the last list entry and asks the listener
 * for the next page when scrolling nears the end. Scroll events post a debounced message to a
 * main-thread handler, which runs checkLoadMore; that marks the adapter as loading, switches the
 * footer to the spinner and calls onLoadMore. The caller then reports back through setLoadComplete
 * or one of its aliases, or calls setLoadMoreEnabled(false) to show the no-more text. setItems
 * appends the footer to any list that doesn't already end with one.
 */
package com.valdanor.station.uikit.adapter;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;
import me.drakeet.multitype.MultiTypePool;
import me.drakeet.multitype.TypePool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 添加了自动触发加载更多的Adapter
 * <br/>本类适用于单布局并且需要加载更多的列表
 *
 */
public class LoadMoreAdapter extends MultiTypeAdapter {
    /**
     * When false, checkLoadMore never starts a load; turning it back on does not reset the footer.
     */
    private boolean loadMoreEnabled;
    /**
     * Set when a load starts and cleared only by setLoadComplete, so no second onLoadMore fires
     * until the caller reports the first one done.
     */
    private boolean loading;
    private LoadMoreAdapter.OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private Handler handler;

    public LoadMoreAdapter() {
        this(new CopyOnWriteArrayList(), new MultiTypePool());
    }


    public LoadMoreAdapter(List<Object> list, TypePool typePool) {
        super(list, typePool);
        if (com.android.efix.g.e(list, typePool, this, 2905).a) {
            return;
        }
        this.loadMoreEnabled = true;
        this.loading = false;
        // Uses the main looper, so checkLoadMore runs on the UI thread; message what 0 serves as
        // the debounce token.
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                LoadMoreAdapter.this.checkLoadMore();
            }
        };
        this.scrollListener = new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx != 0 && dy >= 0) {
                    if (LoadMoreAdapter.this.handler.hasMessages(0)) {
                        LoadMoreAdapter.this.handler.removeMessages(0);
                    }

                    LoadMoreAdapter.this.handler.sendEmptyMessageDelayed(0, 20L);
                }
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // newState 0 is RecyclerView.SCROLL_STATE_IDLE; once scrolling stops, any pending
                // check is replaced by one 10 ms later.
                if (newState == 0) {
                    if (LoadMoreAdapter.this.handler.hasMessages(0)) {
                        LoadMoreAdapter.this.handler.removeMessages(0);
                    }

                    LoadMoreAdapter.this.handler.sendEmptyMessageDelayed(0, 10L);
                }

            }
        };
        this.register(LoadMoreItem.class, new LoadMoreFooterAdapter()); // 上拉加载 提示布局的holder类
        // The footer starts as status 0, which the footer binder shows as hidden. setItems below
        // won't add a second footer because the list already ends with a LoadMoreItem.
        list.add(new LoadMoreItem(0));
        this.setItems(list);
    }

    /**
     * 检查是否需要加载更多
     */
    private void checkLoadMore() {
        int totalCount = this.getItemCount();
        // Needs the adapter attached to a list (setAdapter or attachToRecyclerView) with a
        // LinearLayoutManager, or this throws.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
        // Example: 10 data rows plus the footer give totalCount 11, so a load starts once position
        // 9, the last data row, is visible.
        if (!this.loading && this.loadMoreEnabled && lastPosition >= totalCount - 2) { // 最后一行，提前2行时加载
            this.loading = true;
            List<?> list = this.getItems();
            ((List) list).set(NullSafeOps.safeListSize(list) - 1, new LoadMoreItem(1));
            // setItems copies the list into a new CopyOnWriteArrayList, and notifyItemChanged
            // rebinds the footer so the spinner is requested before the listener runs.
            this.setItems(list);
            this.notifyItemChanged(NullSafeOps.safeListSize(list) - 1);
            if (this.loadMoreListener != null) {
                this.loadMoreListener.onLoadMore();
            }
        }
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (com.android.efix.g.d(recyclerView, this, 2909).a) {
            return;
        }
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // setOnScrollListener replaces any listener set the same way. If attachToRecyclerView is
        // also called, the listener is registered twice, but the remove-then-send step in both
        // callbacks keeps only one pending check.
        recyclerView.setOnScrollListener(this.scrollListener);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * 设置最后的“上拉加载更多”布局是否可见，在只有一行的时候可能需要设置不可见
     */
    public void setFooterVisible(boolean visibility) {
        // Needs recyclerView to be set by attaching first. It acts only when the list holds one
        // data row plus the footer and the footer view is currently laid out; otherwise nothing
        // changes.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null && layoutManager.findViewByPosition(this.getItemCount() - 1) != null
                && this.getItemCount() == 2){
            NullSafeOps.safeSetVisibility(layoutManager.findViewByPosition(this.getItemCount() - 1), visibility ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
        if (!enabled) {
            List<?> list = this.getItems();
            ((List) list).set(NullSafeOps.safeListSize(list) - 1, new LoadMoreItem(2));
            this.setItems(list);
            this.notifyItemChanged(NullSafeOps.safeListSize(list) - 1);
        }

    }

    public void setItems(List<?> list) {
        if (com.android.efix.g.d(list, this, 2912).a) {
            return;
        }
        // Copying into a CopyOnWriteArrayList is what lets setLoadComplete cast getItems back to
        // that type; an empty list becomes just the footer.
        CopyOnWriteArrayList tmp = new CopyOnWriteArrayList<>(list);
        if (tmp.isEmpty() || !(NullSafeOps.safeCopyOnWriteListGet(tmp, NullSafeOps.safeCopyOnWriteListSize(tmp) - 1) instanceof LoadMoreItem)) {
            tmp.add(new LoadMoreItem(0));
        }

        super.setItems(tmp);
    }

    public void setOnLoadMoreListener(LoadMoreAdapter.OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * 外部加载更多完成后调用该方法， isContinue表示是否可以继续加载，为false时显示加载失败
     */
    public void setLoadComplete(boolean isContinue) {
        this.loading = false;
        CopyOnWriteArrayList<Object> list = (CopyOnWriteArrayList<Object>) this.getItems();

        // true puts the hidden footer (status 0) back so a later scroll can load again; false
        // shows the error text (status 3).
        if (isContinue) {
            list.set(NullSafeOps.safeCopyOnWriteListSize(list) - 1, new LoadMoreItem(0));
        } else {
            list.set(NullSafeOps.safeCopyOnWriteListSize(list) - 1, new LoadMoreItem(3));
        }

        this.setItems(list);
        this.notifyItemChanged(NullSafeOps.safeCopyOnWriteListSize(list) - 1);
    }

    // The names the app's list screens use for the methods above.

    public <T> void registerItemType(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register(clazz, binder);
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }

    public void setData(List<?> list) {
        setItems(list);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyItemUpdated(int position) {
        notifyItemChanged(position);
    }

    public void finishLoading(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public void setLoadingComplete(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public void setLoaded(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public void setHasMoreData(boolean enabled) {
        setLoadMoreEnabled(enabled);
    }

    public void setHasMore(boolean enabled) {
        setLoadMoreEnabled(enabled);
    }

    public void setLoadFinished(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public void setLoadingFinished(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public void setDataLoaded(boolean isContinue) {
        setLoadComplete(isContinue);
    }

    public <T> void registerItemBinder(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register(clazz, binder);
    }

    public <T> void registerDelegate(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register(clazz, binder);
    }

    public <T> void registerItemAdapter(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register(clazz, binder);
    }

    public <T> void bindItemType(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register(clazz, binder);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }

    private RecyclerView.OnScrollListener scrollListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
