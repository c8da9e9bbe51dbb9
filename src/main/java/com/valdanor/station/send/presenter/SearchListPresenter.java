/*
 * Runs a paged task search. load fetches a page and replaces the results, loadMore fetches the
 * next page and appends it, and both hand the de-duplicated list to the SendListener. One loading
 * flag drops any new request while another is in flight. pageNo advances each time a request is
 * sent, so search or resetPage must be called to start again at page one. The search text goes
 * into search_field under the key that searchType selects from SendConstants.paramKeys. The
 * listener is cast to FragmentActivity to show the response toast, so it must be one.
 */
package com.valdanor.station.send.presenter;

import android.support.v4.app.FragmentActivity;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.SendConstants;
import com.valdanor.station.send.SendListener;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.entity.TaskListResponse;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchListPresenter {
    /**
     * Set before a request and cleared first in either handler. Failures also reach a handler, as
     * null, so a failed request does not leave the flag set.
     */
    private boolean loading = false;

    SendListener listener;
    /**
     * removeDuplicates rewrites this list in place when it is non-empty, so the listener receives
     * this same list object.
     */
    private List<TaskListData.TaskItem> results = new ArrayList<>();

    private int searchType;
    /**
     * Number of the next page to request, starting at 1.
     */
    private int pageNo = 1;

    public SearchListPresenter(SendListener listener, int searchType) {
        this.listener = listener;
        this.searchType = searchType;
    }

    /**
     * Keeps the first occurrence of each task in its original order, using TaskItem equality
     * through a LinkedHashSet, and rewrites the given list. Example: [A, B, A] becomes [A, B] and
     * a log line is written. A null or empty input returns a new empty list.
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

    private void query(BooleanCallback<TaskListResponse> callback, String query) {

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> searchField = new HashMap<>();

        // searchType indexes the paramKeys array directly, so it must be a valid index of that
        // array.
        NullSafeOps.safeMapPut(searchField, SendConstants.paramKeys[searchType], query);

        NullSafeOps.safeMapPut(params, "page_size", "20");
        NullSafeOps.safeMapPut(params, "search_field", searchField);
        NullSafeOps.safeMapPut(params, "page_no", pageNo + "");
        // The counter advances as soon as the request is built, so the next request asks for the
        // following page whether or not this one succeeds.
        pageNo++;
        RequestUtil.postJsonMap("/api/logistics_roubaix/task/query", null, params, new JsonCallback<TaskListResponse>() {
            @Override
            public void onSuccess(int errorCode, TaskListResponse data) {
                super.onSuccess(errorCode, data);
                if (data != null) {
                    callback.onCallback(data);
                } else {
                    callback.onCallback(null);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A failure is passed on as null, which clears loading and reports an empty list.
                callback.onCallback(null);
            }
        });
    }

    private void handleLoadMore(TaskListResponse data) {
        loading = false;
        if (data == null) {
            // Null data reports an empty list with no next page. The third argument is false here,
            // as for every load-more result.
            listener.onResult(new ArrayList<>(), false, false, null, null);
            return;
        }

        GlobalToastUtils.show(data, (FragmentActivity) listener);

        TaskListData taskListData = data.getData();

        if (taskListData == null) {
            listener.onResult(new ArrayList<>(), false, false, null, null);
            return;
        }
        List<TaskListData.TaskItem> taskList = taskListData.getTaskList();
        if (taskList == null) {
            // A null task list ends here without calling the listener.
            return;
        }
        // The merge and the listener call are posted through ThreadPool.uiTask instead of running
        // directly in the response callback.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SearchListPresenter#loadMore", () -> {
            // Example: results [A, B] and the page [B, C] become [A, B, B, C], and then [A, B, C].
            results.addAll(taskList);
            results = removeDuplicates(results);
            listener.onResult(results, taskListData.isHasNextPage(), false, null, null);
        });


    }

    private void handleLoad(TaskListResponse data) {
        loading = false;
        if (data == null) {
            listener.onResult(new ArrayList<>(), false, true, null, null);
            return;
        }

        GlobalToastUtils.show(data, (FragmentActivity) listener);

        TaskListData taskListData = data.getData();
        if (taskListData == null) {
            listener.onResult(new ArrayList<>(), false, true, null, null);
            return;
        }

        List<TaskListData.TaskItem> taskList = taskListData.getTaskList();

        if (taskList == null) {
            return;
        }

        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SearchListPresenter#load", () -> {
            // Earlier pages are dropped before the new page is added, so only this page remains.
            this.results.clear();
            this.results.addAll(taskList);
            results = removeDuplicates(results);
            listener.onResult(results, taskListData.isHasNextPage(), true, null, null);
        });


    }

    /**
     * pageNo is not reset here, so load asks for whatever page the counter holds. Use search for a
     * fresh first page.
     */
    public void load(String origin) {
        if (loading) {
            return;
        }
        loading = true;
        query(res -> handleLoad(res), origin);

    }


    public void loadMore(String query) {
        if (loading) {
            return;
        }
        loading = true;
        query(res -> handleLoadMore(res), query);

    }

    public void setSearchType(int searchType) {
        // Takes effect on the next request. Current results are not cleared.
        this.searchType = searchType;

    }

    /**
     * The page counter and results are reset even if load then returns early because a request is
     * already running.
     */
    public void search(String query) {
        pageNo = 1;
        results.clear();
        load(query);
    }

    public void resetPage() {
        pageNo = 1;
    }
}
