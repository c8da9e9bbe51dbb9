/*
 * Shows a RecyclerView list that mixes messages, goods items, title and empty-state rows, always
 * ending in a load-more footer row. The backing list holds raw objects, and getItemViewType maps
 * each one to a holder type by its class, or by its own value when it is an Integer. Scroll events
 * are debounced through a main-thread Handler into checkLoadMore, which marks the footer busy and
 * asks the LoadMoreListener for the next page. The caller then ends the load with finishLoadMore.
 * setRecyclerView and setRefreshLayout must run before scrolling, since the load check and the
 * scroll listener read those fields.
 */
package com.valdanor.station.msg.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.commodity.ui.GoodViewHolder;
import com.valdanor.station.biztools.entity.GoodsListResponse.GoodsItem;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.msg.adapter.MessageCallback;
import com.valdanor.station.msg.adapter.MessageViewHolder;
import com.valdanor.station.msg.list.MsgViewHolder;
import com.valdanor.station.uikit.adapter.LoadMoreFooterAdapter.LoadMoreFooterHolder;
import com.valdanor.station.uikit.adapter.LoadMoreItem;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息列表的适配器
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  // 是否还有更多数据
  private boolean hasMore = true;

  // 是否正在加载
  private boolean loading = false;

  // 加载更多监听器
  private LoadMoreListener mLoadMoreListener;

  // 来源页面
  private String sourcePage = "";

  /**
   * Passed to every goods row holder that onCreateViewHolder builds.
   */
  private String entrance = "";

  /**
   * Sent with each click report in openMessage.
   */
  private String referPage = "";

  // 消息跟踪回调
  private final MessageCallback tracker;

  /**
   * Only setRecyclerView fills this field; without it checkLoadMore logs and returns, so no page
   * is ever requested.
   */
  private RecyclerView recyclerView;

  // 布局填充器
  private LayoutInflater mInflater;

  // 下拉刷新
  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Runs on the main looper so checkLoadMore can change the list and notify the adapter; only
   * message code 0 is posted, which lets the scroll listener cancel a pending check by that code.
   */
  private Handler loadMoreHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      checkLoadMore();
    }
  };

  /**
   * 滑动监听器
   */
  private  final RecyclerView.OnScrollListener onScrollListener =  new RecyclerView.OnScrollListener() {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      // Only downward movement reschedules the check; any pending check is
      // dropped first so just the last one runs, 20 ms later.
      if (dy > 0) {
        if (loadMoreHandler.hasMessages(0)) {
          loadMoreHandler.removeMessages(0);
        }
        loadMoreHandler.sendEmptyMessageDelayed(0, 20);
      }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      // swipeRefreshLayout is read below without a null check, so setRefreshLayout must run before
      // the first scroll state change.
      super.onScrollStateChanged(recyclerView, newState);
      // 下拉刷新进行中时不触发加载更多
      if (swipeRefreshLayout.isRefreshing()) {
        return;
      }
      // State 0 is RecyclerView.SCROLL_STATE_IDLE, so a check is also queued 10 ms after scrolling
      // stops.
      if (newState == 0) {
        if (loadMoreHandler.hasMessages(0)) {
          loadMoreHandler.removeMessages(0);
        }
        loadMoreHandler.sendEmptyMessageDelayed(0, 10);
      }
    }
  };

  /**
   * Requests the next page when no load is running, more data exists and the last visible row is
   * within the last two positions. Example: 12 rows including the footer and last visible position
   * 10 gives 10 >= 10, so loading starts; position 9 does nothing. The layout manager is cast to
   * LinearLayoutManager, so the list must use one.
   */
  private void checkLoadMore() {
    if (recyclerView == null || recyclerView.getLayoutManager() == null) {
      PLog.w("PDD.MsgAdapter","null");
      return;
    }
    int itemCount = getItemCount();
    int lastVisibleItem = ((LinearLayoutManager) recyclerView
        .getLayoutManager()).findLastVisibleItemPosition();
    if (!loading && hasMore && lastVisibleItem >= itemCount - 2) {
      // Set before calling the listener so later scroll checks skip until finishLoadMore clears
      // it.
      loading = true;
      List<Object> itemList = getItems();
      if (NullSafeOps.safeListSize(itemList) >= 1) {
        // The last slot holds the footer, which setItems keeps there, and it becomes status 1
        // while the page loads; getItems returns the live list, so this write changes it before
        // setItems copies it.
        itemList.set(NullSafeOps.safeListSize(itemList) - 1, new LoadMoreItem(1));
      } else {
        itemList.add(new LoadMoreItem(0));
      }
      setItems(itemList);
      // Refreshes only the footer row at the end.
      notifyItemChanged(NullSafeOps.safeListSize(itemList) - 1);
      if (mLoadMoreListener != null) {
        mLoadMoreListener.onLoadMore();
      }
    }

  }

  // 消息项列表数据
  private List<Object> items = new CopyOnWriteArrayList<>();

  /**
   * 构造函数
   * @param context 上下文
   * @param tracker 消息点击跟踪回调
   */
  public MessageAdapter(Context context, MessageCallback tracker, String entrance, String referPage) {
    this.referPage = referPage;
    // 初始化布局填充器
    mInflater = LayoutInflater.from(context);
    this.tracker = tracker;
    this.entrance = entrance;
    // 初始化列表数据对象
    List<Object> listData = new CopyOnWriteArrayList<>();
    // The list starts with just a status-0 footer, so one footer shows before any data arrives.
    listData.add(new LoadMoreItem(0));
    setItems(listData);
  }

  /**
   * 当适配器附加到RecyclerView时调用的回调方法
   * @param view 附加的RecyclerView实例
   */
  @Override
  public void onAttachedToRecyclerView(RecyclerView view) {
    super.onAttachedToRecyclerView(view);
    // Attaching adds the scroll listener, but the load check still needs the reference given to
    // setRecyclerView.
    view.addOnScrollListener(onScrollListener);
  }

  public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
    this.swipeRefreshLayout = refreshLayout;
  }

  /**
   * 获取列表项的总数
   * @return 列表项的总数
   */
  @Override
  public int getItemCount() {
    // Counts every row, including the trailing footer.
    return items == null ? 0 : NullSafeOps.safeListSize(items);
  }

  /**
   * 根据列表项类型创建对应的ViewHolder
   * @param parent 父容器
   * @param viewType 列表项类型
   * @return 创建的ViewHolder实例
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Only message rows use mInflater, falling back to the parent's context; the other row types
    // always inflate from the parent's context.
    LayoutInflater inflater = mInflater;
    // 检查布局填充器是否为空
    if (inflater == null) {
      // 如果为空，记录错误并使用parent的context来填充布局
      PLog.e("PDD.MsgAdapter","mInflater is null, using viewGroup context");
      inflater = LayoutInflater.from(parent.getContext());
    }
    // 根据不同的视图类型创建不同的ViewHolder
    if (viewType == MSG_MESSAGE) {
      View messageItemView = inflater.inflate(R.layout.station_msg_list_item, parent, false);
      ViewBgUtil.setRoundedBackground(messageItemView, Color.WHITE, SafeCalls.parseColorSafely("#EBEBEB"), 0f);
      return new MessageViewHolder(messageItemView);
    } else if (viewType == MSG_GOOD) {
      // Goods rows get the tracker's params as they are when the holder is created, or an empty
      // map when there is no tracker.
      Map<String, String> params = tracker != null ? tracker.getTrackParams() : new HashMap<>();
      View itemView = LayoutInflater.from(parent.getContext()).inflate(
                      R.layout.shopping_guide_item, parent, false);
      return new GoodViewHolder(itemView, entrance, params, true);
    } else if (viewType == MSG_TITLE) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(
              R.layout.vh_good_module_title, parent, false);
      return new TitleHolder(itemView);
    } else if(viewType == MSG_EMPTY) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(
              R.layout.vh_msg_empty_item, parent, false);
      return new MsgViewHolder(itemView);
    }
      else {
      // Any type other than 1, 3, 4 and 5 becomes a footer, matching the LOAD_MORE fallback in
      // getItemViewType.
      View itemView =
              LayoutInflater.from(parent.getContext()).inflate(R.layout.station_holder_load_footer, parent, false);
      return new LoadMoreFooterHolder(itemView);
    }
  }

  /**
   * 根据ViewHolder类型绑定不同的数据
   * @param holder ViewHolder实例
   * @param position 列表项的位置
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // 检查列表是否为空
    List<Object> listData = getItems();
    // Out-of-range positions bind nothing and leave the holder's previous content.
    if (listData == null || position < 0 || position >= NullSafeOps.safeListSize(listData)) {
      // 如果为空或者位置不合法，直接返回
      return;
    }

    // 根据不同的ViewHolder类型绑定不同的数据
    if (holder instanceof MessageViewHolder) {
      // 绑定消息ViewHolder的数据
      // 检查对象是否为Message类型
      MessageViewHolder realHolder = (MessageViewHolder) holder;
      com.valdanor.station.msg.bean.Message realItem = null;
      if (NullSafeOps.safeListGet(listData, position) instanceof com.valdanor.station.msg.bean.Message) {
        realItem = (com.valdanor.station.msg.bean.Message) NullSafeOps.safeListGet(listData, position);
      } else {
        // A non-Message item in a message row is bound as an empty Message so bind and the
        // tracking below still have an object.
        realItem = new com.valdanor.station.msg.bean.Message();
      }
      realHolder.bind(realItem);

      Map<String, String> params = tracker != null ? tracker.getTrackParams() : new HashMap<>();
      Map<String, Object> params2 = new HashMap<>(1);
      String eventId = "";
      String idKey = "";

      // Announcement 1 and 0 each select their own event id and id key; any other value leaves
      // both empty, so the id is stored under an empty key.
      if (realItem.getAnnouncement() == 1) {
        eventId = "6764776";
        idKey = "reminder_id";
      } else if (realItem.getAnnouncement() == 0) {
        eventId = "6764764";
        idKey = "notice_id";
      }

      // Concatenation turns the id into its string form, e.g. 42 becomes "42".
      String itemId = realItem.getId() + "";

      NullSafeOps.safePut(params2, idKey, itemId);

      final String finalEventId = eventId;
      final Map<String, String> finalParams = params;
      final com.valdanor.station.msg.bean.Message finalRealItem = realItem;
      // The handler captures these values, so a click reports what was current at bind time.
      realHolder.itemView.setOnClickListener(v -> onItemClick(realHolder, finalRealItem, finalEventId, finalParams, params2, v));   //点击事件

      // Tracks the row each time it binds, with the last argument false; the click path sends the
      // same event with true.
      EventTracker.trackEvent(eventId, params, params2, false);    //埋点
    } else if (holder instanceof GoodViewHolder) {
      // 绑定货品ViewHolder的数据
      GoodsItem item = (GoodsItem) NullSafeOps.safeListGet(listData, position);
      ((GoodViewHolder) holder).bindData(item, sourcePage);
    } else if (holder instanceof TitleHolder) {
      ((TitleHolder) holder).bindData();
    } else if (holder instanceof MsgViewHolder) {
      ((MsgViewHolder) holder).bind();
    }
    else if (holder instanceof LoadMoreFooterHolder) {
      // 绑定加载更多的ViewHolder数据
      LoadMoreItem item;
      // A non-LoadMoreItem in a footer row falls back to status 0.
      if (NullSafeOps.safeListGet(listData, position) instanceof LoadMoreItem){   //类型检查
        item = (LoadMoreItem) NullSafeOps.safeListGet(listData, position);
      } else {
        item = new LoadMoreItem(0);
      }
      ((LoadMoreFooterHolder) holder).setStatus(item.status);
    }
  }

  /**
   * 获取列表项的类型
   * @param position 列表项的位置
   * @return 列表项的类型
   */
  @Override
  public int getItemViewType(int position) {
    // 获取数据列表
    List<Object> listData = getItems();

    // 如果列表为空或者位置不合法，直接返回默认类型
    if (listData == null || position < 0 || position >= NullSafeOps.safeListSize(listData)) {
      // Out-of-range positions report a footer, so onCreateViewHolder builds a footer holder for
      // them.
      return LOAD_MORE;
    }

    // Integer items name their row type directly, e.g. 4 gives a title row and 5 an empty row; a
    // LoadMoreItem or any other object falls through to LOAD_MORE.
    Object item = NullSafeOps.safeListGet(listData, position);

    //类型检查
    if (item instanceof GoodsItem) {
      return MSG_GOOD;
    }

    //类型检查
    if (item instanceof com.valdanor.station.msg.bean.Message) {
      return MSG_MESSAGE;
    }

    //类型检查
    if (item instanceof Integer) {
      // 转换并返回列表项的类型
      return UnboxGuard.unboxInteger((Integer) item);
    }

    return LOAD_MORE;
  }

  // 消息列表项
  public static final int MSG_MESSAGE = 1;

  // 商品列表项
  public static final int MSG_GOOD = 3;

  // 标题列表项
  public static final int MSG_TITLE = 4;

  /**
   * Shares value 5 with NO_MSG, which setHasMore looks for in the first slot.
   */
  public static final int MSG_EMPTY = 5;

  // 加载更多列表项
  public static final int LOAD_MORE = 2;

  /**
   * 设置 RecyclerView 引用
   * 
   * @param recyclerView RecyclerView 实例
   */
  public void setRecyclerView(RecyclerView recyclerView) {
    // Keeps the reference checkLoadMore needs; setOnScrollListener replaces any listener set
    // earlier through the same call.
    this.recyclerView = recyclerView;
    if (this.recyclerView != null) {
      this.recyclerView.setOnScrollListener(onScrollListener);
    }
  }

  /*
   * 获取消息列表项数据
   */
  public List<Object> getItems() {
    // Returns the live list, not a copy, so writes by callers change the shown rows without a
    // notify.
    return items;
  }

  /*
   * 设置消息列表项数据
   * @param items 消息列表项数据
   */
  public void setItems(List<Object> items) {
    // Copies into a new CopyOnWriteArrayList and appends a status-0 footer unless the last item is
    // already a LoadMoreItem. Example: [msgA, msgB] becomes [msgA, msgB, footer 0], while [msgA,
    // footer 1] stays as is. Since items is always a CopyOnWriteArrayList after this, the cast in
    // finishLoadMore holds.
    CopyOnWriteArrayList<Object> copyOnWriteArrayList = new CopyOnWriteArrayList<>(items);
    // 如果列表为空或者最后一个列表项不是加载更多列表项，添加一个加载更多列表项
    if (NullSafeOps.safeCopyOnWriteListSize(copyOnWriteArrayList) >= 1) {
      if (!(NullSafeOps.safeCopyOnWriteListGet(copyOnWriteArrayList, NullSafeOps.safeCopyOnWriteListSize(copyOnWriteArrayList) - 1) instanceof LoadMoreItem)) {
        copyOnWriteArrayList.add(new LoadMoreItem(0));
      }
    } else {
      copyOnWriteArrayList.add(new LoadMoreItem(0));
    }
    this.items = copyOnWriteArrayList;
    // Full refresh, since rows may have been added or removed.
    notifyDataSetChanged();
  }


  /**
   * Replaces the first Message whose id equals the given one and refreshes the whole list; when no
   * id matches, nothing changes.
   */
  public void updateMessage(com.valdanor.station.msg.bean.Message message) {
    if (items == null || message == null) {
      return;
    }
    for (int i = 0; i < NullSafeOps.safeListSize(items); i++) {
      Object item = NullSafeOps.safeListGet(items, i);
      if (item == null) {
        continue;
      }
      if(item instanceof com.valdanor.station.msg.bean.Message) {
          if (message.getId() == ((com.valdanor.station.msg.bean.Message) item).getId()) {
              items.set(i, message);
              notifyDataSetChanged();
              return;
          }
      }
    }
  }
  /*
   * 设置来源页面
   * 
   * @param sourcePage 来源页面
   */
  public void setSourcePage(String sourcePage) {
    this.sourcePage = sourcePage;
  }

  /**
   * 是否还有更多数据
   * @param hasMore 是否还有更多数据
   */
  public void setHasMore(boolean hasMore) {
    // Once false, checkLoadMore no longer requests pages.
    this.hasMore = hasMore;
    if (!this.hasMore) {
      List<Object> listData = getItems();
      if (NullSafeOps.safeListSize(listData) >= 1) {
        // The footer gets status 0 when the list leads with the Integer NO_MSG empty-state row,
        // otherwise status 2.
        if (NullSafeOps.safeListGet(listData, 0) instanceof Integer && UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(listData, 0)) == NO_MSG) {
          listData.set(NullSafeOps.safeListSize(listData) - 1, new LoadMoreItem(0));
        } else {
          listData.set(NullSafeOps.safeListSize(listData) - 1, new LoadMoreItem(2));
        }
      } else {
        listData.add(new LoadMoreItem(0));
      }
      setItems(listData);
      notifyItemChanged(NullSafeOps.safeListSize(listData) - 1);
    }
  }

  /**
   * 设置加载更多事件监听器
   * @param listener 加载更多事件监听器
   */
  public void setLoadMoreListener(LoadMoreListener listener) {
    this.mLoadMoreListener = listener;
  }

  /**
   * 完成加载更多列表项
   * @param hasNext 是否还有更多数据
   */
  public void finishLoadMore(boolean hasNext) {
    // 标记已完成加载更多
    loading = false;
    // 获取当前列表项数据
    CopyOnWriteArrayList<Object> itemList = (CopyOnWriteArrayList<Object>) getItems();
    // 列表为空时先补一个加载更多列表项
    if (itemList.isEmpty()) {
      // Keeps the set at size - 1 below in range.
      itemList.add(new LoadMoreItem(0));
    }
    // hasNext gives the footer status 0, otherwise status 3.
    if (hasNext) {
      itemList.set(NullSafeOps.safeCopyOnWriteListSize(itemList) - 1, new LoadMoreItem(0));
    } else {
      itemList.set(NullSafeOps.safeCopyOnWriteListSize(itemList) - 1, new LoadMoreItem(3));
    }

    setItems(itemList);
    notifyItemChanged(NullSafeOps.safeCopyOnWriteListSize(itemList) - 1);
  }

  /**
   * 获取购物指南商品
   *
   * @param position 购物指南商品位置
   * @return 购物指南商品
   */
  public GoodsItem getShoppingGuide(int position) {
    // Returns null both for out-of-range positions and for rows that are not goods items.
    List<Object> listItem = getItems();
    if (listItem == null || position < 0 || position >= NullSafeOps.safeListSize(listItem)) {
      return null;
    }
    Object object = NullSafeOps.safeListGet(listItem, position);
    if (object instanceof GoodsItem) {
      return (GoodsItem) object;
    }
    return null;
  }

  private static final int NO_MSG = 5;

  /**
   * 打开消息详情页面
   */
  private void openMessage(Context context, com.valdanor.station.msg.bean.Message bean) {
    // Announcement and id go into the bundle as strings; the click is reported and the route
    // opened with request code 300 only when the message has a URL.
    Bundle bundle = new Bundle();
    bundle.putString("announcement", String.valueOf(bean.getAnnouncement()));
    bundle.putString("id", String.valueOf(bean.getId()));
    PLog.i("PDD.MsgAdapter",bean.toString());
    //如果有url协议，跳转路由
    if (!TextUtils.isEmpty(bean.getUrl())) {
      bundle.putString("url", bean.getUrl());
      bundle.putString("title", "消息详情");
      if (tracker != null) {
        tracker.reportClick(bean.getId(), bean.getPageItemType(), referPage);
      }
      RouteNavigator.getInstance().navigateForResult(context, bean.getUrl(), bundle, 300);
    }
  }

  private void onItemClick(MessageViewHolder realHolder, com.valdanor.station.msg.bean.Message realItem, String eventId, Map<String, String> params, Map<String, Object> params2, View view) {
    // Opens the message first, then sends the click event with the params captured at bind time.
    openMessage(realHolder.itemView.getContext(), realItem);
    EventTracker.trackEvent(eventId, params, params2, true);
  }

  /**
   * Called once per load from checkLoadMore; the implementer must call finishLoadMore so loading
   * is cleared and later pages can be requested.
   */
  public interface LoadMoreListener {
    void onLoadMore();
  }
}
