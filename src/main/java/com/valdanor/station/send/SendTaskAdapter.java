/*
 * Shows each send task as a card in a MultiType list and connects the card's actions to network
 * calls and dialogs. SendTaskAdapter inflates one card per item. It hands each TaskViewHolder the
 * shared listener, the adapter position and the task, and bindTask then fills every view and
 * installs click listeners for detail navigation, the more menu, remarks, appointment, calling and
 * the receiver address toggle. Each holder observes the shared refresh LiveData and recomputes its
 * countdown on every emission. Remark, call and address actions post forms and then update the
 * card or open the dialer, while appointment and detail clicks go back through
 * AppointResultListener.
 */
package com.valdanor.station.send;


import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.drakeet.multitype.ItemViewBinder;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.apm.page_time.PageDrawListenerUtils;
import com.valdanor.station.biztools.send.CountDownView;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.BannerStyleEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.appoint.AppointAlertDialog;
import com.valdanor.station.send.config.SendConfig;
import com.valdanor.station.send.entity.ReceiverResponse;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.entity.VirtualNumberResponse;
import com.valdanor.station.send.report.RenderTimer;
import com.valdanor.station.uikit.dialog.DialogUtils;
import com.valdanor.station.uikit.dialog.InputDialog;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.widgets.BaseViewHolder;
import com.valdanor.station.uikit.widgets.TagContainer;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.PhoneUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Card-style list adapter for send tasks. The superclass calls onBindViewHolder to bind and
 * onCreateViewHolder to create holders; both just forward to the typed methods below.
 */
public class SendTaskAdapter extends ItemViewBinder {
    /**
     * Listener given to every holder on each bind. It receives appointment results and detail
     * clicks together with the holder's position.
     */
    private AppointResultListener actionHandler;
    /**
     * One LiveData shared by all holders. Each holder adds its own observer when it is created,
     * and every new value makes that holder redraw its countdown.
     */
    private MutableLiveData<Integer> refreshSignal;
    /**
     * May be null, in which case holders observe the refresh signal with their host activity
     * instead.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * When true, each bind registers a draw-end listener that reports list render timing.
     */
    private boolean enableApmTracking = false;

    /**
     * Builds an adapter with no render tracking and no lifecycle owner, so every holder observes
     * the refresh signal through its activity.
     */
    public SendTaskAdapter(AppointResultListener listener, MutableLiveData<Integer> refreshSignal) {
        this(listener, refreshSignal, false, null);
    }

    public SendTaskAdapter(AppointResultListener listener, MutableLiveData<Integer> refreshSignal, boolean enableApmTracking, LifecycleOwner lifecycleOwner) {
        // The boolean reaches EfixPatchProxy as a byte, 1 for true and 0 for false. When the call
        // is reported intercepted, the constructor returns before assigning anything, so every
        // field keeps its default, including a null listener.
        if (EfixPatchProxy.interceptFourArgs(listener, refreshSignal, enableApmTracking ? (byte) 1 : (byte) 0, lifecycleOwner, this, 2418).intercepted) {
            return;
        }
        this.actionHandler = listener;
        this.refreshSignal = refreshSignal;
        this.enableApmTracking = enableApmTracking;
        this.lifecycleOwner = lifecycleOwner;
    }

    public void bindItem(TaskViewHolder taskViewHolder, TaskListData.TaskItem taskItem) {
        // The position is read once per bind and stored in the holder together with the listener.
        // Handlers fired later report the value from the last bind.
        int adapterPosition = getPosition(taskViewHolder);
        taskViewHolder.setHandlerAndPosition(this.actionHandler, adapterPosition);
        taskViewHolder.bindTask(taskItem);
    }

    public TaskViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // When EfixPatchProxy intercepts, its result is returned as the holder and no layout is
        // inflated.
        PatchResult patchResult = EfixPatchProxy.interceptTwoArgs(layoutInflater, viewGroup, this, 2422);
        if (patchResult.intercepted) {
            return (TaskViewHolder) patchResult.result;
        }
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        View view = layoutInflater.inflate(R.layout.send_draw_packet_card, viewGroup, false);
        // Each holder gets the shared refresh signal and owner so it can observe the signal from
        // its own constructor.
        return new TaskViewHolder(view, this.refreshSignal, this.lifecycleOwner);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        // Casts without checks, so this binder must be registered only for TaskListData.TaskItem
        // items with TaskViewHolder holders.
        bindItem((TaskViewHolder) viewHolder, (TaskListData.TaskItem) item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return createHolder(layoutInflater, viewGroup);
    }

