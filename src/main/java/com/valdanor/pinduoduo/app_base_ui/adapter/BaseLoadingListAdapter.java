/*
 * Wraps subclass items in a RecyclerView adapter that also builds a loading header, a load-more
 * footer and an empty-list row, and requests the next page when the user nears the end of the
 * list. A shared scroll listener, registered on attach and by bindProductListView, posts message 0
 * to a main-thread handler. That handler runs loadMoreIfNeeded, which needs the bound
 * ProductListView to find the last completely visible position; when that position reaches a check
 * position, it sets the loading flag and calls LoadMoreListener. The footer is redrawn from the
 * enabled and loading flags, and showFooterState clears loading and shows either a success
 * subtitle or an error row with retry. Attach, detach and recycle events go to the holder itself
 * if it implements HolderCallback and to each non-null callback in listeners.
 */
package com.valdanor.pinduoduo.app_base_ui.adapter;

import android.content.Context;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvetor.android.common.http.downgrade.NetworkDowngradeManager;
import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.holder.FooterViewHolder;
import com.valdanor.pinduoduo.app_base_ui.holder.LoadingHeaderViewHolder;
import com.valdanor.pinduoduo.app_base_ui.holder.SimpleViewHolder;
import com.valdanor.pinduoduo.app_base_ui.widget.LoadingHeader;
import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler.ChildRecyclerView;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.viewholder.HolderCallback;
import com.valdanor.station.R;

import java.util.Iterator;
import java.util.List;

/**
 * getItemViewType is not overridden here, so header, footer and empty rows appear only when a
 * subclass returns 9999, 9998 or 9997 for their positions; every other type is left to
 * createItemHolder and bindItem.
 */
