/*
 * Backs a RecyclerView of messages whose list setItems keeps ending in one load-more footer row,
 * and drives paging from scroll events. Scroll callbacks post a debounced message to a main-looper
 * Handler, which runs tryLoadMore; when the last visible row nears the end and no load is in
 * flight, the footer switches to a loading status and the LoadMoreListener is asked for data. The
 * host then supplies items through setItems and calls finishLoadMore, plus setHasMore(false) on
 * the last page, to clear the in-flight flag and set the footer. setRecyclerView and
 * setRefreshLayout must both be called before scrolling starts, since the scroll path reads both
 * references.
 */
package com.valdanor.station.msg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.msg.bean.Message;
import com.valdanor.station.uikit.adapter.LoadMoreItem;
import com.valdanor.station.uikit.adapter.LoadMoreFooterAdapter.LoadMoreFooterHolder;
import com.valdanor.station.uikit.section.SectionRegistry;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Messages followed by a LoadMoreItem at the tail; setItems swaps in a fresh
     * CopyOnWriteArrayList, so edits through getItems() land in the current list.
     */
    private List<Object> items;
    /**
     * Maps positions to view types: section 1 covers the message rows and section 2 the footer.
     */
    private SectionRegistry itemTypeRegistry = new SectionRegistry();
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private int listType;
    /**
     * May be null; click reporting is then skipped and binding falls back to an empty map of
     * tracking params.
     */
    private final MessageCallback callback;
    /**
     * While false, tryLoadMore never starts a load; finishLoadMore also reads it to choose the
     * footer status after a successful load.
     */
    private boolean hasMore = true;
    private LoadMoreListener loadMoreListener;
    /**
     * Set by tryLoadMore when a load is requested and cleared only by finishLoadMore, so a host
     * that never calls finishLoadMore gets no further loads.
     */
    private boolean loadingMore = false;
    private Handler handler;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Read in onScrollStateChanged to skip load checks while a pull-to-refresh is running.
     */
    private SwipeRefreshLayout refreshLayout;

    public MessageAdapter(Context context, MessageCallback callback, int type) {
        // 1: 消息条目, 2: 底部加载项
        itemTypeRegistry.setItemCounter(
                1,
                new SectionRegistry.ItemCounter() {
                    @Override
                    public int size() {
                        // Every row except the last, which is the footer; for example, 11 items
                        // give 10 message rows.
                        return NullSafeOps.safeListSize(items) - 1;
                    }
                }
        ).addSection(2);
        // Bound to the main looper so tryLoadMore can touch the adapter and RecyclerView; each
        // delivered message, whatever its what value, leads to one check.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                tryLoadMore();
            }
        };
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward movement schedules a check here; settling to idle in
                // onScrollStateChanged also triggers it.
                if (dy <= 0) {
                    return;
                }
                // Dropping the pending message before posting a new one debounces the check:
                // during a fling only the check queued after the last scroll event within 20 ms
                // runs.
                if(handler.hasMessages(0)){
                    handler.removeMessages(0);
                }
                handler.sendEmptyMessageDelayed(0, 20);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //刷新过程中不要执行
                if(refreshLayout.isRefreshing()){
                    return;
                }
                // State 0 is RecyclerView.SCROLL_STATE_IDLE; once scrolling settles, a check runs
                // 10 ms later and replaces any pending one.
                if(newState == 0){
                    if(handler.hasMessages(0)){
                        handler.removeMessages(0);
                    }
                    handler.sendEmptyMessageDelayed(0, 10);
                }
            }
        };
        this.items = new CopyOnWriteArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.listType = type;
        this.callback = callback;
        // The constructor goes through setItems, so the adapter starts with a single footer row of
        // status 0 and a count of 1.
        List<Object> newItems = new CopyOnWriteArrayList<>();
        newItems.add(new LoadMoreItem(0));
        setItems(newItems);
    }

    /**
     * Starts a page load when the last visible position is within the final two rows; for example,
     * with 12 items (11 messages plus the footer) it fires once position 10 is visible. The layout
     * manager must be a LinearLayoutManager for the cast.
     */
    private void tryLoadMore() {
        if(recyclerView == null || recyclerView.getLayoutManager() == null){
            return;
        }
        int total = getItemCount();
        int visibleLastItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        boolean shouldPreload = visibleLastItem >= total - 2;
        if (!loadingMore && hasMore && shouldPreload) {
            // Set before the listener runs, so a scroll check that arrives while the request is
            // pending cannot issue a second load.
            loadingMore = true;

            List<Object> _items = getItems();

            if (!_items.isEmpty()) {
                // Puts status 1 on the tail footer while the request runs; the empty branch only
                // re-creates a footer.
                _items.set(NullSafeOps.safeListSize(_items) - 1, new LoadMoreItem(1));
            } else {
                _items.add(new LoadMoreItem(0));
            }

            // setItems copies the list and redraws everything; the notifyItemChanged that follows
            // targets the footer position.
            setItems(_items);

            // 精准刷新底部状态
            notifyItemChanged(NullSafeOps.safeListSize(_items) - 1);

            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        }
    }
    /**
     * Does nothing for a message with an empty URL. Otherwise it reports the click with the page
     * item type, then routes to the URL, passing the announcement flag and id as strings along
     * with the url and a title.
     */
    private void openMessage(Context context, Message message) {
        Bundle extras = new Bundle();
        extras.putString("announcement", String.valueOf(message.getAnnouncement()));
        extras.putString("id", String.valueOf(message.getId()));
        // The whole message is logged through toString on every open.
        PLog.i("PDD.MsgAdapter", message.toString());

        if (!TextUtils.isEmpty(message.getUrl())) {
            extras.putString("url", message.getUrl());
            extras.putString("title", "\u6d88\u606f\u8be6\u60c5");
            if(callback != null){
                callback.reportClick(message.getId(), message.getPageItemType(), "");
            }
            RouteNavigator.getInstance().navigateForResult(context, message.getUrl(), extras, 300);
        }


    }

    /**
     * Opens the message before tracking the click; this call passes true, while onBindViewHolder
     * tracks the same id and params with false.
     */
    private void onItemClick(MessageViewHolder holder, Message message, String trackId, Map<String, String> baseTrackParams, Map<String, String> extraTrackParams, View v){
        openMessage(holder.itemView.getContext(), message);
        EventTracker.track(trackId, baseTrackParams, extraTrackParams, true);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // When the patch proxy handles the call, the default attach, including listener
        // registration, is skipped.
        if (EfixPatchProxy.invoke(recyclerView, this, 649).handled) {
            return;
        }
        super.onAttachedToRecyclerView(recyclerView);
        // setRecyclerView can register this same listener again; because each event replaces the
        // pending handler message, duplicate callbacks still collapse into one check.
        recyclerView.addOnScrollListener(scrollListener);
    }


    public void setRefreshLayout(SwipeRefreshLayout layout){
        this.refreshLayout = layout;
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.invokeNoArgs(this, 653);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        } else {
            // The count includes the footer row.
            return this.items == null ? 0 : NullSafeOps.safeListSize(this.items);
        }
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patchResult = EfixPatchProxy.invoke(position, this, 650);
        if (patchResult.handled)
            return (Integer) patchResult.result;
        if (this.itemTypeRegistry == null) {
            PLog.e("PDD.MsgAdapter", "null");
            // Falls back to type 1, the message row.
            return 1;
        }
        return this.itemTypeRegistry.getSectionIdAtPosition(position);
    }


    /**
     * tryLoadMore reads this reference, and onAttachedToRecyclerView does not set it, so without
     * this call no load is ever triggered.
     */
    public void setRecyclerView(RecyclerView mRecyclerView) {
        this.recyclerView = mRecyclerView;
        if(this.recyclerView != null){
            this.recyclerView.setOnScrollListener(scrollListener);

        }
    }

    /**
     * Matches by id, replaces only the first match and redraws the whole list; a message whose id
     * matches no row is ignored.
     */
    public void updateMessage(Message message) {
        if (items == null || message == null) return;
        for (int position = 0; position < NullSafeOps.safeListSize(items); position++) {
            Object item = NullSafeOps.safeListGet(items, position);
            if (item == null || !(item instanceof Message)) continue;

            if (message.getId() == ((Message)item).getId()) {
                items.set(position, message);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Returns the live list rather than a copy; tryLoadMore, setHasMore and finishLoadMore edit it
     * in place and then pass it back to setItems.
     */
    public List<Object> getItems() {
        return this.items;
    }

    /**
     * Copies the input and appends a status-0 footer unless the last element already is a
     * LoadMoreItem. For example, [m1, m2] becomes [m1, m2, footer(0)], while [m1, m2, footer(1)]
     * is kept as it is. The caller's list is not changed.
     */
    public void setItems(List<Object> items) {
        CopyOnWriteArrayList<Object> newItems = new CopyOnWriteArrayList<>(items);
        // 追加底部项
        if (NullSafeOps.safeCopyOnWriteListSize(newItems) >= 1) {
            Object lastItem = NullSafeOps.safeCopyOnWriteListGet(newItems, NullSafeOps.safeCopyOnWriteListSize(newItems) - 1);
            if (!(lastItem instanceof LoadMoreItem)) {
                newItems.add(new LoadMoreItem(0));
            }
        } else {
            newItems.add(new LoadMoreItem(0));
        }

        // 更新数据
        this.items = newItems;
        this.notifyDataSetChanged(); // 刷新全部
    }

    /**
     * Passing false writes status 2 over the last element, which setItems keeps as the footer;
     * passing true only updates the flag and leaves the footer unchanged.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (!hasMore) {
            List<Object> items = getItems();
            if (NullSafeOps.safeListSize(items) >= 1) {
                items.set(NullSafeOps.safeListSize(items) - 1, new LoadMoreItem(2));
            } else {
                items.add(new LoadMoreItem(0));
            }
            setItems(items);
            notifyItemChanged(NullSafeOps.safeListSize(items) - 1);
        }

    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Clears the in-flight flag and sets the footer status: 0 after a success with more pages, 2
     * after a success with none, 3 after a failure. Call setHasMore(false) before this on the last
     * page so that a success yields 2.
     */
    public void finishLoadMore(boolean success) {
        loadingMore = false;

        // The cast holds because setItems always stores a CopyOnWriteArrayList.
        CopyOnWriteArrayList<Object> items = (CopyOnWriteArrayList<Object>) getItems();
        // 保底初始化：如果 items 是空的，先加一个默认的 LoadMoreItem
        if (items.isEmpty()) {
            items.add(new LoadMoreItem(0));
        }
        // 状态更新
        if (success) {
            items.set(NullSafeOps.safeCopyOnWriteListSize(items) - 1, new LoadMoreItem(hasMore ? 0 : 2));
        } else {
            items.set(NullSafeOps.safeCopyOnWriteListSize(items) - 1, new LoadMoreItem(3));
        }
        setItems(items);
        // 精确刷新底部 View
        notifyItemChanged(NullSafeOps.safeCopyOnWriteListSize(items) - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.invokeTwoArgs(holder, position, this, 652).handled) {
            return;
        }
        // Positions outside the list are logged and left unbound.
        if (this.items == null || position < 0 || position >= NullSafeOps.safeListSize(this.items)) {
            PLog.e("PDD.MsgAdapter", "null" + position);
            return;
        }
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // A message holder placed over a non-Message element binds an empty Message.
            Message message = NullSafeOps.safeListGet(items, position) instanceof Message ? (Message) NullSafeOps.safeListGet(items, position) : new Message();
            messageViewHolder.bind(message);

            Map<String, String> baseTrackParams = callback != null ? callback.getTrackParams() : new HashMap<>();
            Map<String, String> extraTrackParams = new HashMap<>(1);
            String trackId = "";
            String fieldName = "";
            // Announcement values 1 and 0 pick the tracking id and parameter key; any other value
            // leaves both as empty strings.
            if (message.getAnnouncement() == 1) {
                trackId = "6764776";
                fieldName = "reminder_id";
            }

            if (message.getAnnouncement() == 0) {
                trackId = "6764764";
                fieldName = "notice_id";
            }

            NullSafeOps.safeMapPut(extraTrackParams, fieldName, "" + message.getId());

            // Final copies for the click lambda; the listener is replaced on every bind, so a
            // recycled view opens the message it now shows.
            final MessageAdapter adapter = this;
            final String trackIdCopy = trackId;
            final Map<String, String> baseTrackParamsCopy = baseTrackParams;
            final Map<String, String> extraTrackParamsCopy = extraTrackParams;

            messageViewHolder.itemView.setOnClickListener(v -> adapter.onItemClick(messageViewHolder, message, trackIdCopy, baseTrackParamsCopy, extraTrackParamsCopy, v));
            // An impression is tracked on every bind, so each notifyDataSetChanged that rebinds a
            // row tracks it again.
            EventTracker.track(trackId, baseTrackParams, extraTrackParams, false);
        } else if (holder instanceof LoadMoreFooterHolder) {
            LoadMoreFooterHolder loadMoreFooterHolder = (LoadMoreFooterHolder) holder;
            // The footer shows the status of the LoadMoreItem at its position and defaults to 0.
            LoadMoreItem loadMoreItem = NullSafeOps.safeListGet(items, position) instanceof LoadMoreItem ? (LoadMoreItem) NullSafeOps.safeListGet(items, position) : new LoadMoreItem(0);
            loadMoreFooterHolder.setStatus(loadMoreItem.status);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        PatchResult patchResult = EfixPatchProxy.invokeTwoArgs(viewGroup, itemType, this, 651);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        LayoutInflater layoutInflater = this.inflater;
        if (layoutInflater == null) {
            PLog.e("PDD.MsgAdapter", "mInflater is null, using viewGroup context");
            layoutInflater = LayoutInflater.from(viewGroup.getContext());
        }
        // Type 1 builds a message row with a rounded background; any other type builds a footer,
        // inflated from the parent's context rather than the cached inflater.
        if (itemType == 1) {
            View view = layoutInflater.inflate(R.layout.station_msg_list_item, viewGroup, false);
            ViewBgUtil.setRoundedBackground(
                view,
                Color.WHITE,
                SafeCalls.parseColorSafely("#EBEBEB"),
                0f
            );
            return new MessageViewHolder(view);
        } else {
            // 在这里创建footer
            return new LoadMoreFooterHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_holder_load_footer, viewGroup, false));
        }
    }

    // 加载更多回调
    public interface LoadMoreListener {
        /**
         * Called at most once per load, because tryLoadMore will not request another until
         * finishLoadMore clears the in-flight flag.
         */
        void onLoadMore();
    }
}
