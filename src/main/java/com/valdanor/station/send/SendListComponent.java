/*
 * Drives a pull-to-refresh task list with a courier picker and a pickup-state filter, while
 * SendListPresenter does the loading. createView inflates the layout and wires the views; the
 * presenter then reports pages back through onResult, onDefault and onCancel. updateList copies
 * each page into items, which later appoint results edit in place by index. The selected courier
 * lives both in selectedCourier and in the CourierSelectionState singleton, and resetCourier
 * writes both. createView has to run before updateList, updateVisibility and the courier handlers,
 * which use its views without null checks.
 */
package com.valdanor.station.send;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;
import com.valdanor.station.apm.page_time.PageDrawListenerUtils;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.send.appoint.CourierChooseViewHolder;
import com.valdanor.station.send.appoint.CourierListResponse;
import com.valdanor.station.send.appoint.CourierApi;
import com.valdanor.station.send.appoint.CourierStatusOperateView;
import com.valdanor.station.send.entity.HomeResponse;
import com.valdanor.station.send.entity.TabTaskCount;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.presenter.SendListPresenter;
import com.valdanor.station.send.report.PackageListQuery;
import com.valdanor.station.send.report.RenderTimer;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.send.widget.PickUpStateSelectView;
import com.valdanor.station.uikit.adapter.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class SendListComponent implements SwipeRefreshLayout.OnRefreshListener, SendListener, ItemSelectListener, LoadMoreAdapter.OnLoadMoreListener {
    /**
     * Used by resetCourier, and only when the operate view exists.
     */
    private static void applyCourierText(CourierListResponse.CourierInfo courierInfo, CourierStatusOperateView view) {
        if (EfixPatchProxy.proxyStaticWithTwoArgs(courierInfo, view, 2521).isIntercepted) {
            return;
        }
        view.setCourierText(courierInfo);
    }

    /**
     * Asks the presenter for the next page; loadNextPage uses it.
     */
    private static void reloadData(SendListPresenter sendPresenter) {
        if (EfixPatchProxy.proxyStatic(sendPresenter, 2524).isIntercepted) {
            return;
        }
        sendPresenter.loadMore();
    }

    /**
     * Hands the presenter a source tag, such as "pullRefresh" or "empSelect". It does not load
     * anything by itself.
     */
    private static void queryWith(String keyword, SendListPresenter sendPresenter) {
        if (EfixPatchProxy.proxyStaticWithTwoArgs(keyword, sendPresenter, 2527).isIntercepted) {
            return;
        }
        sendPresenter.setSource(keyword);
    }
    /**
     * Courier shown in the operate view and passed to the chooser when it expands.
     */
    private CourierListResponse.CourierInfo selectedCourier;
    private LoadMoreAdapter adapter;
    private CourierChooseViewHolder courierChooseViewHolder;
    private CourierStatusOperateView courierStatusOperateView;
    private PickUpStateSelectView pickUpStateSelectView;
    private Context context;
    private RecyclerView recyclerView;
    private TextView emptyHintText;
    private View emptyView;
    /**
     * Last hasMore from onResult, re-applied to the adapter after local edits so load-more keeps
     * its state.
     */
    private boolean hasMore;
    /**
     * The same object is given to the presenter, so both share one query record.
     */
    private PackageListQuery statsParams;
    /**
     * Component-owned copy of the current list; replaceItem and the appoint callback change it by
     * position.
     */
    List<TaskListData.TaskItem> items;
    private EntityCallback itemSelectListener;
    /**
     * Mode 1 shows the empty view for an empty list and starts in pickup state 1. In mode 7 an
     * appoint result always replaces the row instead of removing it.
     */
    private int mode;
    private SendListPresenter presenter;
    private SwipeRefreshLayout refreshLayout;
    private android.arch.lifecycle.MutableLiveData<Integer> statusLiveData;
    private android.arch.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * Passes this component to the presenter twice, as its two listener arguments, along with the
     * shared statsParams.
     */
    public SendListComponent(int mode, EntityCallback entityCallback, IndexCallback indexCallback,
            android.arch.lifecycle.MutableLiveData<Integer> statusLiveData, android.arch.lifecycle.LifecycleOwner lifecycleOwner) {
        if (EfixPatchProxy.proxyWithFiveArgs(mode, entityCallback, indexCallback, statusLiveData, lifecycleOwner, this, 2489).isIntercepted) {
            return;
        }
        this.statsParams = new PackageListQuery();
        this.items = new ArrayList();
        this.mode = mode;
        this.adapter = new LoadMoreAdapter();
        this.presenter = new SendListPresenter(this, this, mode, indexCallback, this.statsParams);
        this.itemSelectListener = entityCallback;
        this.statusLiveData = statusLiveData;
        this.lifecycleOwner = lifecycleOwner;
    }

    /**
     * State 1 with pickup enabled shows the operate view, fills it with the singleton's courier
     * and collapses the chooser. Any other state, or pickup disabled, collapses the chooser with
     * the current courier and hides and deselects the operate view.
     */
    private void updateCourierState(int state) {
        if (state == 1 && CourierSelectionState.getInstance().isPickupEnabled()) {
            this.courierStatusOperateView.setVisibility(View.VISIBLE);
            this.selectedCourier = CourierSelectionState.getInstance().getCourier();
            this.courierStatusOperateView.setCourierText(this.selectedCourier);
            this.courierChooseViewHolder.selectCourier(false, this.selectedCourier);
        } else {
            this.courierChooseViewHolder.selectCourier(false, this.selectedCourier);
            this.courierStatusOperateView.setVisibility(View.GONE);
            this.courierStatusOperateView.setSelectState(false);
        }
    }

    /**
     * Runs for every page result. It swaps in the new rows, picks empty or list view, updates
     * adapter paging, then syncs the courier views to the presenter's business line.
     */
    private void updateList(List<TaskListData.TaskItem> list, boolean hasMore, boolean scrollToTop) {
        if (EfixPatchProxy.proxyWithThreeArgs(list, hasMore ? (byte) 1 : (byte) 0, scrollToTop ? (byte) 1 : (byte) 0, this, 2503).isIntercepted) {
            return;
        }
        // Copies rather than keeps the reference, so later index edits change only this
        // component's list.
        this.items.clear();
        this.items.addAll(list);
        // Only mode 1 switches to the empty view; other modes keep an empty recycler visible.
        if (NullSafeOps.safeListSize(list) == 0 && this.mode == 1) {
            NullSafeOps.safeSetVisibility(this.emptyView, View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
            // Render timing for the empty case is reported once the empty view has actually been
            // drawn.
            PageDrawListenerUtils.addDrawEndListener(this.emptyView, new PageDrawListenerUtils.DrawEndCallback() {
                @Override
                public void onDrawEnd() {
                    if (EfixPatchProxy.proxy(this, 2468).isIntercepted) {
                        return;
                    }
                    RenderTimer.getInstance().reportRenderWithoutImage("empty_list");
                    RenderTimer.getInstance().reportRenderWithImage();
                }
            });
        } else {
            NullSafeOps.safeSetVisibility(this.emptyView, View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }

        this.adapter.setData(list);
        this.adapter.setFooterVisible(true);
        this.hasMore = hasMore;
        this.adapter.setLoadMoreEnabled(hasMore);
        // Scrolls before the notify, so the refreshed list starts at the top.
        if (scrollToTop) {
            this.recyclerView.scrollToPosition(0);
        }

        this.adapter.notifyDataSetChanged();
        updateCourierState(presenter.getBizLine());
        if (presenter.getBizLine() == 1 && CourierSelectionState.getInstance().isPickupEnabled()) {
            courierChooseViewHolder.refreshCouriers();
        }
    }

    /**
     * Ignores an empty list or an index outside the list; with 3 items, index 3 or -1 changes
     * nothing.
     */
    private void replaceItem(TaskListData.TaskItem item, int index) {
        List<TaskListData.TaskItem> originalList = items;
        if (originalList != null && NullSafeOps.safeListSize(originalList) > 0) {
            if (index >= 0 && index < NullSafeOps.safeListSize(items)) {
                items.set(index, item);
                adapter.setData(items);
                adapter.setLoadMoreEnabled(hasMore);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The query counts are filled after updateList, so they describe the list just shown. With 10
     * new rows, currentListCount is 10 and isEmpty is false.
     */
    @Override
    public void onResult(List<TaskListData.TaskItem> list, boolean hasMore, boolean scrollToTop, TabTaskCount taskCount, PackageListQuery query) {
        if (EfixPatchProxy.proxyWithFiveArgs(list, hasMore ? (byte) 1 : (byte) 0, scrollToTop ? (byte) 1 : (byte) 0, taskCount, query, this, 2496).isIntercepted) {
            return;
        }
        this.updateList(list, hasMore, scrollToTop);
        onDefault(taskCount);
        if (query != null) {
            query.currentListCount = NullSafeOps.safeListSize(items);
            query.isEmpty = items.isEmpty();
            SendReporter.reportSendPackageList(query);
        }

    }

    /**
     * Only updates the tab counts when both the view and the counts exist.
     */
    @Override
    public void onDefault(TabTaskCount tabTaskCount) {
        if (pickUpStateSelectView != null && tabTaskCount != null) {
            pickUpStateSelectView.setText(tabTaskCount);
        }
    }

    /**
     * A cancelled load still reports, using the rows already on screen.
     */
    @Override
    public void onCancel(PackageListQuery search) {
        if (EfixPatchProxy.proxyWithArg(search, this, 2501).isIntercepted) {
            return;
        }
        if (search != null) {
            search.currentListCount = NullSafeOps.safeListSize(items);
            search.isEmpty = items.isEmpty();
            SendReporter.reportSendPackageList(search);
        }
    }

    /**
     * Does nothing when there is no presenter. Callers that want fresh data call
     * presenter.refresh() afterwards.
     */
    public void filterByKeyword(String keyword) {
        if (EfixPatchProxy.proxyWithArg(keyword, this, 2492).isIntercepted) {
            return;
        }
        ConsumerUtil.acceptIfNonNull(this.presenter, (sendPresenter) -> {
            queryWith(keyword, sendPresenter);
        });
    }

    /**
     * Disabling pickup hides both the state selector and the courier operate view. Enabling it
     * only shows the selector and leaves the operate view to updateCourierState. The list is
     * reloaded in both cases.
     */
    public void updateVisibility() {
        if (CourierSelectionState.getInstance().isPickupEnabled()) {
            if (this.pickUpStateSelectView != null) {
                this.pickUpStateSelectView.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.pickUpStateSelectView != null) {
                this.pickUpStateSelectView.setVisibility(View.GONE);
            }

            this.courierStatusOperateView.setVisibility(View.GONE);
        }

        this.presenter.reload();

    }

    /**
     * The clickable span covers characters 7 up to 13 of the fixed hint, the six characters about
     * setting the station location. Editing the text means moving these indexes.
     */
    public void showEmptyHint(String orderUrl) {
        String emptyString = "没有订单？试试设置站点位置或引导消费者用微信/拼多多扫码下单";
        SpannableString ss = new SpannableString(emptyString);
        ss.setSpan(new UrlClickSpan(this.context, orderUrl), 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        NullSafeOps.safeSetText(this.emptyHintText, ss);
        // LinkMovementMethod is what lets the span in the TextView receive taps.
        this.emptyHintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Load-more entry point, reached from onLoadMore when the adapter hits its footer.
     */
    public void loadNextPage() {
        if (EfixPatchProxy.proxy(this, 2506).isIntercepted) {
            return;
        }
        ConsumerUtil.acceptIfNonNull(this.presenter, (presenter) -> {
            reloadData(presenter);
        });
    }

    @Override
    public void onItemSelected(HomeResponse.HomeData data) {
        if (this.itemSelectListener != null) {
            this.itemSelectListener.onCallback(data);
        }

    }

    /**
     * Inflates the layout, keeps its views in fields and wires the courier, pickup-state, refresh
     * and load-more handlers. When the patch proxy intercepts, the patched view is returned and
     * nothing is wired.
     */
    public View createView(Context context, AppointResultListener appointResultListener) {
        PatchResult patchResult = EfixPatchProxy.proxyWithTwoArgs(context, appointResultListener, this, 2507);
        if (patchResult.isIntercepted) {
            return (View) patchResult.result;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.send_refresh_recycler_view, null);
        this.refreshLayout = view.findViewById(R.id.refresh_layout);
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(this);
        }

        this.recyclerView = view.findViewById(R.id.body);
        this.emptyView = view.findViewById(R.id.empty_pick_list);
        this.emptyHintText = view.findViewById(R.id.order_url_hint);
        this.courierChooseViewHolder = view.findViewById(R.id.courier_info_holder);
        this.courierStatusOperateView = view.findViewById(R.id.courier_status_operate_view);
        // Picking a courier with a non-empty name stores it, tags the source as "empSelect" and
        // refreshes. A null or nameless pick only collapses the operate view.
        this.courierChooseViewHolder.setOnDialogShowListener(new CourierChooseViewHolder.CourierAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, CourierListResponse.CourierInfo courierInfo) {
                if (EfixPatchProxy.proxyWithTwoArgs(view, courierInfo, this, 2470).isIntercepted) {
                    return;
                }
                if (courierInfo != null && !TextUtils.isEmpty(courierInfo.empName)) {
                    SendListComponent.this.resetCourier(courierInfo);
                    SendListComponent.this.filterByKeyword("empSelect");
                    ConsumerUtil.acceptIfNonNull(SendListComponent.this.presenter, (sendPresenter) -> {
                        refreshPresenter(sendPresenter);
                    });
                }

                courierStatusOperateView.setSelectState(false);
            }

            private void refreshPresenter(SendListPresenter sendPresenter) {
                sendPresenter.refresh();
            }
        });
        // Toggling the operate view expands or collapses the chooser around selectedCourier.
        // Expanding also refreshes the courier list.
        this.courierStatusOperateView.setConsumer(new ResultCallback() {
            @Override
            public void accept(Object selected) {
                onSelectStateChanged((Boolean) selected);
            }

            public void onSelectStateChanged(Boolean selected) {
                if (EfixPatchProxy.proxyWithArg(selected, this, 2471).isIntercepted) {
                    return;
                }
                courierChooseViewHolder.selectCourier(UnboxGuard.unboxBoolean(selected), selectedCourier);
                if (UnboxGuard.unboxBoolean(selected)) {
                    courierChooseViewHolder.refreshCouriers();
                }
            }
        });
        this.pickUpStateSelectView = view.findViewById(R.id.pickup_state_select_view);
        // The presenter gets the new state first, so the courier views and the refresh that follow
        // both use it.
        this.pickUpStateSelectView.setOnPickupStateSelectListener(new PickUpStateSelectView.PickupStateListener() {
            @Override
            public void onStateSelected(PickUpStateSelectView.PickupState state) {
                if (EfixPatchProxy.proxyWithArg(state, this, 2472).isIntercepted) {
                    return;
                }
                presenter.setPickupState(state);
                updateCourierState(state.type);
                filterByKeyword("pickupStateSelect");
                presenter.refresh();

            }
        });
        this.context = context;
        // Task rows are drawn by SendTaskAdapter, which receives the appoint listener and the
        // shared status LiveData.
        this.adapter.register(TaskListData.TaskItem.class, new SendTaskAdapter(appointResultListener, this.statusLiveData, true, this.lifecycleOwner));
        this.adapter.attachToRecyclerView(this.recyclerView);
        this.adapter.setOnLoadMoreListener(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
        // Runs after pickUpStateSelectView is assigned, so the default state reaches both the
        // presenter and the selector.
        if (this.mode == 1) {
            this.setSelectedState(1);
        }

        return view;
    }

    /**
     * Fetches the task's fresh base info after an appoint. In mode 7, or when the returned
     * taskStatus equals empId, the row at index is replaced. Otherwise the row is removed: with 5
     * items and index 2, item 2 goes and 4 remain. A null result or an out-of-range index leaves
     * the list alone.
     */
    public void requestAppoint(int index, long taskId, String empId, String empName, String empOrg) {
        if (EfixPatchProxy.proxyWithFiveArgs(index, taskId, empId, empName, empOrg, this, 2514).isIntercepted) {
            return;
        }
        CourierApi.queryTaskBaseInfo(taskId, empId, empName, empOrg, new ResultCallback() {
            @Override
            public void accept(Object item) {
                onTaskLoaded((TaskListData.TaskItem) item);
            }

            public void onTaskLoaded(TaskListData.TaskItem item) {
                if (EfixPatchProxy.proxyWithArg(item, this, 2473).isIntercepted) {
                    return;
                }
                if (item == null) {
                    return;
                }

                String jobDataFlag = item.taskStatus;
                if (SendListComponent.this.mode == 7) {
                    SendListComponent.this.replaceItem(item, index);
                } else if (TextUtils.equals(jobDataFlag, empId)) {
                    SendListComponent.this.replaceItem(item, index);
                } else if (SendListComponent.this.items != null && NullSafeOps.safeListSize(SendListComponent.this.items) > 0) {
                    if (index >= 0 && index < NullSafeOps.safeListSize(SendListComponent.this.items)) {
                        SendListComponent.this.items.remove(index);
                        SendListComponent.this.adapter.setData(SendListComponent.this.items);
                        SendListComponent.this.adapter.setLoadMoreEnabled(SendListComponent.this.hasMore);
                        SendListComponent.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Forwards both flags to the presenter's onAppear.
     */
    public void setRefreshFlags(boolean refreshFlag, boolean resetFlag) {
        if (EfixPatchProxy.proxyWithTwoArgs(refreshFlag ? (byte) 1 : (byte) 0, resetFlag ? (byte) 1 : (byte) 0, this, 2517).isIntercepted) {
            return;
        }
        this.presenter.onAppear(refreshFlag, resetFlag);
    }

    /**
     * Before createView only the presenter is updated, because the selector view does not exist
     * yet.
     */
    public void setSelectedState(int state) {
        this.presenter.setPostTypeByIndex(state);
        if (this.pickUpStateSelectView != null) {
            this.pickUpStateSelectView.selectState(state, false);
        }

    }

    /**
     * Keeps the local field and the shared singleton on the same courier, then updates the operate
     * view's text if that view exists.
     */
    public void resetCourier(CourierListResponse.CourierInfo courierInfo) {
        if (EfixPatchProxy.proxyWithArg(courierInfo, this, 2519).isIntercepted) {
            return;
        }
        PLog.i("SendListComponent", "resetEmp");
        this.selectedCourier = courierInfo;
        CourierSelectionState.getInstance().setCourier(courierInfo);
        ConsumerUtil.acceptIfNonNull(this.courierStatusOperateView, (view) -> {
            applyCourierText(courierInfo, view);
        });
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    /**
     * Tags the source as "pullRefresh" and starts a refresh. The spinner is stopped at once, not
     * when onResult arrives.
     */
    @Override
    public void onRefresh() {
        if (EfixPatchProxy.proxy(this, 2513).isIntercepted) {
            return;
        }
        if (this.presenter != null) {
            this.filterByKeyword("pullRefresh");
            this.presenter.refresh();
            if (this.refreshLayout != null) {
                this.refreshLayout.setRefreshing(false);
            }

        }
    }
}