    /**
     * Holds the views of one card plus the task currently bound to it. RecyclerView rebinds the
     * same instance to other tasks, so every per-task state must be reset in bindTask.
     */
    public class TaskViewHolder extends BaseViewHolder {
        /**
         * The adapter's listener, set by setHandlerAndPosition. Appointment and detail clicks call
         * it.
         */
        private AppointResultListener actionHandler;
        private ImageView addressIcon;
        private TextView assigneeText;
        private FrameLayout bottomBar;
        /**
         * True while the toggle shows the full receiver data fetched from the server rather than
         * the values carried on the item.
         */
        private boolean addressShown = false;
        private ImageView callButton;
        private CountDownView countDownView;
        private TextView extraText;
        private TextView nameText;
        private ImageView moreButton;
        /**
         * Adapter position from the most recent bind, passed to the listener with each appointment
         * or detail event.
         */
        private int position;
        private TextView remarkText;
        private TextView receiverName;
        private ImageView statusIcon;
        private TextView statusText;
        private TextView timeText;
        private TextView titleText;
        private TextView receiverPhone;
        private TagContainer tagContainer;
        /**
         * Task from the last bindTask. The refresh observer and bindAddress both read it, so both
         * depend on a bind having happened first.
         */
        private TaskListData.TaskItem task;
        private View itemView;
        private Context context;
        private ImageView addressToggle;

        public TaskViewHolder(View itemView, MutableLiveData<Integer> refreshSignal, LifecycleOwner lifecycleOwner) {
            // Java requires the super call first, so EfixPatchProxy is consulted only afterwards.
            // If it intercepts, no view is looked up and no observer is registered.
            super(itemView);
            if (EfixPatchProxy.interceptFourArgs(SendTaskAdapter.this, itemView, refreshSignal, lifecycleOwner, this, 2474).intercepted) {
                return;
            }
            this.itemView = itemView;
            // This context is reused for popups, dialogs, toasts and the dialer, and is cast to
            // Activity or FragmentActivity there, so the item must be inflated with an activity
            // context.
            this.context = itemView.getContext();
            this.titleText = (TextView) itemView.findViewById(R.id.order_status_content_text);
            this.receiverName = (TextView) itemView.findViewById(R.id.rl_des);
            this.addressIcon = (ImageView) itemView.findViewById(R.id.icon_address);
            this.addressToggle = (ImageView) itemView.findViewById(R.id.icon_address_toggle);
            this.moreButton = (ImageView) itemView.findViewById(R.id.more_click);
            this.remarkText = (TextView) itemView.findViewById(R.id.remark_text);
            this.callButton = (ImageView) itemView.findViewById(R.id.call_btn);
            this.assigneeText = (TextView) itemView.findViewById(R.id.text_sign_employee);
            this.statusIcon = (ImageView) itemView.findViewById(R.id.call_status_icon);
            this.statusText = (TextView) itemView.findViewById(R.id.tv_birlistitem_display_name);
            this.receiverPhone = (TextView) itemView.findViewById(R.id.rl_phone);
            this.countDownView = (CountDownView) itemView.findViewById(R.id.rl_timer_view);
            this.nameText = (TextView) itemView.findViewById(R.id.order_status_text);
            this.extraText = (TextView) itemView.findViewById(R.id.tv_tag);
            this.timeText = (TextView) itemView.findViewById(R.id.order_status_time_text);
            this.tagContainer = (TagContainer) itemView.findViewById(R.id.tag_container);
            this.bottomBar = (FrameLayout) itemView.findViewById(R.id.rl_bottom_bar);
            // The given lifecycle owner is used only when it is non-null and the A/B flag is on.
            // Otherwise the observer is tied to the host activity and is removed only when that
            // activity is destroyed. Each emission goes to onRefreshSignal, and the Integer value
            // itself is not used.
            refreshSignal.observe(lifecycleOwner != null && AbTest.isTrue("ab_station_send_leak_fix_5310", false) ? lifecycleOwner : (FragmentActivity) itemView.getContext(), new Observer() {

                @Override // android.arch.lifecycle.Observer
                public void onChanged(Object value) {
                    handleRefresh((Integer) value);
                }

                public void handleRefresh(Integer num) {
                    // When EfixPatchProxy intercepts, the countdown is not refreshed for this
                    // emission.
                    if (!EfixPatchProxy.interceptOneArg(num, this, 2420).intercepted) {
                        TaskViewHolder.this.onRefreshSignal(num);
                    }
                }
            });
        }

        private void onRefreshSignal(Integer num) {
            final TaskViewHolder viewHolder = TaskViewHolder.this;
            // Hands the currently bound task to updateCountDown through ConsumerUtil on the UI
            // thread. A refresh therefore redraws the timer of whichever task the recycled holder
            // shows now.
            ConsumerUtil.acceptOnUiThread(this.task, item -> viewHolder.updateCountDown(item));
        }

