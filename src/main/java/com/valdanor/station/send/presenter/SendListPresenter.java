/*
 * Loads the delivery home-page task list page by page for one task status and passes the tasks,
 * sub-tab counts and a shared PackageListQuery to the SendListener. refresh and reload fetch page
 * 1 and replace the results, and loadMore appends the next page. onAppear re-requests the current
 * page only to update menu counts, without touching the list. All requests go through
 * requestTasks. It builds the form parameters, mirrors them into the query, advances pageNo, and
 * fills the query's counts from each successful response. A loading flag drops overlapping
 * requests.
 */
package com.valdanor.station.send.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.SafeValue;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.CourierSelectionState;
import com.valdanor.station.send.IndexCallback;
import com.valdanor.station.send.ItemSelectListener;
import com.valdanor.station.send.SendListener;
import com.valdanor.station.send.appoint.CourierListResponse;
import com.valdanor.station.send.entity.HomeResponse;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.report.PackageListQuery;
import com.valdanor.station.send.report.RenderTimer;
import com.valdanor.station.send.widget.PickUpStateSelectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendListPresenter {
    SendListener listener;
    /**
     * Cleared at the start of each response handler. The request callback passes null on failure,
     * which still reaches a handler.
     */
    private boolean loading;
    private ItemSelectListener selectListener;

    private int statusField;
    private List<TaskListData.TaskItem> results;
    private IndexCallback indexCallback;

    /**
     * Shared with the listener through onResult and onCancel. requestTasks writes it without a
     * null check, so it must be set before any request.
     */
    private PackageListQuery query;

    /**
     * Consumed by the next refresh: it is copied into query.source, with "other" used when unset,
     * and then reset to null.
     */
    private String source;
    /**
     * An empty or null value means no post_type filter. "HOME_DELIVERY" also adds the selected
     * courier's id.
     */
    String postType;

    /**
     * Number of the next page to request. requestTasks increments it each time it sends a request.
     */
    private int pageNo;

    public SendListPresenter(SendListener listener, ItemSelectListener selectListener, int status, IndexCallback indexCallback, PackageListQuery query) {
        // If EfixPatchProxy reports this call as patched, none of the fields below are assigned.
        if (EfixPatchProxy.proxyWithFiveArgs(listener, selectListener, status, indexCallback, query, this, 2647).patched) {
            return;
        }
        loading = false;
        results = new ArrayList<>();
        source = null;
        pageNo = 1;
        this.listener = listener;
        this.statusField = status;
        this.selectListener = selectListener;
        this.indexCallback = indexCallback;
        this.query = query;
    }

    private void handleLoadMoreResponse(HomeResponse data) {
        loading = false;
        // Any missing layer of the response ends the load-more without a listener call. loading
        // has already been cleared.
        if (data == null) {
            return;
        }
        HomeResponse.HomeData pageData = data.getData();
        if (pageData == null) {
            return;
        }
        TaskListData taskListData = pageData.getTaskInfo();
        if (taskListData == null) {
            return;
        }
        List<TaskListData.TaskItem> taskList = taskListData.getTaskList();
        if (taskList != null) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendListPresenter#loadMore", () -> {
                results.addAll(taskList);
                results = removeDuplicates(results);
                listener.onResult(results, taskListData.isHasNextPage(), false, taskListData.subTabInfo, query);
            });

        }
    }

    private void handleLoadResponse(HomeResponse data) {
        if (EfixPatchProxy.proxyWithOneArg(data, this, 2667).patched) {
            return;
        }

        // These timings are recorded before any null check, so a failed request is timed too.
        RenderTimer.getInstance().markTimestamp("end_request");
        RenderTimer.getInstance().recordDurationSince("home_page_cost", "jump_v3_end_home_page_start");
        RenderTimer.getInstance().markTimestamp("start_render");

        loading = false;
        if (data == null) {
            // On failure the listener gets the current results unchanged, not an empty list, with
            // the third argument true as for a full load.
            listener.onResult(results, false, true, null, query);
            return;
        }
        HomeResponse.HomeData pageData = data.getData();
        if (pageData == null) {
            listener.onResult(results, false, true, null, query);

            return;
        }

        if (selectListener != null) {
            // The whole page data goes to selectListener before the task list is checked, so it is
            // notified even when taskInfo is absent.
            selectListener.onItemSelected(pageData);
        }


        TaskListData taskListData = pageData.getTaskInfo();
        if (taskListData == null) {
            return;
        }

        List<TaskListData.TaskItem> taskList = taskListData.getTaskList();
        if (taskList != null) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendListPresenter#load", () -> {
                // Previous pages are dropped, so only page 1's tasks remain after de-duplication.
                this.results.clear();
                this.results.addAll(taskList);
                results = removeDuplicates(results);
                listener.onResult(results, taskListData.isHasNextPage(), true, taskListData.subTabInfo, query);
            });

        }
    }

    public void setSource(String source) {
        this.source = source;

    }

    /**
     * Example: 1 gives HOME_DELIVERY and 2 gives POST_DELIVERY. Any other value, including 0,
     * gives an empty string, which turns off the post_type filter in requestTasks. getBizLine maps
     * these strings back to the same numbers.
     */
    public static String postTypeName(int type) {
        String postType = "";
        switch (type) {
            case 1:
                postType = "HOME_DELIVERY";
                break;
            case 2:
                postType = "POST_DELIVERY";
                break;

        }
        return postType;
    }

    /**
     * Order-keeping, in-place de-duplication by TaskItem equality. The first occurrence wins, and
     * a change in size is logged. Null or empty input returns a new empty list.
     */
    private List<TaskListData.TaskItem> removeDuplicates(List<TaskListData.TaskItem> tasks) {
        if (tasks == null || NullSafeOps.safeListSize(tasks) == 0) {
            return new ArrayList<>();
        }

        int originalSize = NullSafeOps.safeListSize(tasks);
        Set<TaskListData.TaskItem> unique = new LinkedHashSet<>(tasks);
        tasks.clear();
        tasks.addAll(unique);
        if (originalSize != NullSafeOps.safeListSize(tasks)) {
            Logger.i("SendListPresenter", "removeDuplicate contains duplicate");
        }
        return tasks;
    }

    /**
     * isLoad is sent inverted as only_query_task: refresh and onAppear send false, and loadMore
     * sends true.
     */
    private void requestTasks(int task, boolean isLoad, BooleanCallback<HomeResponse> callback) {
        if (EfixPatchProxy.proxyWithThreeArgs(task, isLoad ? (byte) 1 : (byte) 0, callback, this, 2653).patched) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "task_status_field", "" + task);
        NullSafeOps.safeMapPut(params, "page_no", pageNo + "");
        NullSafeOps.safeMapPut(params, "page_size", "20");

        // isLoadMore is taken from pageNo before the increment below, so only page 1 counts as a
        // first load.
        query.pageNo = String.valueOf(pageNo);
        query.isLoadMore = pageNo != 1;
        query.taskStatusField = String.valueOf(task);
        query.onlyQueryTask = !isLoad;

        if (!isLoad) {
            NullSafeOps.safeMapPut(params, "only_query_task", "true");
        } else {
            NullSafeOps.safeMapPut(params, "only_query_task", "false");
        }
        PLog.i("SendListPresenter", "postType=%s,field=%s", postType, task);
        // post_type is added only when pickup is enabled and postType is non-empty. target_emp_id
        // is added only for HOME_DELIVERY, and it is an empty string when no courier is selected.
        if (CourierSelectionState.getInstance().isPickupEnabled()) {
            if (!TextUtils.isEmpty(postType)) {
                NullSafeOps.safeMapPut(params, "post_type", postType);
                if (TextUtils.equals(postType, "HOME_DELIVERY")) {
                    CourierListResponse.CourierInfo courier = CourierSelectionState.getInstance().getCourier();
                    NullSafeOps.safeMapPut(params, "target_emp_id", courier == null ? "" : courier.empId);

                    query.targetEmpId = courier != null ? courier.empId : "";
                }
            }
        }

        // Advanced before the response arrives, so pageNo always names the next page to ask for.
        // onAppear undoes this step.
        pageNo++;
        RequestUtil.postForm("/api/logistics_roubaix/post/home/page", null, params, new JsonCallback<HomeResponse>() {
            @Override
            public void onSuccess(int errorCode, HomeResponse data) {
                super.onSuccess(errorCode, data);
                if (data != null) {
                    // The query is filled from this response before the handler runs, so the
                    // listener sees this response's counts.
                    updateQueryFromResponse(data);
                    callback.onCallback(data);
                } else {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onCallback(null);
            }
        });
    }

    private void updateQueryFromResponse(HomeResponse response) {
        if (response.getData() == null || response.getData().getTaskInfo() == null) {
            return;
        }
        TaskListData taskData = response.getData().getTaskInfo();

        if (taskData != null) {
            try {
                query.hasNextPage = taskData.isHasNextPage();
                if (taskData.subTabInfo != null && taskData.subTabInfo.totalTaskNum != null) {
                    // Counts may carry a plus sign, which is removed before parsing, so "99+"
                    // becomes 99. A count that still fails to parse throws and is caught below,
                    // leaving that count and the ones after it unchanged.
                    query.totalTaskNum = Long.parseLong(taskData.subTabInfo.totalTaskNum.replace("+", ""));
                }
                if (taskData.subTabInfo != null && taskData.subTabInfo.homeTaskNum != null) {
                    query.homeTaskNum = Long.parseLong(taskData.subTabInfo.homeTaskNum.replace("+", ""));
                }
                if (taskData.subTabInfo != null && taskData.subTabInfo.postTaskNum != null) {
                    query.postTaskNum = Long.parseLong(taskData.subTabInfo.postTaskNum.replace("+", ""));
                }
                // 安全地获取任务列表大小
                if (taskData.getTaskList() != null) {
                    query.taskListCount = taskData.getTaskList().size();
                }
            } catch (Exception e) {
                PLog.e("SendListPresenter", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Unlike handleLoadResponse, this never calls onResult and leaves results untouched. It only
     * notifies selectListener and updates the menu.
     */
    private void handleAppearResponse(HomeResponse data) {
        loading = false;
        if (data == null) {
            return;
        }
        HomeResponse.HomeData pageData = data.getData();
        if (pageData == null) {
            return;
        }

        if (selectListener != null) {
            selectListener.onItemSelected(pageData);
        }


        TaskListData taskListData = pageData.getTaskInfo();
        if (taskListData == null) {
            return;
        }

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendListPresenter#updateMenu", () -> updateMenu(taskListData));
    }

    private static String pickLabel(PickUpStateSelectView.PickupState S, PickUpStateSelectView.PickupState D) {
        return S.label;
    }

    private void updateMenu(TaskListData taskListdata) {
        if (EfixPatchProxy.proxyWithOneArg(taskListdata, this, 2665).patched) {
            return;
        }
        // onDefault gets the sub-tab info first, then onCancel gets the shared query.
        listener.onDefault(taskListdata.subTabInfo);
        listener.onCancel(query);
    }


    public void setPickupState(PickUpStateSelectView.PickupState state) {
        // postType becomes the state's label, or an empty string when SafeValue yields nothing,
        // which turns off the post_type filter.
        this.postType = (String) SafeValue.of(state).map(S -> pickLabel(state, S)).orElse("");

    }

    public void setPostTypeByIndex(int index) {
        this.postType = postTypeName(index);
        // Unlike setPickupState, this also writes the type into the shared query.
        query.postType = this.postType;
    }

    public void refresh() {
        if (EfixPatchProxy.proxyWithoutArgs(this, 2649).patched) {
            return;
        }
        if (query != null) {
            // source is consumed even when the refresh is then dropped because a request is
            // already running.
            query.source = source == null ? "other" : source;
        }
        source = null; // 重置

        if (loading) {
            return;
        }
        loading = true;
        pageNo = 1;
        // indexCallback is told the business line (0, 1 or 2 from getBizLine) only when the status
        // field is 1.
        if (statusField == 1 && indexCallback != null) {
            indexCallback.onIndex(getBizLine());
        }
        requestTasks(statusField, true, k1 -> {
            handleLoadResponse(k1);
        });
    }

    public void loadMore() {
        if (EfixPatchProxy.proxyWithoutArgs(this, 2657).patched) {
            return;
        }
        if (query != null) {
            // The query's source is set even when the call is then dropped because a request is
            // running.
            query.source = "loadMore";
        }
        if (loading) {
            return;
        }
        loading = true;
        requestTasks(statusField, false, data -> handleLoadMoreResponse(data));

    }


    public void reload() {
        pageNo = 1;
        // Unlike refresh alone, this empties results first, even if refresh then returns early
        // because a request is running.
        results.clear();
        refresh();
    }


    /**
     * 从详情页返回的特殊刷新，只更新菜单tabInfo，不刷新主列表
     */
    public void onAppear(boolean isFromNotice, boolean isBackground) {
        if (EfixPatchProxy.proxyWithTwoArgs(isFromNotice ? (byte) 1 : (byte) 0, isBackground ? (byte) 1 : (byte) 0, this, 2660).patched) {
            return;
        }
        if (loading) {
            return;
        }
        if (query != null) {
            query.source = isFromNotice ? "onAppearFromDetail" : "onAppear";
            query.isFromDetail = isFromNotice; // 标记是否从详情页返回
            query.isBackground = isBackground; // 标记是否从后台返回
        }


        loading = true;
        requestTasks(statusField, true, data -> handleAppearResponse(data));
        // Example: with pages 1 and 2 loaded, pageNo is 3. requestTasks sends page_no 3 and raises
        // pageNo to 4, and this decrement, which runs as soon as requestTasks returns, puts it
        // back to 3. The next loadMore therefore still asks for page 3.
        pageNo--;
    }

    /**
     * HOME_DELIVERY gives 1 and POST_DELIVERY gives 2. Anything else, including null, gives 0.
     */
    public int getBizLine() {
        int bizLine = 0;
        if (TextUtils.equals(postType, "HOME_DELIVERY")) {
            bizLine = 1;
        } else if (TextUtils.equals(postType, "POST_DELIVERY")) {
            bizLine = 2;
        }
        return bizLine;

    }
}
