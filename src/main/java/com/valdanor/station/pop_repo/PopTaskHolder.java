/*
 * Shows a station screen's list of pickup tasks, grouped by mobile number, where each package can
 * be selected and the selected packages are either removed from the list or sent for batch
 * outbound. PopTaskHolder fetches the task result from the server and stores it in `result`, which
 * every adapter, click handler and request reads. Any change to a selection goes through
 * `onDataChanged`, which redraws the outer list and then the summary and button state. Each task
 * row has its own inner list: a head row with the select-all-for-this-number toggle, followed by
 * one row per package. A string message, a pull-to-refresh, a successful remove or submit, or an
 * update to a loaded package all reload the tasks.
 */
package com.valdanor.station.pop_repo;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.entity.PopTaskEntity;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.station_package_common.entity.PacketResultEntity;
import com.valdanor.station.uikit.BottomOffsetDecoration;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.util.JsonUtil;
import com.valdanor.station.util.WeakListenerRegistry;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds itself as the refresh listener for both swipe layouts and as the click listener for the
 * select-all, remove and confirm views, so `onRefresh` and `onClick` serve all of them.
 */
public class PopTaskHolder implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private final String tag = "PopTaskHolder";

    /**
     * Supplies the views, the fragment manager for the remove dialog, and the context for toasts
     * and navigation.
     */
    FragmentActivity activity;
    RecyclerView taskRecycler;
    /**
     * Outer adapter with one TaskItemHolder per entry of `result.taskList`.
     */
    RecyclerView.Adapter<TaskItemHolder> adapter;

    /* ui元素 */
    SwipeRefreshLayout taskRefreshLayout;
    LinearLayout contentLayout;
    SwipeRefreshLayout emptyRefreshLayout;

    TextView summaryText;

    ImageView selectAllIcon;
    TextView removeButton;
    TextView confirmButton;

    /* 数据对象 */
    PopTaskEntity.Result result;
    /**
     * Created in `init`, so it is null until then. It is passed down to every row holder so that
     * any selection change redraws the whole screen.
     */
    OnDataChangedListener onDataChanged;
    /**
     * Kept in a field as well as being registered with WeakListenerRegistry in `init`.
     */
    WeakListenerRegistry.StringListener messageListener;

    /**
     * Stays null until `setTrackParams` is called; while it is null, clicks still work but no
     * tracking events are sent.
     */
    private Map<String, String> trackParams;

    /**
     * The activity's layout must already be inflated, because every view is looked up by id here.
     * `init` runs last because it calls `refreshView` and `loadTasks`, which need the views,
     * listeners and adapter already in place.
     */
    public PopTaskHolder(FragmentActivity activity) {
        // 组件
        this.activity = activity;
        this.contentLayout = activity.findViewById(R.id.ll_content);
        this.emptyRefreshLayout = activity.findViewById(R.id.refreshNodata);
        this.summaryText = activity.findViewById(R.id.tv_summary);
        this.taskRefreshLayout = activity.findViewById(R.id.refreshLayoutTask);
        this.taskRecycler = activity.findViewById(R.id.rv_task);
        this.selectAllIcon = activity.findViewById(R.id.iv_select_all);
        this.removeButton = activity.findViewById(R.id.tv_remove);
        this.confirmButton = activity.findViewById(R.id.tv_confirm);

        // 绑定刷新回调和点击回调
        emptyRefreshLayout.setOnRefreshListener(this);
        taskRefreshLayout.setOnRefreshListener(this);
        selectAllIcon.setOnClickListener(this);
        activity.findViewById(R.id.tv_select_all).setOnClickListener(this);
        removeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // 初始化列表
        adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // When EfixPatchProxy reports the call as patched, its result replaces the
                // built-in count.
                PatchResult patchResult = EfixPatchProxy.dispatch(this, 1092);
                if (patchResult.isPatched) {
                    return (Integer) patchResult.result;
                }
                // Returns 0 while no result has loaded or the task list is null, so the list
                // starts out empty.
                return result == null || result.taskList == null ? 0 : NullSafeOps.safeListSize(result.taskList);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return TaskItemHolder.create(LayoutInflater.from(activity), parent);
            }

            // Passes a null item when no result is loaded; TaskItemHolder's inner adapter then
            // reports zero rows.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
                ((TaskItemHolder) viewHolder).bind(result == null || result.taskList == null ? null : NullSafeOps.safeListGet(result.taskList, position), onDataChanged);
            }
        };
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        taskRecycler.setAdapter(adapter);
        taskRecycler.setLayoutManager(manager);
        taskRecycler.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(12.0f)));

        // 初始化其他逻辑
        init();
    }

    /**
     * Creates the change listener and the message listener, registers the message listener, draws
     * the empty state once, and starts the first load.
     */
    private void init() {
        this.onDataChanged = new OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                // `refreshView` is posted as a UI task, so it runs after `notifyDataSetChanged`
                // below, which runs at once on the calling thread.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PopTaskHolder#initData", new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
                adapter.notifyDataSetChanged();
            }
        };
        // Reacts only to the message "out_stock_task"; any other string is ignored.
        this.messageListener = new WeakListenerRegistry.StringListener() {
            @Override
            public void onMessage(String s) {
                if (NullSafeOps.safeStringEquals(s, "out_stock_task")) {
                    // Skips the reload while anything is selected, because a reload replaces
                    // `result` and would drop the user's current selection.
                    if (result != null && result.getSelectCount() != 0) {
                        Logger.i(tag, "receive message to refresh, but select count is not empty, just return");
                        return;
                    }
                    Logger.i(tag, "receive message to refresh");
                    loadTasks();
                }
            }
        };
        // Registered once per holder, with no matching removal in this class.
        WeakListenerRegistry.getInstance().addListener(this.messageListener);
        // Draws the no-data state, with disabled buttons and an unclickable select-all, before any
        // response arrives.
        this.refreshView();
        this.loadTasks();
    }

    /**
     * Queries the pickup tasks, sending the local click time. A good response replaces `result`;
     * every other outcome leaves the old data in place and only shows a message.
     */
    private void loadTasks() {
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "click_time", "" + TimeStamp.getRealLocalTimeV2());
        RequestUtil.postJsonMap(
                "/api/orion/op/package/pickup_task/query",
                null,
                params,
                new JsonCallback<PopTaskEntity>() {
                    @Override
                    public void onSuccess(int code, PopTaskEntity response) {
                        super.onSuccess(code, response);
                        PopTaskEntity rootEntity = response;
                        if (rootEntity == null) {
                            return;
                        }
                        // A response marked as successful but carrying no result is still treated
                        // as an error: the server toast is shown if there is one, otherwise
                        // `errorMsg`.
                        if (rootEntity.success) {
                            if (rootEntity.result == null) {
                                if (rootEntity.toast != null) {
                                    GlobalToastUtils.show(rootEntity, activity);
                                } else {
                                    ToastUtil.showForActivity(activity, rootEntity.errorMsg);
                                    Logger.i(tag, "refresh error: " + rootEntity.errorMsg);
                                }
                                return;
                            }
                            Logger.i(tag, "refresh success");
                            // Replaces the whole result object, so earlier selections are lost.
                            // `initSelectCountManager` must run before any selection count is
                            // read, which happens in `onDataChanged` right after.
                            result = rootEntity.result;
                            result.initSelectCountManager();
                            onDataChanged.onDataChanged();
                        } else {
                            if (rootEntity.toast != null) {
                                GlobalToastUtils.show(rootEntity, activity);
                            } else {
                                ToastUtil.showForActivity(activity, rootEntity.errorMsg);
                                Logger.i(tag, "refresh error: " + rootEntity.errorMsg);
                            }
                        }
                    }

                    // A transport failure shows the error text as a toast and keeps the current
                    // list as it is.
                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        ToastUtil.showForActivity(activity, errorMsg);
                        Logger.i(tag, "refresh failed: " + errorMsg);
                    }
                });
    }

    /**
     * 根据数据更新页面状态
     */
    private void refreshView() {
        // Remove and confirm can only be pressed while at least one package is selected.
        setButtonsEnabled(result != null && result.getSelectCount() != 0);

        // The select-all icon mirrors `result.isSelectAll`; with no result it shows as unselected.
        if (result != null && result.isSelectAll) {
            this.selectAllIcon.setImageResource(R.drawable.icon_had_check);
        } else {
            this.selectAllIcon.setImageResource(R.drawable.unselect);
        }

        // A missing or empty task list shows the empty swipe layout, which is still refreshable,
        // and makes the select-all icon unclickable.
        if (result == null || result.taskList == null || result.taskList.isEmpty()) {
            this.emptyRefreshLayout.setVisibility(View.VISIBLE);
            this.contentLayout.setVisibility(View.GONE);
            this.selectAllIcon.setClickable(false);
        } else {
            this.emptyRefreshLayout.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
            this.selectAllIcon.setClickable(true);
        }

        // The summary is only rewritten when both counts are present; otherwise the previous text
        // stays.
        if (result != null && result.mobileNum != null && result.packageNum != null) {
            // The highlight offsets rely on fixed prefix lengths: "今日任务 " has 5 characters and "
            // 项，共 " has 5 more. For example, with mobileNum "3" and packageNum "12", the first
            // span covers [5,6) and the second covers [11,13), which colours "3" and "12".
            SpannableStringBuilder ssb = new SpannableStringBuilder("今日任务 " + result.mobileNum + " 项，共 " + result.packageNum + " 个包裹");
            // ssb字体颜色
            ssb.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#FFFF7300")), 5, NullSafeOps.safeStringLength(result.mobileNum) + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#FFFF7300")), NullSafeOps.safeStringLength(result.mobileNum) + 10, NullSafeOps.safeStringLength(result.mobileNum) + 10 + NullSafeOps.safeStringLength(result.packageNum), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            NullSafeOps.safeSetText(summaryText, ssb);
        }
    }

    /**
     * Toggles whether the views can be clicked and changes their colour and background instead of
     * calling setEnabled, so the views always stay enabled.
     */
    private void setButtonsEnabled(boolean enable) {
        Logger.i(tag, "setClickEnable: " + enable);
        if (enable) {
            removeButton.setClickable(true);
            confirmButton.setClickable(true);
            removeButton.setTextColor(SafeCalls.parseColorSafely("#FF333333"));
            confirmButton.setBackgroundResource(R.drawable.bg_confirm_login);
        } else {
            removeButton.setClickable(false);
            confirmButton.setClickable(false);
            removeButton.setTextColor(SafeCalls.parseColorSafely("#ffe0e0e0"));
            confirmButton.setBackgroundResource(R.drawable.pop_task_pop_unselect_bg);
        }
    }

    /**
     * Stores the map by reference and reuses it for each of the three click events below.
     */
    public void setTrackParams(Map<String, String> trackParams) {
        this.trackParams = trackParams;
    }

    /**
     * Both the TextView and the ImageView for select-all lead to the same branch.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_remove) {
            showRemoveDialog();
            // The tracking event is sent right after the dialog opens, whether or not the removal
            // is later confirmed.
            if (trackParams != null) {
                EventTracker.track("6705449", trackParams, null, true);
            }
        } else if (viewId == R.id.tv_confirm) {
            // A null map marks a fresh submission, built from the current selection.
            submitOutBatch(null);
            if (trackParams != null) {
                EventTracker.track("6705450", trackParams, null, true);
            }
        } else if (viewId == R.id.iv_select_all || viewId == R.id.tv_select_all) {
            // With no loaded result there is nothing to select; the view is redrawn so the
            // controls keep matching the empty state.
            if (result == null) {
                Logger.i(tag, "result is null, just return");
                refreshView();
                return;
            }
            if (result.isSelectAll) {
                result.selectAll(false);
            } else {
                // The toast only warns the user; `selectAll(true)` still runs and is left to apply
                // its own limit.
                if (result.moreThanLimit()) {
                    ToastUtil.showShort("任务过多，已为您选中前50项");
                }
                result.selectAll(true);
            }
            onDataChanged.onDataChanged();
            if (trackParams != null) {
                EventTracker.track("6705451", trackParams, null, true);
            }
        }
    }

    /**
     * Reloads only when the given package id belongs to the loaded result; updates to other
     * packages are ignored.
     */
    public void onPackageUpdated(String id) {
        if (result != null && result.containsPackage(id)) {
            loadTasks();
        }
    }

    /**
     * The dialog asks for confirmation; only its confirm path reaches `confirmRemove` and then the
     * server call.
     */
    private void showRemoveDialog() {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("移除任务", "移除后，将不再展示移除的任务信息", "移除", "取消");
        dialog.show(activity.getSupportFragmentManager(), "PopTaskDialog");
        // The listener is attached after `show`; it is only needed once the user taps a button.
        dialog.setListener(this::confirmRemove);
    }

    /**
     * Always returns true to the dialog after starting the removal request.
     */
    private boolean confirmRemove() {
        removeSelected();
        return true;
    }

    /**
     * Sends the selected package ids to the remove endpoint and reloads the list on success. When
     * nothing is loaded, it only redraws.
     */
    private void removeSelected() {
        if (result == null) {
            Logger.i(tag, "result is null, just return");
            refreshView();
            return;
        }
        // Copies the selection into an array; an empty selection sends an empty `package_ids`
        // array.
        List<String> ids = result.getSelectPackageIds();
        String[] packageIds = new String[NullSafeOps.safeListSize(ids)];
        for (int i = 0; i < NullSafeOps.safeListSize(ids); i++) {
            packageIds[i] = NullSafeOps.safeListGet(ids, i);
        }
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "click_time", "" + TimeStamp.getRealLocalTimeV2());
        NullSafeOps.safeMapPut(params, "package_ids", packageIds);
        RequestUtil.postJsonMap(
                "/api/orion/op/package/pickup_task/remove",
                null,
                params,
                new JsonCallback<PopTaskEntity>() {
                    @Override
                    public void onSuccess(int code, PopTaskEntity response) {
                        super.onSuccess(code, response);
                        PopTaskEntity rootEntity = response;
                        if (rootEntity == null) {
                            return;
                        }
                        // On success the list is reloaded rather than edited locally, so what is
                        // shown matches the server.
                        if (rootEntity.success) {
                            Logger.i(tag, "remove success");
                            ToastUtil.showForActivity(activity, "移除成功");
                            loadTasks();
                        } else {
                            if (rootEntity.toast != null) {
                                GlobalToastUtils.show(rootEntity, activity);
                            } else {
                                ToastUtil.showForActivity(activity, rootEntity.errorMsg);
                                Logger.i(tag, "refresh error: " + rootEntity.errorMsg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        ToastUtil.showForActivity(activity, errorMsg);
                        Logger.i(tag, "refresh failed: " + errorMsg);
                    }
                });

    }

    /**
     * Submits the selected packages for batch outbound. A null map builds the first request from
     * the selection; a non-null map is sent again as it is. The response toast may offer buttons,
     * and one of them resubmits with the server's `ext` fields merged in.
     */
    private void submitOutBatch(Map<String, Object> map) {
        if (result == null) {
            Logger.i(tag, "result is null, just return");
            refreshView();
            return;
        }
        List<String> ids = result.getSelectPackageIds();
        String[] packageIds = new String[NullSafeOps.safeListSize(ids)];
        for (int i = 0; i < NullSafeOps.safeListSize(ids); i++) {
            packageIds[i] = NullSafeOps.safeListGet(ids, i);
        }

        Map<String, Object> params = new HashMap<>();
        // First attempt: the selected ids, the device value and `out_flag` "0".
        if (map == null) {
            NullSafeOps.safeMapPut(params, "package_ids", packageIds);
            NullSafeOps.safeMapPut(params, "device", DeviceUtil2.getDevice());
            NullSafeOps.safeMapPut(params, "out_flag", "0");
        } else {
            // Follow-up attempt: the caller's map, which is the earlier request's params with the
            // toast `ext` merged in, is sent unchanged. The array built above is then used only
            // for the reported count.
            params.putAll(map);
        }
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch",
                null,
                params,
                new JsonCallback<PacketResultEntity>() {
                    @Override
                    public void onFailure(int code, String errorMsg) {
                        super.onFailure(code, errorMsg);
                        ToastUtil.showTextCentered(errorMsg);
                    }

                    @Override
                    public void onSuccess(int code, PacketResultEntity response) {
                        super.onSuccess(code, response);
                        PacketResultEntity entity = response;
                        // Reporting runs before the null check, so a null response is reported
                        // too. The fourth argument records whether this was a follow-up
                        // submission.
                        if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                            BatchPopReporter.reportOutbound(packageIds.length, null, entity != null && entity.result, map != null, entity);
                        }
                        // A null response shows a fixed toast and skips both the buttons and the
                        // reload.
                        if (entity == null) {
                            ToastUtil.showTextCentered("all pop error");
                            return;
                        }
                        // The callback runs when the user taps a toast button; the `params` and
                        // `entity` of this call are captured for the resubmission.
                        GlobalToastUtils.showWithCallback(entity, activity, new ValueConsumer() {
                            @Override
                            public void accept(Object button) {
                                handleButton((SuccessToast.Button) button);
                            }

                            public void handleButton(SuccessToast.Button btn) {
                                if (btn == null) {
                                    return;
                                }
                                // Event type 1001 needs a toast `ext`. Its entries are added to
                                // this request's params, overwriting keys with the same name, and
                                // the merged map is resubmitted.
                                if (btn.event_type == 1001 && entity.toast != null && entity.toast.ext != null) {
                                    Map<String, Object> ext = JsonUtil.toStringObjectMap(entity.toast.ext);
                                    params.putAll(ext);
                                    submitOutBatch(params);
                                } else if (btn.event_type == 1) {
                                    // Event type 1 opens the button's schema as a route.
                                    RouteNavigator.getInstance().navigateByUrl(activity, btn.schema);
                                } else if (!entity.success) {
                                    // Any other button on a failed response reloads the tasks, so
                                    // the list reflects what the server actually did.
                                    loadTasks();
                                }
                            }
                        });
                        // Only a successful submission reloads at once; after a failure the
                        // reload, if any, waits for a toast button.
                        if (!entity.success) {
                            return;
                        }
                        // A successful submission is followed by a reload whether or not the user
                        // taps a toast button.
                        loadTasks();
                    }
                }
        );
    }

    /**
     * Shared by both swipe layouts, so a pull on either one reloads the same data.
     */
    @Override
    public void onRefresh() {
        this.loadTasks();
        // Both spinners are stopped right after the request starts, without waiting for the
        // response; the data appears later through `onDataChanged`.
        taskRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
    }

    /**
     * A single callback that redraws the lists, summary and buttons after any change to the data.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    /**
     * One row of the outer list: a task with its own vertical list, made of a head row followed by
     * one row per package.
     */
    static class TaskItemHolder extends RecyclerView.ViewHolder {

        /**
         * Rebinding this holder to another task only swaps `taskItem` and notifies this adapter;
         * the inner RecyclerView and its decoration are set up once, in the constructor.
         */
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        PopTaskEntity.TaskItem taskItem;
        OnDataChangedListener listener;
        RecyclerView recyclerView;

        public TaskItemHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up in the inflated pop_task_holder layout.
            recyclerView = itemView.findViewById(R.id.rv_task_item);
            // 初始化列表对象
            adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    // When EfixPatchProxy reports the call as patched, the holder it returns is
                    // used instead of the one built here.
                    PatchResult patchResult = EfixPatchProxy.dispatchWithArgs(parent, viewType, this, 1081);
                    if (patchResult.isPatched) {
                        return (RecyclerView.ViewHolder) patchResult.result;
                    }
                    // View type 1 is the head; every other type becomes a package row.
                    if (viewType == 1) {
                        return TaskHeadHolder.create(LayoutInflater.from(itemView.getContext()), parent);
                    }
                    return PackageItemHolder.create(LayoutInflater.from(itemView.getContext()), parent);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    if (EfixPatchProxy.dispatchWithArgs(holder, position, this, 1082).isPatched) {
                        return;
                    }
                    // The head reads the whole task and does not use a package index.
                    if (holder instanceof TaskHeadHolder) {
                        ((TaskHeadHolder) holder).bindHead(taskItem, listener);
                        return;
                    }
                    // Row 0 is the head, so package rows are shifted by one: position 1 shows
                    // package 0, position 2 shows package 1.
                    if (holder instanceof PackageItemHolder) {
                        ((PackageItemHolder) holder).bindItem(taskItem, position - 1, listener);
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Only position 0 is a head (type 1); all other positions are packages (type
                    // 2).
                    return position == 0 ? 1 : 2;
                }

                @Override
                public int getItemCount() {
                    PatchResult patchResult = EfixPatchProxy.dispatch(this, 1083);
                    if (patchResult.isPatched) {
                        return (Integer) patchResult.result;
                    }
                    // Adds one row for the head; for example, 3 packages give 4 rows. A null task
                    // or package list gives 0 rows, so no head is drawn either.
                    return taskItem == null || taskItem.packageDataList == null ? 0 : NullSafeOps.safeListSize(taskItem.packageDataList) + 1;
                }
            };
            // The adapter above is created before this check, so `bind` can notify it even when
            // the layout has no inner list.
            if (recyclerView == null) {
                return;
            }
            recyclerView.setAdapter(adapter);
            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext());
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new BottomOffsetDecoration(ScreenUtil.dip2px(8.0f)));
        }

        public static TaskItemHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return new TaskItemHolder(layoutInflater.inflate(R.layout.pop_task_holder, viewGroup, false));
        }

        /**
         * Called on every outer bind, so a recycled holder switches to the new task and listener
         * and then redraws its inner rows.
         */
        public void bind(PopTaskEntity.TaskItem item, OnDataChangedListener listener) {
            this.taskItem = item;
            this.listener = listener;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Head row of a task, showing the mobile number, the package count and the task-level
     * selection toggle.
     */
    static class TaskHeadHolder extends RecyclerView.ViewHolder {

        ImageView selectIcon;
        TextView mobileText;
        TextView packageNumText;

        public TaskHeadHolder(@NonNull View itemView) {
            super(itemView);
            selectIcon = itemView.findViewById(R.id.iv_selected_my_all);
            mobileText = itemView.findViewById(R.id.tv_mobile);
            packageNumText = itemView.findViewById(R.id.tv_package_num);
        }

        public static TaskHeadHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return new TaskHeadHolder(layoutInflater.inflate(R.layout.pop_task_item_holder_head, viewGroup, false));
        }

        /**
         * A null item leaves the views showing whatever they were last bound to.
         */
        public void bindHead(PopTaskEntity.TaskItem item, OnDataChangedListener listener) {
            if (item == null) {
                return;
            }
            // Three icon states: all packages selected, some selected (selectCount is not zero),
            // or none.
            if (item.isSelectMyAll) {
                this.selectIcon.setImageResource(R.drawable.icon_had_check);
            } else if (item.selectCount != 0) {
                this.selectIcon.setImageResource(R.drawable.select_part);
            } else {
                this.selectIcon.setImageResource(R.drawable.unselect);
            }

            NullSafeOps.safeSetText(mobileText, item.mobile);
            NullSafeOps.safeSetText(packageNumText, item.packageNum);

            // A new listener is set on each bind because holders are recycled; it acts on the item
            // captured by this bind.
            selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isSelectMyAll) {
                        item.selectMyAll(false);
                        selectIcon.setImageResource(R.drawable.unselect);
                    } else {
                        // When `selectMyAll(true)` returns false, a toast is shown and the icon is
                        // not set to checked. The change listener below still redraws everything
                        // from the data.
                        if (!item.selectMyAll(true)) {
                            ToastUtil.showShort("任务过多，已为您选中前50项");
                        } else {
                            selectIcon.setImageResource(R.drawable.icon_had_check);
                        }
                    }
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            });
        }
    }

    /**
     * Row for a single package, showing its pickup code, an optional customer name, the carrier
     * with waybill code, and a selection toggle.
     */
    static class PackageItemHolder extends RecyclerView.ViewHolder {

        ImageView selectIcon;
        TextView pickupCodeText;
        TextView customerNameText;
        TextView wpNameText;

        public PackageItemHolder(@NonNull View itemView) {
            super(itemView);

            selectIcon = itemView.findViewById(R.id.iv_select);
            pickupCodeText = itemView.findViewById(R.id.tv_pickup_code);
            customerNameText = itemView.findViewById(R.id.tv_customer_name);
            wpNameText = itemView.findViewById(R.id.tv_wp_name);
        }

        public static PackageItemHolder create(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            return new PackageItemHolder(layoutInflater.inflate(R.layout.pop_task_item_holder_body, viewGroup, false));
        }

        /**
         * `index` is the adapter position minus one, because the head row takes position 0.
         */
        public void bindItem(PopTaskEntity.TaskItem taskItem, int index, OnDataChangedListener listener) {
            if (taskItem == null || taskItem.packageDataList == null) {
                return;
            }
            // The package is read at `index` within `packageDataList`; its fields are read without
            // a null check.
            PopTaskEntity.PackageItem item = NullSafeOps.safeListGet(taskItem.packageDataList, index);
            selectIcon.setImageResource(item.isSelect ? R.drawable.icon_had_check : R.drawable.unselect);
            NullSafeOps.safeSetText(pickupCodeText, "取件码 " + item.pickupCode);
            // An empty or null customer name hides the view, so recycled rows don't keep an old
            // name.
            if (!TextUtils.isEmpty(item.customerName)) {
                customerNameText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(customerNameText, item.customerName);
            } else {
                customerNameText.setVisibility(View.GONE);
            }
            // The carrier name and the waybill code share one line, separated by " | ".
            NullSafeOps.safeSetText(wpNameText, item.wpName + " | " + item.waybillCode);
            // Replaced on each bind so that the click acts on the package shown now.
            selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isSelect) {
                        taskItem.unSelect(item);
                        selectIcon.setImageResource(R.drawable.unselect);
                    } else {
                        // `select` returning false means the package was not added; only the toast
                        // is shown and the icon stays unselected until the redraw from the
                        // listener.
                        if (!taskItem.select(item)) {
                            ToastUtil.showShort("已超出最大可选数量");
                        } else {
                            selectIcon.setImageResource(R.drawable.icon_had_check);
                        }
                    }
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            });
        }
    }
}