        /**
         * Shows the seconds left before overtimeTimeliness only inside the notice window, or zero
         * once the deadline has passed. Take overtimeTimeliness 10000 and overtimeNoticeTime 600.
         * At now 9000 the gap of 1000 is not below 600, so the view is hidden. At 9700 the gap of
         * 300 is shown. At 10001 the view shows 0 with the overtime flag true.
         */
        private void updateCountDown(TaskListData.TaskItem taskItem) {
            // A notice time of zero or below disables the countdown for this task, whatever its
            // deadline.
            if (taskItem.overtimeNoticeTime < 1) {
                this.countDownView.setVisibility(View.GONE);
                return;
            }
            // The timestamp is divided by 1000 before being compared with overtimeTimeliness and
            // overtimeNoticeTime. Those fields must therefore be in the timestamp's unit divided
            // by 1000.
            Long realLocalTimeV2 = Long.valueOf(TimeStamp.getRealLocalTimeV2() / 1000);
            if (UnboxGuard.unboxLong(realLocalTimeV2) > taskItem.overtimeTimeliness) {
                this.countDownView.setVisibility(View.VISIBLE);
                this.countDownView.updateCountDown(0L, true);
            } else if (taskItem.overtimeTimeliness - UnboxGuard.unboxLong(realLocalTimeV2) < taskItem.overtimeNoticeTime) {
                this.countDownView.setVisibility(View.VISIBLE);
                this.countDownView.updateCountDown(taskItem.overtimeTimeliness - UnboxGuard.unboxLong(realLocalTimeV2), false);
            } else {
                this.countDownView.setVisibility(View.GONE);
            }
            // The hour separator is hidden and the minute separator shown on every call, even when
            // the countdown view itself is hidden.
            NullSafeOps.safeSetViewVisibility(this.countDownView.hourSeparator, View.GONE);
            NullSafeOps.safeSetViewVisibility(this.countDownView.minuteSeparator, View.VISIBLE);
        }