public abstract class BaseLoadingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Makes header, footer and empty rows stretch across every column of a staggered grid; with
     * any other layout params the view is left unchanged.
     */
    private void setFullSpan(final View view) {
        if (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * Defaults to false, so no page is requested and the footer shows its no-more text until
     * setEnabled(true) is called.
     */
    protected boolean enabled = false;

    /**
     * Each scroll event cancels the pending check and posts a new one, so the check runs only
     * after scrolling pauses for this many milliseconds.
     */
    protected long delayMillis = 20;

    public LoadMoreListener loadMoreListener;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Scroll events now schedule checks, but loadMoreIfNeeded still returns early until
        // bindProductListView supplies the list whose layout manager it reads.
        recyclerView.setOnScrollListener(scrollListener);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private ChildRecyclerView childRecyclerView;

    private ProductListView productListView;

    /**
     * The only place productListView is set; without it loadMoreIfNeeded never fires.
     */
    public void bindProductListView(ProductListView productListView){
        productListView.addOnScrollListener(scrollListener);
        this.productListView = productListView;
    }

    /**
     * When true, the check position moves back by getLimitedFooterCount, so loading starts up to
     * footerLimit rows before the last item.
     */
    protected boolean reverse;

    /**
     * By default only downward scrolling (positive dy) schedules a check; subclasses can override
     * this to react to other directions.
     */
    protected boolean shouldLoadMore(int dx, int dy){
        return dy > 0;
    }

    /**
     * Set to true when a load fires and blocks further triggers until showFooterState resets it;
     * bindFooterHolder also reads it to decide whether to show the spinner.
     */
    protected boolean loading;

    /**
     * The parameter reports the outcome: true shows the success subtitle, false shows the error
     * row. The field is cleared first, even when no footer exists yet, so the next scroll can
     * trigger a new load.
     */
    public void showFooterState(boolean loading) {
        this.loading = false;
        if (footerHolder == null) {
            return;
        }
        // Stops the spinner and hides the loading row before either result layout is shown.
        Animation animation = footerHolder.iconView.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
        NullSafeOps.safeSetImageVisibility(footerHolder.iconView, View.GONE);
        footerHolder.textView.setVisibility(View.GONE);
        NullSafeOps.safeSetViewVisibility(footerHolder.footerView, View.GONE);

        if (loading) {
            footerHolder.subtitleView.setVisibility(View.VISIBLE);
            footerHolder.footerLayout.setVisibility(View.GONE);
            footerHolder.subtitleView.setText(R.string.app_base_ui_load_success);
        } else {
            footerHolder.subtitleView.setVisibility(View.GONE);
            footerHolder.footerLayout.setVisibility(View.VISIBLE);
            Context context = NewBaseApplication.getContext();
            // The downgrade message is used only when the network manager reports a downgrade and
            // the device is on a mobile connection; in that case no retry action is offered.
            boolean downGrade = NetworkDowngradeManager.getInstance().isDowngraded() && NetworkUtils.isMobileConnected(context);
            String errorMsg = null;

            if (downGrade) {
                errorMsg = context.getString(R.string.app_base_ui_down_grade_text);
                NullSafeOps.safeSetText(footerHolder.titleView, errorMsg);
                footerHolder.actionView.setVisibility(View.GONE);
            } else {
                errorMsg = context.getString(R.string.app_base_ui_net_error_footer);
                NullSafeOps.safeSetText(footerHolder.titleView, errorMsg);

                footerHolder.actionView.setVisibility(View.VISIBLE);
                // Retry hides both footer rows, sets loadPosition to -1 so onPrepareLoadMore can
                // tell a retry from a scroll, and runs the check at once without waiting for a
                // scroll.
                footerHolder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        footerHolder.subtitleView.setVisibility(View.GONE);
                        footerHolder.footerLayout.setVisibility(View.GONE);
                        loadPosition = -1;
                        loadMoreIfNeeded();
                    }
                });
            }

        }
    }

    protected LoadingHeader loadingHeader;

    public LoadingHeader getLoadingHeader() {
        return loadingHeader;
    }

    /**
     * If the header was still loading when it is rebound, it is made visible again and its
     * animation restarted. Only the first header seen is kept in the field.
     */
    public void bindHeaderHolder(final RecyclerView.ViewHolder holder) {
        if (holder instanceof LoadingHeaderViewHolder) {
            LoadingHeaderViewHolder headerViewHolder = (LoadingHeaderViewHolder) holder;
            setFullSpan(headerViewHolder.itemView);
            LoadingHeader refreshView = headerViewHolder.loadingHeader;
            if (refreshView != null && refreshView.isLoading()) {
                if (refreshView.getVisibility() == View.GONE) {
                    refreshView.setVisibility(View.VISIBLE);
                }
                refreshView.startLoading();
            }

            if (loadingHeader == null) {
                this.loadingHeader = headerViewHolder.loadingHeader;
            }
        }
    }

    public FooterViewHolder footerHolder;

    /**
     * Picks one of three layouts: enabled and loading shows the spinning icon and text; enabled
     * and idle hides everything; disabled shows only the subtitle with the holder's no-more text.
     * Every view is null-checked because a footer layout may lack some of them.
     */
    public void bindFooterHolder(final RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            setFullSpan(footerHolder.itemView);
            if (isEnabled()) {
                if (loading) {
                    if(footerHolder.subtitleView != null){
                        footerHolder.subtitleView.setVisibility(View.GONE);
                    }
                    if(footerHolder.footerLayout != null) {
                        footerHolder.footerLayout.setVisibility(View.GONE);
                    }
                    if(footerHolder.footerView != null){
                        NullSafeOps.safeSetViewVisibility(footerHolder.footerView, View.VISIBLE);
                    }
                    if(footerHolder.iconView != null) {
                        NullSafeOps.safeSetImageVisibility(footerHolder.iconView, View.VISIBLE);
                        // The rotation is loaded fresh on each bind because the idle and disabled
                        // branches cancel any running animation.
                        Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.app_base_rotate_animation);
                        footerHolder.iconView.startAnimation(anim);
                    }
                    if (footerHolder.textView != null) {
                        footerHolder.textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(footerHolder.footerView != null) {
                        NullSafeOps.safeSetViewVisibility(footerHolder.footerView, View.GONE);
                    }
                    if(footerHolder.iconView != null){
                        NullSafeOps.safeSetImageVisibility(footerHolder.iconView, View.GONE);
                        if (footerHolder.iconView.getAnimation() != null) {
                            footerHolder.iconView.getAnimation().cancel();
                        }
                    }
                    if (footerHolder.textView != null) {
                        footerHolder.textView.setVisibility(View.GONE);
                    }
                    if (footerHolder.subtitleView != null) {
                        footerHolder.subtitleView.setVisibility(View.GONE);
                    }
                    if(footerHolder.footerLayout != null){
                        footerHolder.footerLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if(footerHolder.footerView != null){
                    NullSafeOps.safeSetViewVisibility(footerHolder.footerView, View.GONE);
                }
                if(footerHolder.iconView != null) {
                    NullSafeOps.safeSetImageVisibility(footerHolder.iconView, View.GONE);
                    if (footerHolder.iconView.getAnimation() != null) {
                        footerHolder.iconView.getAnimation().cancel();
                    }
                }
                if (footerHolder.textView != null) {
                    footerHolder.textView.setVisibility(View.GONE);
                }
                if (footerHolder.subtitleView != null) {
                    footerHolder.subtitleView.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(footerHolder.subtitleView, footerHolder.getNoMoreText());
                }
                if(footerHolder.footerLayout != null) {
                    footerHolder.footerLayout.setVisibility(View.GONE);
                }
            }


            // Keeps an existing reference; createFooterHolder is what replaces it with a newly
            // created holder.
            if (this.footerHolder == null) {
                this.footerHolder = footerHolder;
            }
        }
    }

    private boolean loadingImageEnabled = true;

    /**
     * Not reassigned in this class, so only loadingImageEnabled decides whether the header gets
     * the loading drawable or 0.
     */
    private boolean hasLoadingImage = true;

    /**
     * Acts only when the flag changes. If no header exists yet, createHeaderHolder applies the
     * stored flag when it builds one.
     */
    public void setLoadingImageEnabled(boolean enabled) {
        if (enabled != loadingImageEnabled) {
            loadingImageEnabled = enabled;
            if (loadingHeader != null) {
                // With hasLoadingImage true, enabled false gives 0 (no image) and enabled true
                // gives common_img_loading.
                int drawableId = !enabled && hasLoadingImage ? 0 : R.drawable.common_img_loading;
                loadingHeader.setLoadingImage(drawableId);
            }
        }
    }

    public RecyclerView.ViewHolder createEmptyHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_base_holder_empty, parent, false);
        setFullSpan(view);
        return new SimpleViewHolder(view);
    }

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, final int viewType);

    public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_base_view_loading_header, parent, false);
        LoadingHeaderViewHolder loadingHeaderViewHolder = new LoadingHeaderViewHolder(view);
        loadingHeader = (LoadingHeader) view.findViewById(R.id.header_loading_icon);
        if (loadingHeader != null) {
            // Mirrors the rule in setLoadingImageEnabled: with hasLoadingImage true, isPure equals
            // loadingImageEnabled.
            boolean isPure = loadingImageEnabled || !hasLoadingImage;
            int drawableId = isPure ? R.drawable.common_img_loading : 0;
            loadingHeader.setLoadingImage(drawableId);
        }
        loadingHeaderViewHolder.loadingHeader = loadingHeader;
        // The header starts hidden; bindHeaderHolder shows it again only while it reports loading.
        getLoadingHeader().setVisibility(View.GONE);
        return loadingHeaderViewHolder;
    }

    public RecyclerView.ViewHolder createFooterHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_base_item_productlist_footer, parent, false);
        // Replaces the stored footer, so showFooterState and the retry action update the most
        // recently created footer.
        footerHolder = new FooterViewHolder(view);
        return footerHolder;
    }

    /**
     * Upper bound for how far the reverse check position moves back from the end.
     */
    private int footerLimit = 4;

    /**
     * Passed to onPrepareLoadMore and reset to 0 after each load: it is -1 only for the load
     * started by the retry action.
     */
    private int loadPosition = 0;

    /**
     * 检查位置为负时是否取 0，否则取最后一个位置
     */
    private boolean clampToStart = true;

    /**
     * Returns early when disabled, empty, already loading, or without a bound list or layout
     * manager. Example without reverse: with 20 items the check position is 19, so the load fires
     * once item 19 is completely visible; with reverse it is 20-1-4 = 15.
     */
    protected void loadMoreIfNeeded() {
        if (!isEnabled()) {
            return;
        }
        if (getItemCount() == 0) {
            return;
        }
        if (loading) {
            return;
        }
        if (productListView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = productListView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int loadMoreCheckPosition;
        if(reverse){
            loadMoreCheckPosition = getItemCount()-1-getLimitedFooterCount();
        }else {
            loadMoreCheckPosition = getItemCount()-1;
        }
        // A negative check position can only come from the reverse branch, because getItemCount() is known to
        // be at least 1 here. For example, with 3 items, 3-1-3 = -1.
        if(loadMoreCheckPosition < 0){
            // Clamping to 0 makes any completely visible item trigger a load; otherwise the last
            // index is used and the final item must be fully visible.
            if(clampToStart) {
                loadMoreCheckPosition = 0;
            }else {
                loadMoreCheckPosition = getItemCount()-1;
            }
        }

        //小于等于最后一个，即触发了
        int viewBottomPos = -1;
        // GridLayoutManager extends LinearLayoutManager, so grids take this branch too.
        if (layoutManager instanceof LinearLayoutManager) {
            viewBottomPos = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null lets the layout manager allocate one entry per span.
            int[] lastCompletePositions = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(null);

            int lastPosition = -1;
            // Takes the largest position across spans and skips spans that report -1 because none
            // of their items is fully shown.
            for (int index = 0; index < lastCompletePositions.length; index++) {
                int temp = NullSafeOps.safeGet(lastCompletePositions, index);
                if (temp != -1 && temp > lastPosition) {
                    lastPosition = temp;
                }
            }
            viewBottomPos = lastPosition;
        }
        // -1 means no item is fully visible or the layout manager is of another type, so nothing
        // is loaded.
        if (viewBottomPos == -1) {
            return;
        }
        if (viewBottomPos >= loadMoreCheckPosition) {
            // The flag is set before the listener check, so without a listener it stays true until
            // showFooterState clears it.
            loading = true;
            if (loadMoreListener != null) {
                loadMoreListener.onPrepareLoadMore(loadPosition);
                loadMoreListener.onLoadMore();
                loadPosition = 0;
                if (footerHolder != null) {
                    // Rebinding while loading is true switches the footer to its spinner.
                    bindFooterHolder(footerHolder);
                }
            }
        }
    }

    /**
     * Returns the smaller of the item count and footerLimit: 3 items give 3, 10 items give 4.
     */
    protected int getLimitedFooterCount() {
        return getItemCount() <= footerLimit ? getItemCount() : footerLimit;
    }

    /**
     * Any message on this handler runs the check; both scroll callbacks post what code 0.
     */
    private PddHandler.HandlerCallbackOverride handlerCallback = new PddHandler.HandlerCallbackOverride(){
        @Override
        public void handleMessage(Message msg) {
            loadMoreIfNeeded();
        }
    };

    /**
     * Built as a main-thread handler, so the check and the footer changes it makes run on the UI
     * thread.
     */
    protected PddHandler handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, handlerCallback);

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Removing the pending message debounces bursts of scroll events into one check.
            if(handler.hasMessages(0)){
                handler.removeMessages(0);
            }

            if (shouldLoadMore(dx,dy)) {
                // When every adapter item is already a child view, no check is scheduled.
                if (recyclerView.getChildCount() == getItemCount()) {
                    return;
                }
                handler.sendEmptyMessageDelayed("BaseLoadingListAdapter#onScrolled", 0, delayMillis);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0：滚动停止
            if (newState == 0) {

                // On idle, a check is scheduled only when a list is bound and its getStatus()
                // returns 4.
                if(productListView == null || productListView.getStatus() != 4){
                    return;
                }

                if(handler.hasMessages(0)){
                    handler.removeMessages(0);
                }

                // A short 10 ms delay, independent of delayMillis, replaces any pending check.
                handler.sendEmptyMessageDelayed("BaseLoadingListAdapter#onScrollStateChanged",0,10);
            }
        }
    };

    public abstract void bindItem(RecyclerView.ViewHolder holder, int position);

    public BaseLoadingListAdapter() {
    }

    public ChildRecyclerView getChildRecyclerView() {
        return this.childRecyclerView;
    }

    public void setChildRecyclerView(ChildRecyclerView childRecyclerView) {
        this.childRecyclerView = childRecyclerView;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Changing this does not redraw the footer; the new state shows on the next bindFooterHolder.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The holder itself is notified first, then each non-null callback in listeners in list
        // order; a null list skips the loop.
        if (holder instanceof HolderCallback) {
            ((HolderCallback) holder).onHolderAttached(holder);
        }
        if (null != this.listeners) {
            List<HolderCallback> callbacks = this.listeners;
            Iterator iterator = NullSafeOps.safeListIterator(callbacks);
            while (iterator.hasNext()) {
                HolderCallback callback = (HolderCallback) iterator.next();
                if (callback == null) {
                    continue;
                }
                callback.onHolderAttached(holder);
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Called for every position, header and footer rows included, before the view type is
        // dispatched.
        if(itemBindListener != null){
            itemBindListener.onItemBind(this,position);
        }

        int viewType = getItemViewType(position);
        switch (viewType) {
            // 头部
            case 9999:
                bindHeaderHolder(holder);
                break;
            // 底部
            case 9998:
                bindFooterHolder(holder);
                break;
            // 空列表
            case 9997:
                // The empty row has no data to bind.
                break;
            default:
                bindItem(holder, position);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Uses the same view type codes as onBindViewHolder, so each holder is created by the
        // builder that matches its bind method.
        switch (viewType) {
            case 9999:
                holder = createHeaderHolder(parent);
                break;
            case 9998:
                holder = createFooterHolder(parent);
                break;
            case 9997:
                holder = createEmptyHolder(parent);
                break;
            default:
                holder = createItemHolder(parent, viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof HolderCallback) {
            ((HolderCallback) holder).onHolderDetached(holder);
        }
        if (null != this.listeners) {
            List<HolderCallback> callbacks = this.listeners;
            Iterator iterator = NullSafeOps.safeListIterator(callbacks);
            while (iterator.hasNext()) {
                HolderCallback callback = (HolderCallback) iterator.next();
                if (callback == null) {
                    continue;
                }
                callback.onHolderDetached(holder);
            }
        }

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof HolderCallback) {
            ((HolderCallback) holder).onHolderRecycled(holder);
        }
        if (null != this.listeners) {
            List<HolderCallback> callbacks = this.listeners;
            Iterator iterator = NullSafeOps.safeListIterator(callbacks);
            while (iterator.hasNext()) {
                HolderCallback callback = (HolderCallback) iterator.next();
                if (callback == null) {
                    continue;
                }
                callback.onHolderRecycled(holder);
            }
        }
    }

    private List<HolderCallback> listeners;
    private OnItemBindListener itemBindListener;

    /**
     * Receives this adapter and the position being bound, whatever its view type.
     */
    public interface OnItemBindListener{
        void onItemBind(RecyclerView.Adapter adapter,final int position);
    }

    /**
     * onPrepareLoadMore is called right before onLoadMore in the same check; its default does
     * nothing.
     */
    public interface LoadMoreListener {

        /**
         * 触发加载更多回调
         */
        void onLoadMore();

        /**
         *
         * @param loadPosition 点击重试触发时为 -1，否则为 0
         */
        default void onPrepareLoadMore(final int loadPosition){
        }
    }
}
