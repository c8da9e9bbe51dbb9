/*
 * Runs a one-item footer section that watches a RecyclerView's scrolling and calls a load-more
 * task when the last visible item nears the end. attachTo must run before any check, since
 * checkLoadMore measures the list stored there. Scroll events post a short-delayed message to a
 * handler, and onScrolled drops any pending one first, so a check runs only once events pause.
 * loadingMore stays true from the task's start until resetLoading, which blocks repeat calls.
 * updateFooter draws the footer from hasMore and loadingMore: a spinner, hidden parts, or the
 * no-more message.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.LegoTask;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.station.R;

public class LoadMoreAdapter extends DelegateAdapter.Adapter {

    /**
     * Number of items from the end at which loading starts; getThreshold caps it at the item
     * count.
     */
    private int loadMoreThreshold = 4;
    /**
     * Set when a load is triggered and cleared only by resetLoading, so no second call happens
     * until the owner resets it.
     */
    private boolean loadingMore;
    private String footerText;
    private boolean hasMore;
    private RecyclerView recyclerView;

    /**
     * The holder last made by createFooterHolder, or the first one updated; the setters and
     * refreshFooterState apply changes to it directly.
     */
    private LoadMoreViewHolder footerHolder;
    private int footerBackgroundColor = Color.TRANSPARENT;
    private LegoTask loadMoreListener;

    /**
     * Every message runs onScrollCheck whatever its code; the scroll listener uses code 0
     * throughout.
     */
    private PddHandler scrollHandler = LegoHandler.createLegoHandlerWith(this::onScrollCheck);

    /**
     * Set by setPendingLoadMore and consumed by the next onScrolled call with dy 0, which queues
     * one check.
     */
    private boolean pendingLoadMore = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Removing the queued check first means a quick run of scroll events leaves only the
            // last event's check, 20 ms after it.
            if (scrollHandler.hasMessages(0)) {
                scrollHandler.removeMessages(0);
            }
            // Only downward scrolls trigger a check, and none is queued when every item already
            // has a child view.
            if (dy > 0) {
                int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
                if (recyclerView.getChildCount() == itemCount) {
                    return;
                }
                scrollHandler.sendEmptyMessageDelayed("LegoV8LoadMoreAdapter#onScrolled", 0, 20L);
            } else if (dy == 0 && pendingLoadMore) {
                pendingLoadMore = false;
                scrollHandler.sendEmptyMessageDelayed("LegoV8LoadMoreAdapter#onScrolled", 0, 20L);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0: 滚动停止
            if (newState == 0) {
                if (scrollHandler.hasMessages(0)) {
                    scrollHandler.removeMessages(0);
                }
            }
            scrollHandler.sendEmptyMessageDelayed("LegoV8LoadMoreAdapter#onScrollStateChanged", 0, 10L);
        }
    };

    private void checkLoadMore() {
        // Checks in order: more data expected, a non-empty list, no load in progress, and a layout
        // manager present.
        if(!hasMore) {
            return;
        }

        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
            return;
        }

        if (loadingMore) {
            return;
        }


        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        // Loading starts once the last visible item reaches this threshold, e.g. 20 items with
        // loadMoreThreshold 4 gives 20 - 1 - 4 = 15.
        int lastVisibleItemPosition = recyclerView.getAdapter().getItemCount() - 1 - getThreshold();
        // For a list no longer than the threshold, getThreshold returns the count and the sum is
        // -1, so the fallback uses the last index; for example, 3 items give 2.
        if (lastVisibleItemPosition < 0) {
            lastVisibleItemPosition = recyclerView.getAdapter().getItemCount() - 1;
        }

        int currentPosition;

        // Only a LinearLayoutManager reports a last visible position; any other manager, or no
        // visible item, means no load.
        if (layoutManager instanceof LinearLayoutManager) {
            currentPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else {
            currentPosition = -1;
        }

        if (currentPosition == -1) {
            return;
        }

        if (currentPosition >= lastVisibleItemPosition) {
            // The flag is set even without a listener, which stops further checks until
            // resetLoading; with a listener, the footer shows its spinner right after the task
            // starts.
            loadingMore = true;
            if (loadMoreListener != null) {
                loadMoreListener.run();
                updateFooter(footerHolder);
            }
        }
    }

    private int getThreshold() {
        int count = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
        // For example, 2 items with threshold 4 give 2.
        return count > loadMoreThreshold ? loadMoreThreshold : count;
    }

    private void onScrollCheck(Message msg) {
        checkLoadMore();
    }

    public LoadMoreAdapter() {}

    public void setLoadMoreListener(LegoTask listener) {
        this.loadMoreListener = listener;
    }

    public boolean hasLoadMoreListener() {
        return loadMoreListener != null;
    }

    public LoadMoreViewHolder createFooterHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.pdd_lego_footer_layout, parent, false);
        View containerView = view.findViewById(R.id.pdd_lego_footer_container);
        // Each new holder takes the stored background color, and takes footerText only when it is
        // non-null.
        containerView.setBackgroundColor(footerBackgroundColor);
        LoadMoreViewHolder loadMoreViewHolder = new LoadMoreViewHolder(view);

        footerHolder = loadMoreViewHolder;

        if (footerText != null) {
            loadMoreViewHolder.setLoadMoreText(footerText);
        }

        return loadMoreViewHolder;
    }

    public LoadMoreViewHolder createHolder(ViewGroup parent, int viewType) {
        return createFooterHolder(parent);
    }

    public void bindFooterHolder(LoadMoreViewHolder holder, int position) {
        updateFooter(holder);
    }

    public boolean isHasMore() {
        return hasMore;
    }

    // 按当前状态刷新 footer
    public void refreshFooterState() {
        if (footerHolder != null) {
            updateFooter(footerHolder);
        }
    }

    public void updateFooter(RecyclerView.ViewHolder holder) {
        // Any holder that is not a LoadMoreViewHolder, null included, is ignored.
        if (!(holder instanceof LoadMoreViewHolder)) {
            return;
        }
        LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;

        if (isHasMore()) {
            if (loadMoreViewHolder.itemView != null) {
                // Shown again here because the no-more branch may have hidden the container.
                View container = loadMoreViewHolder.itemView.findViewById(R.id.pdd_lego_footer_container);
                if (container != null) {
                    NullSafeOps.setViewVisibility(container, View.VISIBLE);
                }
            }

            if (loadingMore) {
                if (loadMoreViewHolder.messageView != null) {
                    loadMoreViewHolder.messageView.setVisibility(View.GONE);
                }
                if (loadMoreViewHolder.actionLayout != null) {
                    loadMoreViewHolder.actionLayout.setVisibility(View.GONE);
                }
                if (loadMoreViewHolder.dividerView != null) {
                    NullSafeOps.setViewVisibility(loadMoreViewHolder.dividerView, View.VISIBLE);
                }
                if (loadMoreViewHolder.iconView != null) {
                    NullSafeOps.safeSetImageVisibility(loadMoreViewHolder.iconView, View.VISIBLE);
                    // A fresh rotate animation starts on every update made while loading.
                    Animation animation = AnimationUtils.loadAnimation(loadMoreViewHolder.itemView.getContext(), R.anim.lego_common_rotate_animation);
                    loadMoreViewHolder.iconView.startAnimation(animation);
                }
                if (loadMoreViewHolder.titleView != null) {
                    loadMoreViewHolder.titleView.setVisibility(View.VISIBLE);
                }
            } else {
                // Still expecting more but idle: every part is hidden and the spinner is stopped.
                if (loadMoreViewHolder.dividerView != null) {
                    NullSafeOps.setViewVisibility(loadMoreViewHolder.dividerView, View.GONE);
                }
                if (loadMoreViewHolder.iconView != null) {
                    NullSafeOps.safeSetImageVisibility(loadMoreViewHolder.iconView, View.GONE);
                    if (loadMoreViewHolder.iconView.getAnimation() != null) {
                        loadMoreViewHolder.iconView.getAnimation().cancel();
                    }
                }
                if (loadMoreViewHolder.titleView != null) {
                    loadMoreViewHolder.titleView.setVisibility(View.GONE);
                }
                if (loadMoreViewHolder.messageView != null) {
                    loadMoreViewHolder.messageView.setVisibility(View.GONE);
                }
                if (loadMoreViewHolder.actionLayout != null) {
                    loadMoreViewHolder.actionLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // No more data: the spinner parts are hidden and the message view shows the holder's
            // load-more text.
            if (loadMoreViewHolder.dividerView != null) {
                NullSafeOps.setViewVisibility(loadMoreViewHolder.dividerView, View.GONE);
            }
            if (loadMoreViewHolder.iconView != null) {
                NullSafeOps.safeSetImageVisibility(loadMoreViewHolder.iconView, View.GONE);
                if (loadMoreViewHolder.iconView.getAnimation() != null) {
                    loadMoreViewHolder.iconView.getAnimation().cancel();
                }
            }
            if (loadMoreViewHolder.titleView != null) {
                loadMoreViewHolder.titleView.setVisibility(View.GONE);
            }
            if (loadMoreViewHolder.messageView != null) {
                loadMoreViewHolder.messageView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(loadMoreViewHolder.messageView,
                    loadMoreViewHolder.getLoadMoreText());
            }
            if (loadMoreViewHolder.actionLayout != null) {
                loadMoreViewHolder.actionLayout.setVisibility(View.GONE);
            }

            // An empty footer text hides the whole container once no more data is expected; a null
            // text leaves it shown.
            if ("".equals(footerText) && loadMoreViewHolder.itemView != null) {
                View container = loadMoreViewHolder.itemView.findViewById(R.id.pdd_lego_footer_container);
                if (container != null) {
                    NullSafeOps.setViewVisibility(container, View.GONE);
                }
            }
        }

        if (footerHolder == null) {
            // Adopted only when no holder was stored, so later setters and refreshFooterState
            // reach it.
            footerHolder = loadMoreViewHolder;
        }
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return new LinearLayoutHelper();
    }

    @Override
    public int getItemCount() {
        // Always one item: the footer row itself.
        return 1;
    }

    public void setPendingLoadMore() {
        this.pendingLoadMore = true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever returns LoadMoreViewHolder instances.
        bindFooterHolder((LoadMoreViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setLoadMoreThreshold(int loadMoreThreshold) {
        this.loadMoreThreshold = loadMoreThreshold;
    }

    public void resetLoading() {
        // Clears the flag and stops a running spinner but does not redraw; refreshFooterState or
        // the next bind does that.
        this.loadingMore = false;

        if (footerHolder == null) {
            return;
        }

        ImageView loadingView = footerHolder.iconView;
        if (loadingView != null
            && loadingView.getVisibility() == View.VISIBLE
            && loadingView.getAnimation() != null) {
            loadingView.getAnimation().cancel();
        }
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
        if (footerHolder != null) {
            footerHolder.setLoadMoreText(footerText);
        }
    }

    public void setFooterBackgroundColor(int footerBackgroundColor) {
        this.footerBackgroundColor = footerBackgroundColor;
        if (footerHolder != null) {
            footerHolder.setContainerColor(footerBackgroundColor);
        }
    }

    public void setHasMore(boolean hasMore) {
        // The footer reflects this only on its next update.
        this.hasMore = hasMore;
    }

    public void attachTo(RecyclerView recyclerView) {
        // The list stored here is the one checkLoadMore measures, and its scroll events drive
        // every check.
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }
}