        /**
         * Builds a popup with an appoint entry and a remark entry next to the more button. It is
         * placed above the button when it would run past the lower limit computed from the screen
         * height.
         */
        private void showMoreMenu(final TaskListData.TaskItem taskItem) {
            View inflate = LayoutInflater.from(this.context).inflate(R.layout.popup_window_more_click, (ViewGroup) null);
            // -2 is WRAP_CONTENT for both width and height, and true makes the popup focusable.
            final PopupWindow popupWindow = new PopupWindow(inflate, -2, -2, true);
            ((TextView) inflate.findViewById(R.id.appoint_btn)).setOnClickListener(view -> onAppointClick(taskItem, popupWindow, view));
            ((TextView) inflate.findViewById(R.id.remark_btn)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The remark entry opens the remark dialog for the same task and then closes
                    // the popup. An intercepted click does neither.
                    if (!EfixPatchProxy.interceptOneArg(view, this, 2440).intercepted) {
                        TaskViewHolder.this.showRemarkDialog(taskItem);
                        popupWindow.dismiss();
                    }
                }
            });
            // Measured with UNSPECIFIED specs so that its natural height is known before it is
            // shown and can be used in the placement test.
            inflate.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int[] location = new int[2];
            this.moreButton.getLocationOnScreen(location);
            // Show the menu above the button when it would not fit below it
            if (NullSafeOps.safeIntArrayGet(location, 1) + this.moreButton.getHeight() + inflate.getMeasuredHeight() > ((ScreenUtil.getFullScreenHeight((Activity) this.context) - ScreenUtil.dip2px(122.0f)) + ScreenUtil.getNavBarHeight(this.context))) {
                // Take a density of 3, a 2000 px full screen and a 100 px nav bar. The limit is
                // 2000 - 366 + 100 = 1734. A button at y 1500 that is 60 px high, with a 300 px
                // popup, gives 1860, so the popup goes above with a y offset of -360. Both
                // branches shift it 76 dp to the left.
                IntentSender.showDropDownWithOffset(popupWindow, this.moreButton, -ScreenUtil.dip2px(76.0f), -this.moreButton.getHeight() - inflate.getMeasuredHeight());
            } else {
                // Below the button, with no vertical offset.
                IntentSender.showDropDownWithOffset(popupWindow, this.moreButton, -ScreenUtil.dip2px(76.0f), 0);
            }
        }

        /**
         * Opens an input dialog prefilled with the current remark. Confirming posts the new
         * remark, and on success the item and the card are updated in place. A null taskItem does
         * nothing.
         */
        private void showRemarkDialog(final TaskListData.TaskItem taskItem) {
            if (taskItem != null) {
                DialogUtils.showInputDialog((FragmentActivity) this.itemView.getContext(), "添加备注", taskItem.remark, "取消", "确定", 200, new InputDialog.InputListener() {

                    @Override // com.valdanor.station.uikit.dialog.InputDialog.InputListener
                    public void onCancel(View view) {
                    }

                    @Override // com.valdanor.station.uikit.dialog.InputDialog.InputListener
                    public void onConfirm(View view, final String content, final InputDialog inputDialog) {
                        PLog.i("MultiListHolder", "content: " + content);
                        // The form carries task_id and the typed remark. The content may be empty,
                        // and in that case a successful save hides the remark line.
                        HashMap<String, String> hashMap = new HashMap<>();
                        NullSafeOps.safeMapPut(hashMap, "task_id", String.valueOf(taskItem.getTaskId()));
                        NullSafeOps.safeMapPut(hashMap, "remark", content);
                        RequestUtil.postForm("/api/logistics_roubaix/task/remark", null, hashMap, new JsonCallback<StationBaseHttpEntity>() {

                            @Override
                            public void onFailure(int code, String errorMsg) {
                                // A network failure logs and shows the message, and does not
                                // dismiss the dialog.
                                if (!EfixPatchProxy.interceptTwoArgs(code, errorMsg, this, 2457).intercepted) {
                                    PLog.i("MultiListHolder", "remark request fail, taskId: " + taskItem.getTaskId() + ", code: " + code + ", errorMsg: " + errorMsg);
                                    ToastUtil.showShort(errorMsg);
                                }
                            }

                            @Override
                            public void onSuccess(int code, StationBaseHttpEntity response) {
                                handleRemarkResponse(code, response);
                            }

                            public void handleRemarkResponse(int code, StationBaseHttpEntity stationBaseHttpEntity) {
                                if (!EfixPatchProxy.interceptTwoArgs(code, stationBaseHttpEntity, this, 2448).intercepted) {
                                    if (stationBaseHttpEntity != null) {
                                        PLog.i("MultiListHolder", "remark request, code: " + code + ", response errorCode: " + stationBaseHttpEntity.errorCode + ", errorMsg: " + stationBaseHttpEntity.errorMsg);
                                        // The item is updated as well as the view, so a later
                                        // rebind of this task shows the new remark.
                                        if (stationBaseHttpEntity.success && TaskViewHolder.this.remarkText != null) {
                                            taskItem.remark = content;
                                            if (TextUtils.isEmpty(taskItem.remark)) {
                                                TaskViewHolder.this.remarkText.setVisibility(View.GONE);
                                            } else {
                                                NullSafeOps.safeSetText(TaskViewHolder.this.remarkText, "备注：" + taskItem.remark);
                                                TaskViewHolder.this.remarkText.setVisibility(View.VISIBLE);
                                            }
                                            // the remark lies in the bottom bar, shown or hidden with it
                                            updateBottomBarVisibility();
                                        }
                                        // Only a successful save dismisses the dialog. A failed
                                        // save shows errorMsg and leaves the dialog open.
                                        if (stationBaseHttpEntity.success) {
                                            ToastUtil.showShort("修改成功");
                                            ConsumerUtil.acceptIfNonNull(inputDialog, DialogFragment::dismiss);
                                            return;
                                        }
                                        ToastUtil.showShort(stationBaseHttpEntity.errorMsg);
                                    } else {
                                        // A null response is only logged. There is no toast, and
                                        // the dialog stays open.
                                        PLog.e("MultiListHolder", "remark request error, response null, taskId: " + taskItem.getTaskId());
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * Shows the appoint dialog for the task and then closes the more popup. When the dialog
         * later reports true, the listener is told, using the stored position and an appoint flag
         * of true.
         */
        private void onAppointClick(final TaskListData.TaskItem taskItem, PopupWindow popupWindow, View view) {
            final AppointAlertDialog appointAlertDialog = new AppointAlertDialog();
            appointAlertDialog.bindOrder(taskItem, new ResultCallback() {

                private void appointTask(TaskListData.TaskItem item, AppointResultListener appointResultListener) {
                    if (!EfixPatchProxy.interceptTwoArgs(item, appointResultListener, this, 2441).intercepted) {
                        // Passes true as the last argument, which separates this appointment
                        // result from the detail click, which passes false.
                        appointResultListener.onAppointResult(TaskViewHolder.this.position, item.getTaskId(), item.taskStatus, true);
                    }
                }

                @Override
                public void accept(Object result) {
                    handleAppointConfirm((Boolean) result);
                }

                public void handleAppointConfirm(Boolean bool) {
                    if (EfixPatchProxy.interceptOneArg(bool, this, 2438).intercepted) {
                        return;
                    }
                    // A null or false result is ignored, and so is a missing listener.
                    if (bool != null && UnboxGuard.unboxBoolean(bool)) {
                        ConsumerUtil.acceptIfNonNull(TaskViewHolder.this.actionHandler, handler -> appointTask(taskItem, handler));
                    }
                }
            });
            // The cast requires an activity host, as with the other dialogs here.
            appointAlertDialog.show(((FragmentActivity) this.context).getSupportFragmentManager(), "appoint");
            popupWindow.dismiss();
        }

        /**
         * Matches the icon chosen in bindTask. Tasks that support appointment get the two-entry
         * menu, and others go straight to the remark dialog.
         */
        private void onMoreClick(TaskListData.TaskItem taskItem, View view) {
            if (taskItem.supportAppoint) {
                showMoreMenu(taskItem);
            } else {
                showRemarkDialog(taskItem);
            }
        }

        private void onRemarkClick(TaskListData.TaskItem taskItem, View view) {
            showRemarkDialog(taskItem);
        }

        @Override // com.valdanor.station.uikit.widgets.BaseViewHolder
        public void bindData(Object item) {
            bindTask((TaskListData.TaskItem) item);
        }

        /**
         * Every view is set on both branches, because recycled holders keep the state of the
         * previous task. The exception is the remark click listener.
         */
        public void bindTask(final TaskListData.TaskItem taskItem) {
            if (!EfixPatchProxy.interceptOneArg(taskItem, this, 2478).intercepted) {
                // super.bindData runs even for a null item. For null, the rest of the bind is
                // skipped and no view is changed.
                super.bindData(taskItem);
                if (taskItem != null) {
                    if (SendTaskAdapter.this.enableApmTracking) {
                        // A listener is added on each bind while tracking is on. Once the item is
                        // drawn, it reports render time for the task list both without and with
                        // images.
                        PageDrawListenerUtils.addDrawEndListener(this.itemView, new PageDrawListenerUtils.DrawEndCallback() {

                            @Override // com.valdanor.station.apm.page_time.PageDrawListenerUtils.DrawEndCallback
                            public void onDrawEnd() {
                                if (!EfixPatchProxy.interceptNoArgs(this, 2455).intercepted) {
                                    RenderTimer.getInstance().reportRenderWithoutImage("task_list");
                                    RenderTimer.getInstance().reportRenderWithImage();
                                }
                            }
                        });
                    }
                    // Stored before bindAddress and the refresh observer read it.
                    this.task = taskItem;
                    // Hidden when SendConfig.isVillageMode() is true, so then neither the menu nor
                    // the remark entry can be reached from this button.
                    NullSafeOps.safeSetImageVisibility(this.moreButton, SendConfig.isVillageMode() ? View.GONE : View.VISIBLE);
                    if (taskItem.supportAppoint) {
                        this.moreButton.setImageResource(R.drawable.ic_operate);
                    } else {
                        this.moreButton.setImageResource(R.drawable.ic_remark);
                    }
                    final TaskViewHolder viewHolder = TaskViewHolder.this;
                    // The lambda captures this bind's taskItem. A rebind replaces the listener, so
                    // clicks act on the task bound last.
                    this.moreButton.setOnClickListener(view -> viewHolder.onMoreClick(taskItem, view));
                    // Runs once on bind so the timer is correct before the first refresh signal
                    // arrives.
                    updateCountDown(taskItem);
                    this.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // ClickThrottle rejects rapid repeat clicks. An accepted click opens
                            // the detail URL and then reports the task with an appoint flag of
                            // false.
                            if (!EfixPatchProxy.interceptOneArg(view, this, 2458).intercepted && !ClickThrottle.isThrottled()) {
                                RouteNavigator.getInstance().navigateByUrl(TaskViewHolder.this.context, taskItem.getDetailUrl());
                                TaskViewHolder.this.actionHandler.onAppointResult(TaskViewHolder.this.position, taskItem.getTaskId(), taskItem.taskStatus, false);
                            }
                        }
                    });
                    if (!TextUtils.isEmpty(taskItem.appointTimeDesc)) {
                        // The time line is shown only when appointTimeDesc is non-empty. Otherwise
                        // it is hidden, and the bottom bar check later sees it as gone.
                        NullSafeOps.safeSetText(this.timeText, "时间: " + taskItem.appointTimeDesc);
                        this.timeText.setVisibility(View.VISIBLE);
                    } else {
                        this.timeText.setVisibility(View.GONE);
                    }
                    NullSafeOps.safeSetText(this.titleText, taskItem.getSenderAddrDetail());
                    NullSafeOps.safeSetText(this.statusText, taskItem.getSenderName());
                    // Rebinding resets the address to the masked values carried on the item. The
                    // toggle flag is reset with it, so a recycled holder starts hidden.
                    this.addressShown = false;
                    // Shows the item's receiver values and resets the toggle icon.
                    bindAddress();
                    this.addressToggle.setOnClickListener(new View.OnClickListener() {

                        private void showReceiverAddress(ReceiverResponse.ReceiverData receiverData) {
                            // Full data is applied only when it is non-null and both the name and
                            // the full address are non-empty. Otherwise the card keeps its current
                            // values and the flag stays false, so the next tap sends the request
                            // again.
                            if (!EfixPatchProxy.interceptOneArg(receiverData, this, 2462).intercepted && receiverData != null && !TextUtils.isEmpty(receiverData.receiverName) && !TextUtils.isEmpty(receiverData.receiverFullAddrDetail)) {
                                // As in bindAddress, the receiverName view carries the address and
                                // the receiverPhone view carries the name.
                                NullSafeOps.safeSetText(TaskViewHolder.this.receiverName, receiverData.receiverFullAddrDetail);
                                NullSafeOps.safeSetText(TaskViewHolder.this.receiverPhone, receiverData.receiverName);
                                TaskViewHolder.this.addressToggle.setImageResource(R.drawable.icon_show_address);
                                TaskViewHolder.this.addressShown = true;
                            }
                        }

                        @Override
                        public void onClick(View view) {
                            if (!EfixPatchProxy.interceptOneArg(view, this, 2460).intercepted) {
                                // In the hidden state a tap fetches the full data from the server.
                                // In the shown state a tap restores the item's values locally,
                                // with no request.
                                if (!TaskViewHolder.this.addressShown) {
                                    TaskViewHolder.this.loadReceiverInfo(taskItem, receiverData -> showReceiverAddress(receiverData));
                                } else {
                                    TaskViewHolder.this.bindAddress();
                                    TaskViewHolder.this.addressShown = false;
                                }
                            }
                        }
                    });
                    String taskStatusDesc = taskItem.getTaskStatusDesc();
                    if (!TextUtils.isEmpty(taskStatusDesc)) {
                        NullSafeOps.safeSetText(this.nameText, taskStatusDesc);
                    } else {
                        // Empty text is set explicitly so a recycled card does not keep the
                        // previous task's status.
                        NullSafeOps.safeSetText(this.nameText, "");
                    }
                    if (!TextUtils.isEmpty(taskItem.pickCode)) {
                        // The pick code is wrapped in parentheses, so a pick code of A12 shows as
                        // (A12). Its measured width later feeds the tag margin in bindTags.
                        NullSafeOps.safeSetText(this.extraText, SafeCalls.formatSafely("(%s)", taskItem.pickCode));
                        this.extraText.setVisibility(View.VISIBLE);
                    } else {
                        this.extraText.setVisibility(View.GONE);
                    }
                    // bindTags measures nameText and extraText, so it must run after both have
                    // their text and visibility for this task.
                    bindCallButton(taskItem);
                    bindTags(taskItem);
                    if (TextUtils.isEmpty(taskItem.remark)) {
                        this.remarkText.setVisibility(View.GONE);
                    } else {
                        NullSafeOps.safeSetText(this.remarkText, "备注：" + taskItem.remark);
                        this.remarkText.setVisibility(View.VISIBLE);
                        final TaskViewHolder viewHolder2 = TaskViewHolder.this;
                        this.remarkText.setOnClickListener(view -> viewHolder2.onRemarkClick(taskItem, view));
                    }
                    if (TextUtils.isEmpty(taskItem.postmanName)) {
                        this.assigneeText.setVisibility(View.GONE);
                    } else {
                        this.assigneeText.setVisibility(View.VISIBLE);
                        NullSafeOps.safeSetText(this.assigneeText, "接单人：" + taskItem.postmanName);
                        this.assigneeText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (!EfixPatchProxy.interceptOneArg(view, this, 2431).intercepted) {
                                    // Non-mobile devices get a toast instead of the dialer.
                                    // ACTION_DIAL only opens the dialer with the number filled in
                                    // and does not place the call.
                                    if (PhoneUtil.isMobileDevice()) {
                                        IntentSender.startActivitySafe(TaskViewHolder.this.context, new Intent("android.intent.action.DIAL", Uri.parse("tel:" + taskItem.postmanMobile)));
                                        return;
                                    }
                                    ToastUtil.showInActivity((Activity) TaskViewHolder.this.context, "请使用手机版app拨打电话");
                                }
                            }
                        });
                    }
                    // Runs last because it reads the visibility of the time, countdown, assignee
                    // and remark views set above.
                    updateBottomBarVisibility();
                }
            }
        }

        /**
         * Hides the bar only when the time, countdown, assignee and remark views are all gone, and
         * any one visible keeps it shown. Called from bindTask and after a successful remark save.
         */
        private void updateBottomBarVisibility() {
            if (this.timeText.getVisibility() == View.GONE && this.countDownView.getVisibility() == View.GONE && this.assigneeText.getVisibility() == View.GONE) {
                if (this.remarkText.getVisibility() == View.GONE) {
                    this.bottomBar.setVisibility(View.GONE);
                    return;
                }
            }
            this.bottomBar.setVisibility(View.VISIBLE);
        }

        private void showAbnormalCallDialog(final View view, final TaskListData.TaskItem taskItem) {
            if (!EfixPatchProxy.interceptTwoArgs(view, taskItem, this, 2477).intercepted) {
                StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                // A two-button prompt in which only confirm has a handler.
                standardNormalDialog.setContentWithSplit("检测到您进行了多次拨打，通话服务是否异常？", "", "异常", "无异常", true);
                standardNormalDialog.setListener(new StandardNormalDialog.NormalDialogListener() {

                    @Override // com.valdanor.station.uikit.dialog.StandardNormalDialog.NormalDialogListener
                    public boolean onConfirm() {
                        ToastUtil.showInActivity((Activity) view.getContext(), "已收到您的反馈，通话服务正在优化中");
                        // Confirm shows an acknowledgement toast and posts a tracking event with
                        // the event name and the task id. The response callback overrides nothing,
                        // so the request's outcome is not handled here.
                        HashMap hashMap = new HashMap(1);
                        NullSafeOps.safeMapPut(hashMap, "event", "dsd_call_error");
                        NullSafeOps.safeMapPut(hashMap, "task_id", "" + taskItem.getTaskId());
                        RequestUtil.postForm("/api/logistics_roubaix/track/event", null, hashMap, new JsonCallback<StationBaseHttpEntity>() {
                        });
                        // Returns true on every confirm, whatever the request does.
                        return true;
                    }
                });
                standardNormalDialog.show(((FragmentActivity) view.getContext()).getSupportFragmentManager(), "show_call_confirm_dialog");
            }
        }

        /**
         * Always shows the call button and installs a click handler that asks the server for a
         * number to dial. It then sets the call status icon.
         */
        private void bindCallButton(final TaskListData.TaskItem taskItem) {
            NullSafeOps.safeSetImageVisibility(this.callButton, View.VISIBLE);
            this.callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ClickThrottle drops rapid repeats, and a task id of 0 sends no request.
                    if (ClickThrottle.isThrottled()) {
                        return;
                    }
                    long taskId = taskItem.getTaskId();
                    if (taskId == 0) {
                        return;
                    }
                    HashMap hashMap = new HashMap();
                    NullSafeOps.safeMapPut(hashMap, "task_id", "" + taskId);
                    // The number that gets dialed comes from this response's data rather than from
                    // the item.
                    RequestUtil.postForm("/api/logistics_roubaix/task/sender/phone", null, hashMap, new JsonCallback<VirtualNumberResponse>() {

                        @Override
                        public void onFailure(int code, String errorMsg) {
                            ToastUtil.showShort(errorMsg);
                        }

                        @Override
                        public void onSuccess(int code, VirtualNumberResponse response) {
                            handleVirtualNumber(code, response);
                        }

                        public void handleVirtualNumber(int code, VirtualNumberResponse virtualNumberResponse) {
                            if (!EfixPatchProxy.interceptTwoArgs(code, virtualNumberResponse, this, 2453).intercepted) {
                                // super.onSuccess is called before any handling here.
                                super.onSuccess(code, virtualNumberResponse);
                                if (virtualNumberResponse != null) {
                                    // An unsuccessful response shows errorMsg but still goes on to
                                    // use any data it carries.
                                    if (!virtualNumberResponse.success) {
                                        ToastUtil.showWithContext(TaskViewHolder.this.context, virtualNumberResponse.errorMsg);
                                    }
                                    VirtualNumberResponse.VirtualNumberData data = virtualNumberResponse.getData();
                                    if (data != null) {
                                        // When isShowCallConfirmTab is true, the abnormal-call
                                        // prompt opens and the dialer is still started for the
                                        // virtual number, so both can appear.
                                        if (!(virtualNumberResponse.getData() == null || !virtualNumberResponse.getData().isShowCallConfirmTab())) {
                                            TaskViewHolder.this.showAbnormalCallDialog(TaskViewHolder.this.itemView, taskItem);
                                        }
                                        String virtualNumber = data.getVirtualNumber();
                                        if (!TextUtils.isEmpty(virtualNumber)) {
                                            // Uses the same device check as the assignee call: the
                                            // dialer on mobile devices and a toast otherwise. An
                                            // empty number does nothing.
                                            if (PhoneUtil.isMobileDevice()) {
                                                IntentSender.startActivitySafe(TaskViewHolder.this.context, new Intent("android.intent.action.DIAL", Uri.parse("tel:" + virtualNumber)));
                                                return;
                                            }
                                            ToastUtil.showInActivity((Activity) TaskViewHolder.this.context, "请使用手机版app拨打电话");
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
            // Status 1 shows the confirm icon and 2 the refuse icon. Any other value hides the
            // icon, so a recycled card does not keep an earlier icon.
            if (taskItem.getCallStatus() == 1) {
                NullSafeOps.safeSetImageVisibility(this.statusIcon, View.VISIBLE);
                this.statusIcon.setImageResource(R.drawable.confirm);
            } else if (taskItem.getCallStatus() == 2) {
                this.statusIcon.setImageResource(R.drawable.ic_refuse);
                NullSafeOps.safeSetImageVisibility(this.statusIcon, View.VISIBLE);
            } else {
                NullSafeOps.safeSetImageVisibility(this.statusIcon, View.GONE);
            }
        }

        /**
         * Shows the item's tags. When the A/B flag is on, it also positions the tag row and the
         * title by setting margins based on the tag count and AppInfo.isPda().
         */
        private void bindTags(TaskListData.TaskItem taskItem) {
            List<BannerStyleEntity> topTagList = taskItem.topTagList;
            if (topTagList != null && NullSafeOps.safeListSize(taskItem.topTagList) != 0) {
                this.tagContainer.setVisibility(View.VISIBLE);
                TagViewUtils.addTagViews(this.tagContainer, taskItem.topTagList);
            } else {
                this.tagContainer.setVisibility(View.GONE);
            }
            // With the flag off, the margins are not touched and keep whatever an earlier bind of
            // this holder set.
            if (AbTest.isTrue("ab_tag_contain_dynamic_line", true)) {
                // && binds tighter than ||. The compact branch therefore runs when the list is
                // null or empty, or when AppInfo.isPda() is false and there are one or two tags.
                // Otherwise, meaning a list of more than two tags or any tags while
                // AppInfo.isPda() is true, the else branch runs.
                if (!AppInfo.isPda() && taskItem.topTagList != null && NullSafeOps.safeListSize(taskItem.topTagList) <= 2 || taskItem.topTagList == null || NullSafeOps.safeListSize(taskItem.topTagList) == 0) {
                    this.nameText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    this.extraText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int extraWidth = 0;
                    // A gone extraText adds no width, even though it was measured.
                    if (this.extraText.getVisibility() != View.GONE) {
                        extraWidth = this.extraText.getMeasuredWidth();
                    }
                    ConstraintLayout.LayoutParams tagParams = (ConstraintLayout.LayoutParams) this.tagContainer.getLayoutParams();
                    // The tag row starts to the right of the status text. At density 2, a 120 px
                    // nameText and a visible 60 px extraText give 120 + 60 + 56 = 236 px of left
                    // margin, with an 18.5 dp top margin, and the title gets a 12 dp top margin.
                    tagParams.setMargins(this.nameText.getMeasuredWidth() + extraWidth + ScreenUtil.dip2px(28.0f), ScreenUtil.dip2px(18.5f), tagParams.rightMargin, tagParams.bottomMargin);
                    ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) this.titleText.getLayoutParams();
                    titleParams.setMargins(titleParams.leftMargin, ScreenUtil.dip2px(12.0f), titleParams.rightMargin, titleParams.bottomMargin);
                } else {
                    ConstraintLayout.LayoutParams tagParams = (ConstraintLayout.LayoutParams) this.tagContainer.getLayoutParams();
                    // Tags start at a fixed 16 dp left and 44 dp top margin, and the title moves
                    // to a 32 dp top margin.
                    tagParams.setMargins(ScreenUtil.dip2px(16.0f), ScreenUtil.dip2px(44.0f), tagParams.rightMargin, tagParams.bottomMargin);
                    ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) this.titleText.getLayoutParams();
                    titleParams.setMargins(titleParams.leftMargin, ScreenUtil.dip2px(32.0f), titleParams.rightMargin, titleParams.bottomMargin);
                }
            }
        }

        /**
         * Requires task to be set. It shows the item's receiver values when both the address and
         * the name are present. Otherwise it hides both texts and both icons, so no toggle is
         * offered.
         */
        private void bindAddress() {
            if (TextUtils.isEmpty(this.task.receiverFullAddrDetail) || TextUtils.isEmpty(this.task.receiverName)) {
                this.receiverName.setVisibility(View.GONE);
                this.receiverPhone.setVisibility(View.GONE);
                NullSafeOps.safeSetImageVisibility(this.addressIcon, View.GONE);
                NullSafeOps.safeSetImageVisibility(this.addressToggle, View.GONE);
                return;
            }
            this.receiverName.setVisibility(View.VISIBLE);
            this.receiverPhone.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(this.receiverName, this.task.receiverFullAddrDetail);
            NullSafeOps.safeSetText(this.receiverPhone, this.task.receiverName);
            NullSafeOps.safeSetImageVisibility(this.addressIcon, View.VISIBLE);
            NullSafeOps.safeSetImageVisibility(this.addressToggle, View.VISIBLE);
            // Resets the icon to icon_hide_address, which is used while the item's own values are
            // shown. showReceiverAddress switches it to icon_show_address once full data arrives.
            this.addressToggle.setImageResource(R.drawable.icon_hide_address);
        }

        /**
         * Posts a receiver info query for the task with hidden set to "false". Only a successful
         * response reaches the callback, and it passes the response's data, which may be null.
         */
        private void loadReceiverInfo(TaskListData.TaskItem taskItem, final ResultCallback<ReceiverResponse.ReceiverData> resultCallback) {
            if (!EfixPatchProxy.interceptTwoArgs(taskItem, resultCallback, this, 2479).intercepted) {
                HashMap hashMap = new HashMap();
                NullSafeOps.safeMapPut(hashMap, "hidden", "false");
                NullSafeOps.safeMapPut(hashMap, "scene", "3");
                NullSafeOps.safeMapPut(hashMap, "task_id", "" + taskItem.getTaskId());
                RequestUtil.postForm("/api/logistics_roubaix/task/query/receiver/info", null, hashMap, new JsonCallback<ReceiverResponse>() {

                    private void deliverReceiverData(ReceiverResponse receiverResponse, ResultCallback callback) {
                        if (EfixPatchProxy.interceptStaticTwoArgs(receiverResponse, callback, 2454).intercepted) {
                            return;
                        }
                        callback.accept(receiverResponse.data);
                    }

                    @Override
                    public void onFailure(int code, String errorMsg) {
                        // A failure shows and logs the message. The callback is not called, so the
                        // address stays as it was.
                        if (!EfixPatchProxy.interceptTwoArgs(code, errorMsg, this, 2449).intercepted) {
                            super.onFailure(code, errorMsg);
                            ToastUtil.showWithContext(TaskViewHolder.this.itemView.getContext(), errorMsg);
                            PLog.i("MultiListHolder", "requestReceiverData onFailure: " + code + ", errorMsg: " + errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess(int code, ReceiverResponse response) {
                        handleReceiverResponse(code, response);
                    }

                    public void handleReceiverResponse(int code, ReceiverResponse receiverResponse) {
                        if (!EfixPatchProxy.interceptTwoArgs(code, receiverResponse, this, 2445).intercepted) {
                            // A null response is only logged. An unsuccessful one shows errorMsg
                            // and logs its codes. Neither calls the callback.
                            if (receiverResponse == null) {
                                PLog.e("MultiListHolder", "requestReceiverData error data");
                            } else if (receiverResponse.success) {
                                ConsumerUtil.acceptIfNonNull(resultCallback, callback -> deliverReceiverData(receiverResponse, callback));
                            } else {
                                ToastUtil.showWithContext(TaskViewHolder.this.itemView.getContext(), receiverResponse.errorMsg);
                                PLog.i("MultiListHolder", "requestReceiverData fail, errorCode: " + receiverResponse.errorCode + ", errorMsg: " + receiverResponse.errorMsg);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Called from bindItem on every bind, before bindTask.
         */
        public void setHandlerAndPosition(AppointResultListener appointResultListener, int position) {
            this.actionHandler = appointResultListener;
            this.position = position;
        }
    }
}
