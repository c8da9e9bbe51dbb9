/*
 * Fetches a list of close reasons from the server, shows them as a single-choice list in a dialog,
 * and posts the chosen reason to one of two close endpoints. The static show method requests the
 * reasons and creates the dialog only after a successful reply. setup stores the close type, list,
 * callback and flag before the view exists, and onViewCreated later wires the adapter, buttons and
 * keyboard listener. The dialog fields selectedReason and selectedHolder are read and overwritten
 * by both holder classes, so choosing a new row clears the check mark on the previously chosen
 * one. A reason coded "others" gets a row with a text box, and the typed text is sent as the
 * reason detail.
 */
package com.valdanor.station.personal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixDispatcher;
import com.android.efix.EfixResult;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.BizDialogUtils;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class CloseReasonSelectDialog extends StationBaseDialog{
    /**
     * Reason list set only by setup. The adapter renders it, and the keyboard listener uses its
     * size to pick the last row.
     */
    private List<ReasonOption> reasons;
    private CloseType closeType;
    private ResultCallback<Object> callback;
    /**
     * Sent as "sure_flag" only when closeType is CLOSE_RETURN.
     */
    private boolean sureFlag;
    private View confirmButton;
    /**
     * Holder of the chosen row. It is null until the first tap and is always assigned together
     * with selectedReason, so a non-null holder implies a non-null reason.
     */
    private ReasonHolder selectedHolder;
    /**
     * Option of the chosen row; it decides which rows bindReason shows as checked.
     */
    private ReasonOption selectedReason;
    private RecyclerView reasonRecycler;
    private View contentView;
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Submitting does nothing until a reason is picked. CLOSE_ONLINE_RETURN posts to the
     * online-return endpoint, and every other type posts to the self-post v2 endpoint.
     */
    private void submitClose(View view) {
        if (selectedReason == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        String url;
        Map<String, String> params = new HashMap<>();
        if (closeType == CloseType.CLOSE_ONLINE_RETURN) {
            url = "/api/orion/basic/pdd_online_return/close";
        } else {
            url = "/api/orion/basic/self_post/close/v2";
        }
        if (closeType == CloseType.CLOSE_RETURN) {
            SafeCalls.put(params, "sure_flag", String.valueOf(sureFlag));
        }
        SafeCalls.put(params, "reason_code", selectedReason.code);
        // An "others" row is always built as an OtherReasonHolder (view type 1), so the cast
        // holds. The typed text overwrites the option's desc, and every other reason passes a null
        // reason_detail.
        if (Objects.equals(selectedReason.code, "others")) {
            selectedReason.desc = ((OtherReasonHolder) selectedHolder).detailInput.getText().toString();
            SafeCalls.put(params, "reason_detail", selectedReason.desc);
        } else {
            SafeCalls.put(params, "reason_detail", null);
        }
        // The first attempt always asks the server to try retaining; requestClose resends with
        // false if the user confirms on the retain page.
        requestClose(url, params, activity, true);
    }

    private void cancel(View view) {
        dismiss();
    }

    /**
     * Static entry point. It posts an empty form for the reason list, and the dialog instance is
     * built only inside the callback. A transport failure just shows the error text.
     */
    public static void show(FragmentActivity activity, final CloseType closeType, final ResultCallback<Object> callback, final boolean sureFlag) {
        RequestUtil.postForm("/api/orion/basic/self_post/close/reason", null, new HashMap<>(), new JsonCallback<ReasonSelectEntity>() {
            @Override
            public void onFailure(int i, String errMsg) {
                ToastUtil.showCenterText(errMsg);
            }

            @Override
            public void onSuccess(int statusCode, ReasonSelectEntity response) {
                handleReasons(statusCode, response);
            }

            public void handleReasons(int statusCode, ReasonSelectEntity response) {
                // The dialog is created only once a reason list has been received. A null
                // response, or a successful one without a result or list, makes nothing happen,
                // with no toast.
                if (response == null || (response.success && (response.result == null || response.result.reasonList == null))) {
                    return;
                }
                // The dialog is not shown on an activity that is finishing or destroyed.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A failed reply reaches this point even without a result, because the first check
                // only filters successful replies, and shows the server's error message.
                if (!response.success) {
                    ToastUtil.showCenterText(response.errorMsg);
                    return;
                }
                CloseReasonSelectDialog offlineOperateDialog = new CloseReasonSelectDialog();
                offlineOperateDialog.setup(closeType, response.result.reasonList, callback, sureFlag);
                offlineOperateDialog.show(activity.getSupportFragmentManager(), "CloseReasonSelectDialog");
            }
        });
    }

    /**
     * These are plain fields set only here, and onViewCreated hands reasons to the adapter. So
     * setup must run before the fragment's view is created, which show does by calling it before
     * showing the dialog.
     */
    private void setup(CloseType closeType, List<ReasonOption> list, ResultCallback<Object> callback, boolean sureFlag) {
        reasons = list;
        this.closeType = closeType;
        this.callback = callback;
        this.sureFlag = sureFlag;
    }

    /**
     * try_retain is written into the same params map that the retry reuses. For example, the first
     * call sends "true"; a retain event 1001 calls this again with the same url and map, which
     * overwrites it with "false".
     */
    private void requestClose(final String url, final Map<String, String> params, final Activity activity, boolean tryRetain) {
        SafeCalls.put(params, "try_retain", String.valueOf(tryRetain));
        RequestUtil.postForm(url, null, params, new JsonCallback<CloseReturnResponse>() {
            // Event 1001 from the retain page means the user still wants to close: resend without retaining.
            private void retry(String url, Map params, Activity activity, JSONObject data) {
                if (data != null && data.optInt("event_type") == 1001) {
                    requestClose(url, params, activity, false);
                }
            }

            @Override
            public void onFailure(int i, String s) {
                // The callback is told about failures as well as successes, and always receives
                // null rather than a result object.
                super.onFailure(i, s);
                ToastUtil.showCenterText(s);
                if (callback != null) {
                    callback.accept(null);
                }
            }

            @Override
            public void onSuccess(int i, CloseReturnResponse response) {
                handleResponse(i, response);
            }

            public void handleResponse(int statusCode, CloseReturnResponse response) {
                // A null response produces no toast, no callback and no dismissal, so the dialog
                // stays open.
                if (response == null) {
                    return;
                }
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (!response.success) {
                    ToastUtil.showCenterText(response.errorMsg);
                    if (callback != null) {
                        callback.accept(null);
                    }
                    return;
                }
                // A non-empty retain_lego_url opens the retain dialog, and the activity must be a
                // BaseStationActivity for this cast. The callback and the dismissal below still
                // run at once, without waiting for that dialog. Any retry then runs from the
                // retain dialog's result with the captured url, params and activity.
                if (response.result != null && !TextUtils.isEmpty(response.result.retain_lego_url)) {
                    BizDialogUtils.showBizDialog(response.result.retain_lego_url, (BaseStationActivity) activity, object -> retry(url, params, activity,  object));
                }
                if (callback != null) {
                    callback.accept(null);
                }
                // The reply arrives asynchronously, possibly after the activity saved its state,
                // when a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Runs on every layout pass. It measures how much of the decor view lies outside the visible
     * display frame and scrolls the content to match.
     */
    private void addLayoutListener() {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                Dialog dialog = getDialog();
                if (dialog == null) {
                    return;
                }
                Window window = dialog.getWindow();
                if (window == null) {
                    return;
                }
                View decorView = window.getDecorView();
                if (decorView == null) {
                    return;
                }
                decorView.getWindowVisibleDisplayFrame(r);
                // The value is the height outside the visible frame, not the visible height. For
                // example, with decor height 2000 and a frame from 0 to 1200 it is 800. On a
                // 2400-pixel screen the threshold is 360, so the content scrolls up by 800 / 3 =
                // 266.
                int visibleHeight = decorView.getHeight() - (r.bottom - r.top);
                DisplayMetrics realMetrics = getResources().getDisplayMetrics();
                int screenHeight = realMetrics.heightPixels;
                double keyboardRatio = 0.15;
                // A covered area above this share of the screen is taken as the soft keyboard being shown.
                if (visibleHeight > (int) (screenHeight * keyboardRatio)) {
                    contentView.scrollTo(0, visibleHeight / 3);
                    // Only once a row is chosen, the list jumps to its last position; with an
                    // empty list this position is -1.
                    if (selectedHolder != null) {
                        int pos = SafeCalls.size(reasons) - 1;
                        reasonRecycler.scrollToPosition(pos);
                    }
                } else {
                    contentView.scrollTo(0, 0);
                }
            }
        };
        // Registered on rootView, which onViewCreated must set first; onDestroyView removes it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.close_return_reason_select_dialog, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the dispatcher reports the call handled, its result replaces this method and
        // super.onCreate is skipped. The same pattern guards onDestroyView, onViewCreated and two
        // adapter methods.
        if (EfixDispatcher.dispatchOneArg(savedInstanceState, this, 620).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (EfixDispatcher.dispatchNoArgs(this, 631).handled) {
            return;
        }
        // Both fields are set only in onViewCreated, so removal is guarded for a view that never
        // reached it.
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixDispatcher.dispatchTwoArgs(view, savedInstanceState, this, 626).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        // The dialog exists by now, unlike in onCreate. ADJUST_RESIZE is what makes the visible
        // frame shrink for the layout listener. ALWAYS_HIDDEN keeps the keyboard closed when the
        // dialog opens.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // rootView and contentView must be assigned before addLayoutListener, whose callback uses
        // both.
        rootView = view;
        contentView = view.findViewById(R.id.content);
        View cancel = view.findViewById(R.id.tv_cancel);
        reasonRecycler = (RecyclerView) view.findViewById(R.id.reason_info_list);
        confirmButton = view.findViewById(R.id.btn_confirm);
        cancel.setOnClickListener(v -> cancel(v));
        reasonRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        confirmButton.setOnClickListener(v -> submitClose(v));
        ReasonAdapter adapter = new ReasonAdapter();
        reasonRecycler.setAdapter(adapter);
        // Uses the list stored by setup; a null list just shows zero rows.
        adapter.setReasons(reasons);
        addLayoutListener();
    }

    /**
     * Reply of the close call. A non-empty retain_lego_url asks for the retain dialog to be shown.
     */
    static class CloseReturnResponse extends StationBaseHttpEntity {
        CloseReturnResult result;
        static class CloseReturnResult{
            String retain_lego_url;
        }
    }

    /**
     * Two row kinds: view type 1 for the "others" option, which has a text input, and 0 for every
     * other option.
     */
    class ReasonAdapter extends RecyclerView.Adapter {
        private List<ReasonOption> reasonItems;

        ReasonAdapter() {
        }

        @Override
        public int getItemCount() {
            EfixResult patchResult = EfixDispatcher.dispatchNoArgs(this, 598);
            if (patchResult.handled) {
                return ((Integer) patchResult.result);

            }
            if (reasonItems != null) {
                return SafeCalls.size(reasonItems);
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindHolder((ReasonHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            EfixResult patchResult = EfixDispatcher.dispatchOneArg(position, this, 600);
            if (patchResult.handled) {
                return ((Integer) patchResult.result);
            }
            // For example, codes ["damaged", "others"] give view types 0 and 1.
            ReasonOption reasonOption = SafeCalls.get(reasonItems, position);
            if (Objects.equals(reasonOption.code, "others")) {
                return 1;
            }
            return 0;
        }

        void setReasons(List<ReasonOption> reasons) {
            reasonItems = reasons;
            notifyDataSetChanged();
        }

        public ReasonHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new OtherReasonHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.close_reason_info_holder_with_input_text, parent, false));
            }
            return new ReasonHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.close_reason_info_holder, parent, false));
        }

        public void bindHolder(ReasonHolder holder, int position) {
            // With no list set, binding does nothing and the holder keeps whatever it showed
            // before.
            if (reasonItems != null) {
                holder.bindReason(SafeCalls.get(reasonItems, position));
            }
        }
    }

    /**
     * code identifies the option and is sent to the server. desc is the row label and is replaced
     * by the user's text for "others" at submit.
     */
    static class ReasonOption {
        @SerializedName("code")
        public String code;
        @SerializedName("desc")
        public String desc;
    }

    static class ReasonSelectEntity extends StationBaseHttpEntity {

        @SerializedName("result")
        public Result result;

        static class Result {

            @SerializedName("request_id")
            public String requestID;

            @SerializedName("reason_list")
            public List<ReasonOption> reasonList;
        }
    }

    class ReasonHolder extends RecyclerView.ViewHolder {
        protected ReasonOption reason;
        protected TextView label;
        protected ImageView checkIcon;

        private ReasonHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.tv_reason_title);
            checkIcon = (ImageView) view.findViewById(R.id.icon_check);
        }

        /**
         * The check is cleared first so a recycled row does not keep another option's mark. It is
         * shown again only when the code matches the current selection. A null option leaves the
         * old label, reason and click listener in place.
         */
        void bindReason(ReasonOption reasonOption) {
            SafeCalls.setImageVisibility(checkIcon, View.GONE);
            if (reasonOption == null) {
                return;
            }
            if (selectedReason != null && Objects.equals(reasonOption.code, selectedReason.code)){
                SafeCalls.setImageVisibility(checkIcon, View.VISIBLE);
            }
            SafeCalls.setText(label, reasonOption.desc);
            reason = reasonOption;
            itemView.setOnClickListener(view -> onReasonSelected(reasonOption, view));
        }

        /**
         * Tapping the already chosen row is ignored. The confirm button turns red only on the
         * first selection, because selectedReason is null only then.
         */
        private void onReasonSelected(ReasonOption reason, View view) {
            if (selectedReason != null && Objects.equals(reason.code, selectedReason.code)) {
                return;
            }
            if (selectedReason == null) {
                Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.station_bg_round_red);
                confirmButton.setBackground(drawable);
            }
            if (selectedHolder != null) {
                SafeCalls.setImageVisibility(selectedHolder.checkIcon, View.GONE);
                // If the previous choice was "others", its text box is hidden and its detail
                // layout shown again, matching its unselected bind.
                if (Objects.equals(selectedReason.code, "others")) {
                    OtherReasonHolder otherReasonHolder = (OtherReasonHolder) selectedHolder;
                    otherReasonHolder.detailInput.setVisibility(View.GONE);
                    SafeCalls.setVisibility(otherReasonHolder.detailLayout, View.VISIBLE);
                }
            }
            selectedHolder = this;
            // this.reason is the option from the holder's latest bind, which is also the option
            // this click listener was created with.
            selectedReason = this.reason;
            SafeCalls.setImageVisibility(checkIcon, View.VISIBLE);
        }
    }

    /**
     * Row for "others". Its text input shows only while the row is selected, and detailLayout
     * takes its place otherwise.
     */
    class OtherReasonHolder extends ReasonHolder {
        private final EditText detailInput;
        private final View detailLayout;

        public OtherReasonHolder(View view) {
            super(view);

            detailInput = (EditText) view.findViewById(R.id.close_operate_input_text);
            detailLayout = view.findViewById(R.id.rl_screenshot_upload);
        }

        @Override
        void bindReason(ReasonOption reasonOption) {
            // Both extra views are reset before the null check, so a recycled row always starts in
            // the unselected layout.
            SafeCalls.setImageVisibility(checkIcon, View.GONE);
            detailInput.setVisibility(View.GONE);
            SafeCalls.setVisibility(detailLayout, View.VISIBLE);
            if (reasonOption == null) {
                return;
            }
            reason = reasonOption;
            if (selectedReason != null && Objects.equals(reasonOption.code, selectedReason.code)) {
                SafeCalls.setImageVisibility(checkIcon, View.VISIBLE);
                detailInput.setVisibility(View.VISIBLE);
                SafeCalls.setVisibility(detailLayout, View.GONE);
            }
            itemView.setOnClickListener(view -> onOtherSelected(reasonOption, view));
        }

        /**
         * Unlike onReasonSelected, this repaints the confirm button on every new selection. It
         * clears only the check mark of the previous holder.
         */
        private void onOtherSelected(ReasonOption reason, View view) {
            if (selectedReason != null && Objects.equals(reason.code, selectedReason.code)) {
                return;
            }
            Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.station_bg_round_red);
            confirmButton.setBackground(drawable);
            if (selectedHolder != null) {
                SafeCalls.setImageVisibility(selectedHolder.checkIcon, View.GONE);
            }
            selectedHolder = this;
            selectedReason = this.reason;
            SafeCalls.setImageVisibility(checkIcon, View.VISIBLE);
            detailInput.setVisibility(View.VISIBLE);
            SafeCalls.setVisibility(detailLayout, View.GONE);
        }
    }

}
