/*
 * Screen for searching send tasks by a typed code, showing matches in a paged, pull-to-refresh
 * list and refreshing one row after an appointment succeeds. initViews wires everything: the
 * search button resets the presenter's page and searches the current text, the type picker changes
 * the presenter's search type plus the hint and keyboard, and reaching the list end calls loadMore
 * through fetchNextPage. The presenter answers through onResult, which stores the list and hasMore
 * and pushes both to the adapter. A one-second timer posts to refreshTick, which the row adapter
 * receives, until onDestroy cancels it.
 */
package com.valdanor.station.send;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvetor.android.common.prefs.StationPrefs;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.send.appoint.CourierApi;
import com.valdanor.station.send.config.SendConfig;
import com.valdanor.station.send.entity.TabTaskCount;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.presenter.SearchListPresenter;
import com.valdanor.station.send.report.PackageListQuery;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import java.util.List;

public class SendSearchAcitvity extends BaseStationActivity
    implements SwipeRefreshLayout.OnRefreshListener, SendListener, LoadMoreAdapter.OnLoadMoreListener {
  private RecyclerView recyclerView;
  private SearchListPresenter searchPresenter;
  private LoadMoreAdapter resultAdapter;
  private SwipeRefreshLayout refreshLayout;
  /**
   * Kept from the last onResult so updateItem can reapply the load-more state after replacing a
   * row.
   */
  boolean hasMore;
  private DropDownMenu codeTypePicker;
  /**
   * Last list delivered by the presenter; updateItem writes into it by selectedPosition, so
   * onResult must have run before any appointment callback.
   */
  List<TaskListData.TaskItem> results;
  private EditTextWithDelete searchInput;
  private View typeSelectorView;
  /**
   * Row index and ids from the latest appointment callback, used to reload that single row.
   */
  private int selectedPosition;
  private long selectedId;
  private String selectedTrackingNo;
  private boolean hideConnect;
  /**
   * Posted a constant 1 on every timer tick; observers react to each post, not to the value.
   */
  public MutableLiveData<Integer> refreshTick = new MutableLiveData<>();
  private CountDownTimer refreshTimer;
  private boolean pendingAppoint = false;

  private Context getContext() {
    return this;
  }

  public interface ArrowStateListener {
    void onCollapsed();

    void onExpanded();
  }

  /**
   * Does nothing in village mode. The pref flag is written before the popup shows, so the tip
   * appears at most once even if it is never tapped.
   */
  private void showPickCodeTip() {

    if (SendConfig.isVillageMode()) {
      return;
    }
    if (!StationPrefs.getPrefs().getBoolean("show_send_search_pick_code_tip", false)) {
      StationPrefs.getPrefs().putBoolean("show_send_search_pick_code_tip", true);
      final PopupWindow popup = new PopupWindow(getContext());
      View tip = LayoutInflater.from(getContext()).inflate(R.layout.station_send_search_pick_code_tip, null);
      tip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          popup.dismiss();
        }
      });
      popup.setContentView(tip);
      popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      popup.setBackgroundDrawable(null);
      // With outside touches and focus off, only a tap on the tip itself dismisses it.
      popup.setOutsideTouchable(false);
      popup.setFocusable(false);
      popup.setTouchable(true);
      // The -3 dp vertical offset lifts the tip slightly so it overlaps the bottom edge of the
      // type selector.
      IntentSender.showDropDownWithGravity(popup, typeSelectorView, ScreenUtil.dip2px(0), ScreenUtil.dip2px(-3), Gravity.BOTTOM | Gravity.LEFT);
    }
  }

  /**
   * 初始化页面上的 View 操作
   */
  @Override
  public void initViews() {
    searchPresenter = new SearchListPresenter(this, 0);
    codeTypePicker = new DropDownMenu();
    final View backView = findViewById(R.id.back_view);
    final TextView titleView = (TextView) findViewById(R.id.title_view);

    searchInput = (EditTextWithDelete) findViewById(R.id.edit_code);
    searchInput.hideClearIcon();
    // Numeric input matches the picker's rule for positions 0 and 4.
    searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    final ImageView arrowIcon = (ImageView) findViewById(R.id.arrow_icon);

    recyclerView = (RecyclerView) findViewById(R.id.task_list);
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    //1s定时器
    refreshTimer = new CountDownTimer(86400000L,1000L) {
      @Override
      public void onFinish() {
        refreshTimer.start();
      }

      @Override
      public void onTick(long millisUntilFinished) {
        refreshTick.postValue(1);
      }
    };
    refreshTimer.start();
    resultAdapter = new LoadMoreAdapter();
    resultAdapter.registerDelegate(TaskListData.TaskItem.class,
        new SendTaskAdapter(new AppointResultListener() {
          // Swaps the reloaded item into results at selectedPosition and resubmits the list; a
          // null item leaves the list unchanged.
          private void updateItem(TaskListData.TaskItem item){
            if(item == null){
              return;
            }
            results.set(selectedPosition, item);
            resultAdapter.setItems(results);
            resultAdapter.setLoadMoreEnabled(hasMore);
            resultAdapter.notifyDataChanged();
          }

          @Override
          public void onAppointResult(int position, long id, String trackingNo, boolean success) {
            selectedPosition = position;
            selectedId = id;
            selectedTrackingNo = trackingNo;
            if (!success) {
              pendingAppoint = true;
              return;
            }
            CourierApi.queryTaskBaseInfo(selectedId, selectedTrackingNo, "search",
                    "appointSuccess", this::updateItem);
          }
        },refreshTick));
    resultAdapter.attachToRecyclerView(recyclerView);
    resultAdapter.setOnLoadMoreListener(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(resultAdapter);
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This is the adapter position, so only the first item in the data, not the first visible
        // row, gets the top gap.
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
          // 第一行添加 6dp 的顶部间距
          outRect.top = ScreenUtil.dip2px(6);
        }
      }
    });
    final View searchButton = findViewById(R.id.search_button);
    typeSelectorView = findViewById(R.id.code_type_selector);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops rapid repeated taps so one press sends one search.
        if (ClickThrottle.isThrottled()) {
          return;
        }

        searchInput.getEditText().hideKeyboard(getContext());

        // 每次点击查询按钮后将页面参数重置
        searchPresenter.resetPage();
        searchPresenter.search(searchInput.getCurrentText());
      }
    });
    typeSelectorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        codeTypePicker.show3(backView, SendSearchAcitvity.this, new ProgressCallback() {
          @Override
          public void onProgress(String pickStr, int pos) {

            NullSafeOps.safeSetText(titleView, pickStr);
            // paramValues is indexed by the picker position, so every position the picker can
            // report must be inside that array.
            searchInput.setHint(SendConstants.paramValues[pos]);

            // Example: picking position 2 switches to a text keyboard, while 0 or 4 keep digits
            // only.
            if (pos == 0 || pos == 4) {
              searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
              searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Only changes the type used by the next search; picking a type does not start a
            // search.
            searchPresenter.setSearchType(pos);
            codeTypePicker.dismiss3();
          }
        }, new ArrowStateListener() {
          @Override
          public void onCollapsed() {
            // 下拉框隐藏
            arrowIcon.setBackgroundResource(R.drawable.xiala);
          }

          @Override
          public void onExpanded() {
            // 下拉框显示
            arrowIcon.setBackgroundResource(R.drawable.shangla);
          }
        });
      }
    });
    backView.setOnClickListener(v -> onBackClick(v));
  }

  private void onBackClick(View v) {
    if (ClickThrottle.isThrottled()) {
      return;
    }
    onBackPressed();
  }

  public void fetchNextPage() {
    // Calls loadMore only once initViews has created the presenter.
    ConsumerUtil.acceptIfNonNull(searchPresenter, searchPresenter -> searchByText(searchPresenter));
  }

  private void searchByText(SearchListPresenter searchPresenter) {
    // Uses whatever text is in the box now, not the text of the first page's search.
    searchPresenter.loadMore(searchInput.getCurrentText());
  }

  @Override
  public void handleIntent(Intent intent) {
    super.handleIntent(intent);
    if (intent == null) {
      return;
    }

    // A missing extra yields false.
    hideConnect = intent.getBooleanExtra("hideConnect", false);
  }

  @Override
  public void onResult(List<TaskListData.TaskItem> results,
      boolean hasMore,
      boolean isFirstPage,
      TabTaskCount tabTaskCount,
      PackageListQuery query) {
    // The list is shown exactly as the presenter delivers it; isFirstPage, tabTaskCount and query
    // are not used here.
    this.results = results;
    this.hasMore = hasMore;
    resultAdapter.setItems(results);
    resultAdapter.setLoaded(true);
    resultAdapter.setLoadMoreEnabled(hasMore);
    resultAdapter.notifyDataChanged();
  }

  @Override
  public int getLayoutId() {
    return R.layout.send_search_activity;
  }

  @Override
  public void onAttachedToWindow() {
    // Anchoring the popup to typeSelectorView needs the view attached to a window, so the tip
    // waits until this callback.
    showPickCodeTip();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling stops both ticking and the onFinish restart; nulling the field prevents a second
    // cancel.
    if (refreshTimer != null){
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  @Override
  public void onLoadMore() {
    fetchNextPage();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onRefresh() {
    // A refresh before initViews has run does nothing. It searches without resetPage, and the
    // spinner is cleared as soon as the request is issued, not when results arrive.
    if (searchPresenter != null) {
      searchPresenter.search(searchInput.getCurrentText());
      refreshLayout.setRefreshing(false);
    }
  }


}
