/*
 * Shows a station settings list fetched from the server and drives two special rows: a self-post
 * switch and an online-return switch. The list is reloaded on every resume, and after most
 * actions, through refreshSettings and loadSettings, which fill SettingAdapter. The view holders
 * copy each row's server status into the activity fields switchOn and returnStatus, and the click
 * handlers read those fields to choose between opening and closing. Closing either feature goes
 * through launchCloseReasonLego, then onLegoCallback, then requestReturnClose, which may show a
 * retain dialog and send one more, final request.
 */
package com.valdanor.station.personal;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.send.OnlineReturnOpenResponse;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.biztools.utils.BizDialogUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.entity.SettingsResponse;
import com.valdanor.station.report.SettingReporter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StationSetting extends BaseStationActivity {
    private RecyclerView recyclerView;
    private SettingAdapter adapter;
    private TextView titleView;
    private View backView;
    /**
     * Null until handleIntent reads the "title" extra; initViews shows it only when non-empty,
     * otherwise the default heading.
     */
    String title;
    /**
     * Sent as parent_code when loading settings; an empty or missing extra becomes
     * "station_setting", but a null intent leaves it null.
     */
    private String parentCode;
    /**
     * Reply of the close endpoints: a non-empty result.retain_lego_url makes requestReturnClose
     * show a retain dialog instead of treating the close as finished.
     */
    static class CloseReturnResponse extends StationBaseHttpEntity {
        CloseReturnResult result;

        static class CloseReturnResult {
            @SerializedName("retain_lego_url")
            String retain_lego_url;
        }
    }

    /**
     * Written by SwitchViewHolder.bind only for status 1 or 0, read by onToggleClick at click
     * time; one field for the whole activity, so the most recently bound self_post row sets it.
     */
    boolean switchOn;
    // 线上退货开关的当前状态
    int returnStatus;
    /**
     * Makes the render report fire once per activity instance, although onResume runs on every
     * return to the page.
     */
    private boolean hasReported = false;

    @Override
    public void initViews() {
        adapter = new SettingAdapter();
        backView = findViewById(R.id.iv_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationSetting.this.onBackPressed();
            }
        });
        titleView = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            NullSafeOps.safeSetText(titleView, title);
        } else {
            NullSafeOps.safeSetText(titleView, "站点设置");
        }
        recyclerView = findViewById(R.id.rv_list);
        // The adapter starts with an empty list; rows appear only after loadSettings succeeds.
        recyclerView.setAdapter(adapter);
        // Vertical and not reversed, so rows appear in server order from top to bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_setting_v2;
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // With no intent, parentCode and title stay null.
        if (intent == null) {
            return;
        }
        parentCode = intent.getStringExtra("parent_code");
        if (TextUtils.isEmpty(parentCode)) {
            parentCode = "station_setting";
        }
        title = intent.getStringExtra("title");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasReported) {
            hasReported = true;
            SettingReporter.reportRender("station_setting");
        }
        // Reloads on every resume, the first one included, so toggles made in dialogs or other
        // screens show up when the page returns.
        refreshSettings();
    }

    /**
     * Posts parent_code and, on success, hands result.basicSetting to the adapter; a null entity
     * or null result leaves the current rows untouched and reports nothing.
     */
    private void loadSettings() {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "parent_code", parentCode);
        RequestUtil.postForm("/api/orion/basic/app/setting/agg", null, params, new JsonCallback<SettingsResponse>() {

            @Override
            public void onSuccess(int statusCode, SettingsResponse entity) {
                super.onSuccess(statusCode, entity);
                if (entity == null) {
                    return;
                }
                SettingsResponse.SettingsResult result = entity.result;
                if (result == null) {
                    return;
                }
                List<SettingsResponse.SettingItem> items = result.basicSetting;
                // A null list is ignored by setItems, yet the page load is still reported as
                // successful.
                adapter.setItems(items);
                SettingReporter.reportPageLoad("station_setting", true, null);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // setItems ignores null, so after a failed load the previous rows stay on screen;
                // only the failure report changes.
                adapter.setItems(null);
                SettingReporter.reportPageLoad("station_setting", false, null);
            }
        });
    }

    /**
     * Sends the open request with no parameters; on success it may show a guide dialog from
     * result.guide_lego_url, and every branch reloads the list so the switch icon goes back to the
     * server's state.
     */
    private void openOnlineReturn() {
        RequestUtil.postForm("/api/orion/basic/pdd_online_return/open/v2", null, null, new JsonCallback<OnlineReturnOpenResponse>() {

            @Override
            public void onSuccess(int statusCode, OnlineReturnOpenResponse entity) {
                super.onSuccess(statusCode, entity);
                if (!entity.success) {
                    SettingReporter.reportOnlineReturnOpen("fail", String.valueOf(entity.errorCode));
                    // Reloads before showing the server's message, so a rejected open does not
                    // leave the icon out of step.
                    StationSetting.this.refreshSettings();
                    ToastUtil.showInActivity(StationSetting.this, entity.errorMsg);
                    return;
                }
                SettingReporter.reportOnlineReturnOpen("success", null);
                if (entity.result != null && !TextUtils.isEmpty(entity.result.guide_lego_url)) {
                    BizDialogUtils.showBizDialog(entity.result.guide_lego_url, StationSetting.this, null);
                }
                StationSetting.this.refreshSettings();
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                SettingReporter.reportOnlineReturnOpen("fail", null);
                ToastUtil.showInActivity(StationSetting.this, msg);
                StationSetting.this.refreshSettings();
            }
        });
    }

    /**
     * Asks for confirmation before closing the online return; confirming opens the close-reason
     * dialog with CLOSE_ONLINE_RETURN and flag false, and cancel or close only report the event.
     */
    private void showCloseOnlineConfirm() {
        SettingReporter.reportRender("standard_normal_dialog");
        SettingReporter.reportPopupLoad("standard_normal_dialog", true, null);
        StandardNormalDialog baseDialog = new StandardNormalDialog();
        baseDialog.setContent(null, "确认关闭退货暂存线上流量？", "确认关闭", "取消");
        baseDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onCancel() {
                SettingReporter.reportPopupEvent("standard_normal_dialog", "cancel");
                return true;
            }

            @Override
            public boolean onConfirm() {
                SettingReporter.reportPopupEvent("standard_normal_dialog", "confirm");
                launchCloseReasonLego(CloseType.CLOSE_ONLINE_RETURN, false);
                return true;
            }

            @Override
            public void onClose() {
                SettingReporter.reportPopupEvent("standard_normal_dialog", "close");
            }
        });
        baseDialog.show(getSupportFragmentManager(), "ClosePostConfirmDialog");
    }

    /**
     * First close attempt always sends sure_flag "false"; the server's error code decides what
     * follows, and only success reloads the list directly.
     */
    private void closeSelfPost() {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "sure_flag", String.valueOf(false));

        RequestUtil.postForm("/api/orion/basic/self_post/close/v2", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity entity) {
                super.onSuccess(statusCode, entity);
                if (entity.success) {
                    SettingReporter.reportCloseSelfPost("success", null);
                    StationSetting.this.refreshSettings();
                } else {
                    SettingReporter.reportCloseSelfPost("fail", String.valueOf(entity.errorCode));
                    // For 120505 or 120511 the server's errorMsg is shown in a confirm dialog;
                    // "继续关闭" leads to the reason dialog with flag true, which onLegoCallback turns
                    // into sure_flag "true".
                    if (entity.errorCode == 120505 || entity.errorCode == 120511) {
                        SettingReporter.reportRender("standard_normal_dialog");
                        SettingReporter.reportPopupLoad("standard_normal_dialog", true, null);
                        StandardNormalDialog baseDialog = new StandardNormalDialog();
                        baseDialog.setContent(null, entity.errorMsg, "继续关闭", "取消");
                        baseDialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                            @Override
                            public boolean onCancel() {
                                SettingReporter.reportPopupEvent("standard_normal_dialog", "cancel");
                                return true;
                            }

                            @Override
                            public boolean onConfirm() {
                                SettingReporter.reportPopupEvent("standard_normal_dialog", "confirm");
                                launchCloseReasonLego(CloseType.CLOSE_RETURN, true);
                                return true;
                            }

                            @Override
                            public void onClose() {
                                SettingReporter.reportPopupEvent("standard_normal_dialog", "close");
                            }
                        });
                        baseDialog.show(getSupportFragmentManager(), "ConfirmDialog");
                    } else if (entity.errorCode == 120506) {
                        // For 120506 the reason dialog opens at once with flag false, so the later
                        // close request still carries sure_flag "false".
                        launchCloseReasonLego(CloseType.CLOSE_RETURN, false);
                    } else {
                        // Any other error code is shown as a toast built from the whole entity.
                        GlobalToastUtils.show(entity, StationSetting.this);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // A transport failure only reports; no toast and no reload, so the switch shows
                // its last bound state.
                SettingReporter.reportCloseSelfPost("fail", null);
            }
        });
    }

    /**
     * Maps each setting row to one of three layouts by its code and binds it; the items list is
     * owned here and replaced only through setItems.
     */
    public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<SettingsResponse.SettingItem> items = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions fall through to -1, the plain row; for example, position 0
            // with code "self_post" returns 1 and gets the switch layout.
            if (NullSafeOps.safeListSize(items) > position) {
                String code = NullSafeOps.safeListGet(items, position).getCode();
                if (TextUtils.equals(code, "self_post")) {
                    return 1;
                }
                if (TextUtils.equals(code, "pdd_online_return")) {
                    return 2;
                }
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // The values 1 and 2 match getItemViewType; -1 or any other type inflates the plain
            // item row.
            if (i == 1) {
                View view = inflater.inflate(R.layout.station_setting_switch_item, viewGroup, false);
                return new SwitchViewHolder(view);
            } else if (i == 2) {
                View view = inflater.inflate(R.layout.station_setting_return_item, viewGroup, false);
                return new ReturnViewHolder(view);
            }
            View view = inflater.inflate(R.layout.station_setting_item, viewGroup, false);
            return new ItemViewHolder(view);
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not reach the adapter; an empty list clears all rows, while null changes nothing.
         */
        void setItems(List<SettingsResponse.SettingItem> items) {
            if (items == null) {
                return;
            }
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Dispatches on the holder's class rather than the view type, so each row is bound by
            // the holder created for its type.
            if (viewHolder instanceof ItemViewHolder) {
                ((ItemViewHolder) viewHolder).bind(NullSafeOps.safeListGet(items, i));
            } else if (viewHolder instanceof SwitchViewHolder) {
                ((SwitchViewHolder) viewHolder).bind(NullSafeOps.safeListGet(items, i));
            } else if (viewHolder instanceof ReturnViewHolder) {
                ((ReturnViewHolder) viewHolder).bind(NullSafeOps.safeListGet(items, i));
            }
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

    }

    /**
     * Plain row showing the item's name, clickable only when the item carries a link.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelText;

        private final View rowView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.tv_name);
            rowView = itemView.findViewById(R.id.v_content);
        }

        void bind(final SettingsResponse.SettingItem item) {
            if (item == null) {
                return;
            }
            NullSafeOps.safeSetText(labelText, item.getName());
            // The click listener is only attached when there is a link. A reused holder with no
            // link has its listener cleared.
            if (!TextUtils.isEmpty(item.getLinkUrl())) {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops rapid repeat taps so one click does not open the same page twice.
                        if (ClickThrottle.isThrottled()) {
                            return;
                        }
                        // Navigates with the application context rather than the activity.
                        RouteNavigator.getInstance().navigateByUrl(getApplicationContext(), item.getLinkUrl());
                    }
                });
            } else {
                rowView.setOnClickListener(null);
            }
        }
    }

    /**
     * Row for the self_post setting; its icon's selected state mirrors switchOn.
     */
    class SwitchViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private ImageView switchIcon;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.ll_main);
            switchIcon = itemView.findViewById(R.id.iv_switch);
            // The listener is attached once per holder and reads the activity-wide switchOn when
            // tapped, not the item that was bound.
            rowView.setOnClickListener(v -> onToggleClick(v));
        }

        /**
         * When on, starts the close flow; when off, starts the agreement flow, whose step callback
         * maps 2 to "fail", 4 to "cancel" and every other step to "success", reloads, and for step
         * 5 also shows SendMidDialog.
         */
        private void onToggleClick(View v) {
            if (switchOn) {
                closeSelfPost();
            } else {
                SendRequestUtils.requestSelfPostAgreement(StationSetting.this, StationSetting.this.getSupportFragmentManager(),
                        new SendRequestUtils.SendStepCallback() {
                            @Override
                            public void onStep(int step) {
                                String result = step == 2 ? "fail" : (step == 4 ? "cancel" : "success");
                                SettingReporter.reportContract(result);
                                StationSetting.this.refreshSettings();
                                if (step == 5) {
                                    new SendMidDialog().show(StationSetting.this.getSupportFragmentManager(), "setting");
                                }
                            }
                        });
            }
        }

        /**
         * Status 1 means on and 0 off; any other status, or a missing ext, leaves both switchOn
         * and the icon as they were.
         */
        void bind(SettingsResponse.SettingItem item) {
            if (item == null) {
                return;
            }
            SettingsResponse.AccountInfo accountInfo = item.getExt();
            if (accountInfo == null) {
                return;
            }
            int status = accountInfo.getStatus();
            if (status == 1) {
                switchOn = true;
                switchIcon.setSelected(switchOn);
            } else if (status == 0) {
                switchOn = false;
                switchIcon.setSelected(switchOn);
            }
        }
    }

    /**
     * Row for the online-return setting: status text, optional failure reason, optional detail
     * text with a link, and an action icon that opens or closes.
     */
    class ReturnViewHolder extends RecyclerView.ViewHolder {
        private View iconContainer;
        private TextView statusText;
        private ImageView actionIcon;
        private TextView reasonText;
        private final TextView detailText;
        /**
         * Per-holder copy of the status; the click handler uses the activity-wide returnStatus
         * instead.
         */
        private int statusCode;

        public ReturnViewHolder(View itemView) {
            super(itemView);
            iconContainer = itemView.findViewById(R.id.iv_return_icon);
            statusText = itemView.findViewById(R.id.tv_return_status);
            actionIcon = itemView.findViewById(R.id.iv_return_switch);
            reasonText = itemView.findViewById(R.id.tv_return_fail_desc);
            detailText = itemView.findViewById(R.id.tv_return_detail);
            actionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 10 counts as on and asks to close; 0, 20, 30, 40 or any unknown
                    // status sends the open request.
                    if (returnStatus == 10) {
                        StationSetting.this.showCloseOnlineConfirm();
                    } else {
                        StationSetting.this.openOnlineReturn();
                    }
                }
            });
        }

        void bind(SettingsResponse.SettingItem item) {
            if (item == null) {
                return;
            }
            SettingsResponse.AccountInfo accountInfo = item.getExt();
            if (accountInfo == null) {
                return;
            }
            statusCode = accountInfo.getStatus();
            returnStatus = accountInfo.getStatus();
            // The icon is selected only at status 10, matching the branch in the click handler.
            actionIcon.setSelected(statusCode == 10);
            // Only the description of the matching StatusInfo is used; a status missing from
            // STATUS_MAP leaves the status text as it was.
            StatusInfo statusInfo = (StatusInfo) NullSafeOps.safeHashMapGet(STATUS_MAP, statusCode);
            if (statusInfo != null) {
                NullSafeOps.safeSetText(statusText, statusInfo.description);
            }
            String reason = accountInfo.getReason();
            // A non-empty reason is shown after the "失败原因：" prefix; an empty one hides the line.
            if (TextUtils.isEmpty(reason)) {
                reasonText.setVisibility(View.GONE);
            } else {
                NullSafeOps.safeSetText(reasonText, "失败原因：" + reason);
                reasonText.setVisibility(View.VISIBLE);
            }
            SettingsResponse.AppraiseInfo appraiseInfo = accountInfo.appraise;
            // Hidden first so a reused holder does not keep detail text from a previous bind.
            detailText.setVisibility(View.GONE);
            if (appraiseInfo != null) {
                if (!TextUtils.isEmpty(appraiseInfo.text)) {
                    detailText.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(appraiseInfo.appraiseDetailUrl)) {
                        NullSafeOps.safeSetText(detailText, appraiseInfo.text);
                    } else {
                        // The link covers only the appended text: for text "abc" (length 3) the
                        // full string has length 7 and the span runs from 3 to 7, over "查看详情".
                        SpannableString spannableString = new SpannableString(appraiseInfo.text + "查看详情");
                        spannableString.setSpan(new LinkSpan(StationSetting.this, appraiseInfo.appraiseDetailUrl), NullSafeOps.safeStringLength(appraiseInfo.text), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        NullSafeOps.safeSetText(detailText, spannableString);
                        // Without this movement method, the clickable span would not receive taps.
                        detailText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    detailText.setVisibility(View.GONE);
                }
                // Clickability changes only when appraise info exists; otherwise the icon keeps
                // the state it had.
                actionIcon.setClickable(!appraiseInfo.disable);
            }
        }

        /**
         * Clickable part of the detail text; it routes to the given URL with the context it was
         * given and is drawn without an underline.
         */
        public class LinkSpan extends ClickableSpan {
            private Context context;
            private String url;

            public LinkSpan(Context context, String url) {
                this.url = url;
                this.context = context;
            }

            @Override
            public void onClick(View widget) {
                RouteNavigator.getInstance().navigateByUrl(context, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                // Opaque ARGB color for the link text.
                ds.setColor(0xFF5676E2);
            }
        }

    }

    /**
     * Display data for one online-return status; note that the constructor takes label, color,
     * description in that order, unlike the field order.
     */
    public static class StatusInfo {
        public String label;
        public String description;
        public String color;

        public StatusInfo(String label, String color, String description) {
            this.label = label;
            this.description = description;
            this.color = color;
        }

    }

    /**
     * Keyed by the online-return status values read in ReturnViewHolder.bind; all five entries
     * share the same description, and 10 is the status the row treats as switched on.
     */
    static HashMap<Integer, StatusInfo> STATUS_MAP = new HashMap<Integer, StatusInfo>() {
        {
            this.put(0, new StatusInfo("申请", "#E53B43", "退货暂存线上流量"));
            this.put(10, new StatusInfo("关闭", "#666666", "退货暂存线上流量"));
            this.put(20, new StatusInfo("", "#666666", "退货暂存线上流量"));
            this.put(30, new StatusInfo("审批失败，再次申请", "#E53B43", "退货暂存线上流量"));
            this.put(40, new StatusInfo("被关停，再次申请", "#E53B43", "退货暂存线上流量"));

        }
    };

    /**
     * 带原因请求关闭接口；服务端返回挽留弹窗 url 时先展示挽留弹窗，用户确认后再发最终请求。
     * @param url 关闭接口路径
     * @param param 关闭接口参数
     * @param tryRetain true=填表后第一次试探请求, false=用户确认继续关闭的最终请求
     */
    private void requestReturnClose(String url, Map<String, String> param, boolean tryRetain) {
        // Empty url or null param is logged and dropped with no request and no reload.
        if (TextUtils.isEmpty(url) || param == null) {
            Logger.i("StationSetting", "requestReturnCloseWithReason 参数异常, url=" + url + ", param=" + param);
            return;
        }

        // The report source is derived from the path: "/api/orion/basic/pdd_online_return/close"
        // gives "online_return", and the self_post close path gives "self_post".
        final String source = url.contains("pdd_online_return") ? "online_return" : "self_post";
        // Writes into the caller's map, and the retry reuses that same map, so try_retain goes
        // from "true" on the first request to "false" on the final one.
        NullSafeOps.safeMapPut(param, "try_retain", String.valueOf(tryRetain));

        Logger.i("StationSetting", "requestReturnCloseWithReason 开始... url=" + url
                + ", tryRetain=" + tryRetain + ", param=" + param);

        RequestUtil.postForm(url, null, param, new JsonCallback<CloseReturnResponse>() {
            @Override
            public void onSuccess(int statusCode, CloseReturnResponse response) {
                try {
                    // A null body counts as a failure and reloads, and this check comes before the
                    // activity check.
                    if (response == null) {
                        Logger.i("StationSetting", "requestReturnCloseWithReason onResponse: response 为 null, code=" + statusCode);
                        SettingReporter.reportCloseWithReason("fail", source, null);
                        StationSetting.this.refreshSettings();
                        return;
                    }

                    // Once the activity is finishing or destroyed, nothing is shown, reported or
                    // reloaded.
                    if (StationSetting.this.isFinishing() || StationSetting.this.isDestroyed()) {
                        Logger.i("StationSetting", "onResponse 时 activity 已销毁");
                        return;
                    }

                    Logger.i("StationSetting", "关闭接口返回, success=" + response.success
                            + ", errorMsg=" + response.errorMsg);

                    // A rejected close shows the server's message and reloads so the row returns
                    // to server state.
                    if (!response.success) {
                        SettingReporter.reportCloseWithReason("fail", source, String.valueOf(response.errorCode));
                        ToastUtil.showInActivity(StationSetting.this, response.errorMsg);
                        StationSetting.this.refreshSettings();
                        return;
                    }

                    CloseReturnResponse.CloseReturnResult result = response.result;
                    // A retain URL delays the result: the dialog callback decides whether to send
                    // the final request with the same url and param.
                    if (result != null && !TextUtils.isEmpty(result.retain_lego_url)) {
                        Logger.i("StationSetting", "收到挽留弹窗 url，准备展示");
                        BizDialogUtils.showBizDialog(result.retain_lego_url, StationSetting.this,
                                json -> onRetainCallback(url, param, json));
                    } else {
                        Logger.i("StationSetting", "关闭成功，无需挽留");
                        SettingReporter.reportCloseWithReason("success", source, null);
                        StationSetting.this.refreshSettings();
                    }
                } catch (Exception e) {
                    Logger.e("StationSetting", "requestReturnCloseWithReason-onResponse异常", e);
                    StationSetting.this.refreshSettings();
                }
            }

            // Event 1001 sends the close again with tryRetain false; any other value, including -1
            // when event_type is missing, cancels and reloads. If the final reply also carries a
            // retain URL, the dialog is shown again.
            private void onRetainCallback(String url, Map data, JSONObject retainResult) {
                try {
                    if (retainResult == null) {
                        Logger.i("StationSetting", "挽留弹窗回调 json 为 null");
                        StationSetting.this.refreshSettings();
                        return;
                    }
                    if (retainResult.optInt("event_type", -1) == 1001) {
                        Logger.i("StationSetting", "确认继续关闭，发最终请求");
                        SettingReporter.reportPopupEvent("retain_dialog", "keep_close");
                        StationSetting.this.requestReturnClose(url, data, false);
                    } else {
                        Logger.i("StationSetting", "取消关闭");
                        StationSetting.this.refreshSettings();
                    }
                } catch (Exception e) {
                    Logger.e("StationSetting", "挽留弹窗回调异常", e);
                    StationSetting.this.refreshSettings();
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // Network or parse failure: report, toast the message, reload.
                super.onFailure(errorCode, msg);
                Logger.e("StationSetting", "关闭请求失败, code=" + errorCode + ", errorMsg=" + msg);
                SettingReporter.reportCloseWithReason("fail", source, null);
                ToastUtil.showInActivity(StationSetting.this, msg);
                StationSetting.this.refreshSettings();
            }
        });
    }
    /**
     * Single entry point for reloading the list; the action callbacks call this rather than
     * loadSettings.
     */
    private void refreshSettings() {
        loadSettings();
    }
    /**
     * 启动 closeReasonLego 弹窗，activity 不可用时直接返回
     */
    private void launchCloseReasonLego(final CloseType closeSituation, final boolean flag) {
        // Null type or an activity that is finishing or destroyed means no dialog and no close
        // request.
        if (closeSituation == null || isFinishing() || isDestroyed()) {
            Logger.i("StationSetting", "closeReasonLego 被调用但 activity 不可用，closeSituation=" + closeSituation);
            return;
        }

        Logger.i("StationSetting", "closeReasonLego 开始... closeSituation=" + closeSituation + ", flag=" + flag);

        JSONObject containerData = new JSONObject();
        // A failure building the JSON is logged and aborts before any dialog is shown.
        try {
            containerData.put("closeSituation", closeSituation.name());
            containerData.put("flag", flag);
        } catch (Exception e) {
            Logger.e("StationSetting", "closeReasonLego构建ContainerData异常：", e);
            return;
        }

        // Fixed dialog address; closeSituation and flag reach the close request only through the
        // values captured by the callback lambda below.
        String legoUrl = "close_reason_select_dialog"
                + "?lego_type=v8&lego_ssr_api=/api/netbar-lego-post-page/get_config/close_reason_select_dialog"
                + "&pageName=close_reason_select_dialog&rp=0&_pdd_fs=1";
        Logger.i("StationSetting", "加载Lego URL: " + legoUrl);

        BizDialogUtils.showBizDialog(legoUrl, StationSetting.this,
                json -> onLegoCallback(closeSituation, flag, json));
    }
    /**
     * Turns the reason dialog's result into the first close request; a null json, a dead activity,
     * or any event other than 2001 ends the flow without a reload.
     */
    private void onLegoCallback(CloseType closeSituation, boolean flag, JSONObject json) {
        try {
            if (json == null) {
                Logger.i("StationSetting", "Lego回调-json 为 null");
                return;
            }

            if (isFinishing() || isDestroyed()) {
                Logger.i("StationSetting", "Lego回调-activity 已销毁");
                return;
            }

            // -1 when event_type is absent, which never matches 2001.
            int eventType = json.optInt("event_type", -1);
            Logger.i("StationSetting", "收到Lego回调, event_type: " + eventType + ", json: " + json);
            // event_type 为 2001 时按回调中的原因参数发起关闭请求
            if (eventType == 2001) {
                Map<String, String> param = new HashMap<>();

                // reason_code, reason_desc and sub_reason_code are sent only when non-blank; for
                // example, "  " is skipped because its trimmed form is empty.
                if (json.has("reason_code")) {
                    String reasonCode = json.optString("reason_code", null);
                    if (!TextUtils.isEmpty(reasonCode) && !TextUtils.isEmpty(reasonCode.trim())) {
                        param.put("reason_code", reasonCode);
                    }
                }
                if (json.has("reason_desc")) {
                    String reasonDesc = json.optString("reason_desc", null);
                    if (!TextUtils.isEmpty(reasonDesc) && !TextUtils.isEmpty(reasonDesc.trim())) {
                        param.put("reason_desc", reasonDesc);
                    }
                }
                if (json.has("sub_reason_code")) {
                    String subReasonCode = json.optString("sub_reason_code", null);
                    if (!TextUtils.isEmpty(subReasonCode) && !TextUtils.isEmpty(subReasonCode.trim())) {
                        param.put("sub_reason_code", subReasonCode);
                    }
                }
                // reason_detail is sent whenever the key exists, with no blank check, unlike the
                // three fields above.
                if (json.has("reason_detail")) {
                    param.put("reason_detail", json.optString("reason_detail", null));
                }
                // sure_flag is sent only for the self-post close; the online-return close request
                // carries no sure_flag.
                if (closeSituation == CloseType.CLOSE_RETURN) {
                    param.put("sure_flag", String.valueOf(flag));
                }
                String url = "/api/orion/basic/self_post/close/v2";
                if (closeSituation == CloseType.CLOSE_ONLINE_RETURN) {
                    url = "/api/orion/basic/pdd_online_return/close";
                }
                Logger.i("StationSetting", "发起关闭请求, url=" + url + ", param=" + param);
                // The first request always has tryRetain true so that the server may answer with a
                // retain dialog.
                requestReturnClose(url, param, true);
            }
        } catch (Exception e) {
            // Exceptions are only logged; no reload follows, so the list keeps its last loaded
            // rows.
            Logger.e("StationSetting", "Lego回调异常：", e);
        }
    }
    
}
