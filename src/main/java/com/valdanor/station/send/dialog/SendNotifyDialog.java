/*
 * Shows a popup built from a PopUpInfo: an optional title, up to two buttons that can start
 * disabled behind a countdown, and a RecyclerView of content rows styled by each row's
 * contentType. setNotifyData, and optionally setExtraParams, must run before the view is created,
 * because onViewCreated reads notifyInfo once to bind everything and leaves the dialog blank when
 * it is null. A button with action 2 or 3 first requires every bound type 7 agreement checkbox to
 * be ticked. It may then post to the button's API, whose success calls SendCallback.onSent, and
 * open the button's link. Once bound, the popup is marked read on the server and that outcome is
 * reported.
 */
package com.valdanor.station.send.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.entity.PopUpInfo;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.util.TextSpanUtils;
import com.valdanor.station.uikit.widgets.CountDownTextView;
import com.valdanor.station.uikit.widgets.TimeRangeCallback;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通知对话框。
 *
 */
public class SendNotifyDialog extends StationBaseDialog {
    protected ImageView closeButton;
    protected TextView titleView;
    protected CountDownTextView firstButton;
    protected CountDownTextView secondButton;
    private RecyclerView contentList;

    private NotifyAdapter contentAdapter;

    private SendCallback listener;
    private PopUpInfo notifyInfo;
    /**
     * Copied from notifyInfo.forbidReturn when the view is bound; while it is true, canBackPressed
     * answers false.
     */
    private boolean backBlocked;
    /**
     * Tracking parameters filled by setExtraParams; a button click is tracked only when this map
     * is non-empty.
     */
    private Map<String, String> extraParams;

    /**
     * Unless the patch proxy intercepts construction, back presses start allowed and the params
     * map starts empty, to be refilled in place by setExtraParams.
     */
    public SendNotifyDialog() {
        if (EfixPatchProxy.proxyInstance(this, 2589).intercepted) {
            return;
        }
        backBlocked = false;
        extraParams = new HashMap<>();
    }

    /**
     * Called with the outcome of marking the popup read. The type is sent as text, so type 3
     * becomes "3", together with this dialog's report name.
     */
    private static void reportShow(int type, Boolean result) {
        if (EfixPatchProxy.proxyStaticWithTwoArgs(type, result, 2605).intercepted) {
            return;
        }
        SendReporter.reportAlertRead("" + type, "send_notify_dialog", UnboxGuard.booleanValue(result));
    }

    /**
     * Repeated taps inside the throttle window are dropped. dismissAllowingStateLoss lets the
     * close work even after the host has saved its state.
     */
    private void onCloseClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public boolean canBackPressed() {
        return !backBlocked;
    }

    /**
     * Only stores the references; nothing is drawn until onViewCreated, so this must be called
     * before the view is created for the data to appear.
     */
    public void setNotifyData(PopUpInfo notifyInfo, SendCallback listener) {
        this.notifyInfo = notifyInfo;
        this.listener = listener;
    }

    /**
     * Resolves the widgets from the inflated layout. Only the close icon gets its listener here;
     * the two buttons are wired later by bindButton.
     */
    public void initViews(View root) {
        titleView = root.findViewById(R.id.tv_title);
        firstButton = root.findViewById(R.id.tv_first_btn);
        secondButton = root.findViewById(R.id.tv_second_btn);
        contentList = root.findViewById(R.id.rcyv_dialogs);
        closeButton = root.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    /**
     * 协议确认接口
     */
    public void confirmProtocol(String url) {
        // 与服务器的交互
        RequestUtil.postForm(url, null, new HashMap<>(), new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int statusCode, StationBaseHttpEntity response) {
                // onSuccess forwards to handleSuccess, which runs the base class's onSuccess
                // before its own checks.
                handleSuccess(statusCode, (StationBaseHttpEntity) response);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // Failures are logged and the server's message is shown as a toast; the listener
                // is not notified.
                PLog.i("SendNotifyDialog", "code=" + code + ",errorMsg:" + errorMsg);
                ToastUtil.showToast(SendNotifyDialog.this.getContext(), errorMsg);
            }

            public void handleSuccess(int statusCode, StationBaseHttpEntity response) {
                super.onSuccess(statusCode, response);
                final StationBaseHttpEntity finalResponse = response;
                // A null body is only logged, so onSent is not called.
                if (finalResponse == null) {
                    PLog.i("SendNotifyDialog", "response is null");
                    return;
                }
                if (finalResponse.success) {
                    // onSent fires only when the success flag is set, and acceptIfNonNull skips it
                    // when no listener was given. A false flag only logs the server's errorMsg.
                    ConsumerUtil.acceptIfNonNull(listener, _listener -> _listener.onSent());
                    PLog.i("SendNotifyDialog", "response success");
                } else {
                    PLog.i("SendNotifyDialog", finalResponse.errorMsg);
                }
            }
        });
    }

    /**
     * Wires one button to one PopUpButton: its text, its click handling and an optional countdown
     * that keeps it disabled. When buttonText is empty, the button's visibility is left as the
     * layout or onViewCreated set it, but the click listener is still installed.
     */
    private void bindButton(CountDownTextView btn, PopUpInfo.PopUpButton info) {
        if (!TextUtils.isEmpty(info.buttonText)) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(info.buttonText);
        }
        btn.setOnClickListener(item -> {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // The click event is tracked only when setExtraParams supplied entries, and it carries
            // the popup type as popup_type.
            if (NullSafeOps.safeMapSize(extraParams) != 0) {
                Map<String, String> extraMap = new HashMap<>();
                NullSafeOps.safeMapPut(extraMap, "popup_type", ""+notifyInfo.type);
                EventTracker.track("7789340", extraParams, extraMap, true);
            }

            // Action 1, and any action other than 2 or 3, does nothing beyond dismissing the
            // dialog below.
            if (info.action == 1) {
                // 暂不处理
            } else if (info.action == 2 || info.action == 3) {
                // For actions 2 and 3, an unticked agreement row shows a toast and returns early,
                // so the dialog stays open for the user to tick it.
                if (!isProtocolChecked()) {
                    ToastUtil.showToast(getContext(), "请阅读并勾选协议");
                    return;
                }

                // The API post and the link navigation are independent. A button with both does
                // both, and one with neither just dismisses.
                if (!TextUtils.isEmpty(info.buttonApi)) {
                    confirmProtocol(info.buttonApi);
                }
                if (!(TextUtils.isEmpty(info.buttonLink))) {
                    RouteNavigator.getInstance().navigateByUrl(getContext(), info.buttonLink);
                }
            }
            // Reached on every path except the failed agreement check.
            dismissAllowingStateLoss();
        });

        // The original text colour is captured before the countdown recolours the button, so
        // onReset can restore it.
        int color = btn.getCurrentTextColor();
        if (info.buttonCountdownTime > 0) {
            btn.setCountDownListener(new TimeRangeCallback() {
                @Override
                public void onReset() {
                    super.onReset();
                    btn.setEnabled(true);
                    btn.setTextColor(color);
                    btn.setText(info.buttonText);
                }

                @Override
                public void onRangeSelected(long start, long leftTime) {
                    super.onRangeSelected(start, leftTime);
                    // Shows the button text followed by the rounded seconds of start minus
                    // leftTime. For example, start 5000 and leftTime 2000 give round(3.0) = 3, so
                    // "Agree" becomes "Agree3s".
                    btn.setText(SafeCalls.format(info.buttonText + "%ds", Math.round((start - leftTime) / 1000f)));
                }
            });
            // While counting, the button is pink and disabled. The end time is the current local
            // time plus buttonCountdownTime seconds, so 5 gives now + 5000 ms, ticking every 1000
            // ms until onReset re-enables it.
            btn.setTextColor(ColorParser.parseColor("#F7C4C6"));
            btn.startWithInterval(TimeStamp.getRealLocalTimeV2() + info.buttonCountdownTime * 1000L, 1000L);
            btn.setEnabled(false);
        }
    }

    public void setExtraParams(Map<String, String> params) {
        // Clears before copying, so passing null empties the map, and later changes to the
        // caller's map do not reach the dialog.
        extraParams.clear();
        if (params == null) return;
        extraParams.putAll(params);
    }

    public boolean isProtocolChecked() {
        // Only holders currently attached to the list are inspected, so a type 7 row that is not
        // bound counts as accepted. contentAdapter is set only when contentList is non-null;
        // without it there is nothing to check.
        for (int i = 0; contentAdapter != null && i < contentAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = contentList.findViewHolderForAdapterPosition(i);
            if (holder instanceof NotifyHolder) {
                NotifyHolder itemHolder = (NotifyHolder) holder;
                if (itemHolder.getCheckType() == 7 && !itemHolder.checkBox.isChecked()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_send_notify, container, false);
        // initViews must run here so the widget fields exist before onViewCreated binds data to
        // them.
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.proxyInstanceWithTwoArgs(view, savedInstanceState, this, 2598).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        // Without data the dialog shows the bare layout: no title, buttons or rows, and no read
        // marking.
        if (this.notifyInfo == null) {
            return;
        }
        // Back presses are refused when the popup forbids returning; see canBackPressed.
        this.backBlocked = this.notifyInfo.forbidReturn;
        if (!TextUtils.isEmpty(notifyInfo.title)) {
            titleView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(titleView, notifyInfo.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        List<PopUpInfo.PopUpButton> buttonInfos = notifyInfo.buttonList;
        // With no buttons the method returns here, so the content rows are never bound and the
        // popup is not marked read.
        if (buttonInfos == null || NullSafeOps.safeListSize(buttonInfos) == 0)
            return;

        // A single button goes into the second slot with a 12dp left margin, and the first slot is
        // not bound. Two buttons fill the first and second slots in order. Three or more match
        // neither branch, so no button is bound, but the content rows still are.
        if (NullSafeOps.safeListSize(buttonInfos) == 1) {
            PopUpInfo.PopUpButton info = NullSafeOps.safeListGet(buttonInfos, 0);
            if (info != null) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) secondButton.getLayoutParams();
                layoutParams.leftMargin = ScreenUtil.dip2px(12f);
                secondButton.setLayoutParams(layoutParams);
                bindButton(secondButton, info);
            }
        } else if(NullSafeOps.safeListSize(buttonInfos) < 3) {
            PopUpInfo.PopUpButton info1 = NullSafeOps.safeListGet(buttonInfos, 0);
            if (info1 != null) {
                bindButton(firstButton, info1);
            }
            if (NullSafeOps.safeListSize(buttonInfos) > 1) {
                secondButton.setVisibility(View.VISIBLE);
                PopUpInfo.PopUpButton info2 = NullSafeOps.safeListGet(buttonInfos, 1);
                if (info2 != null) {
                    bindButton(secondButton, info2);
                }
            } else {
                secondButton.setVisibility(View.GONE);
            }
        }

        List<PopUpInfo.PopUpContent> contentInfos = notifyInfo.contentList;
        if (contentInfos != null) {
            // The adapter exists only when contentList is non-null; without it, isProtocolChecked
            // has no rows to inspect and returns true.
            this.contentAdapter = new NotifyAdapter();
            this.contentAdapter.setItems(contentInfos);
            contentList.setAdapter(contentAdapter);
            contentList.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));
        }
        // The type is copied to a final local for the callback. The callback receives whether
        // marking the popup read succeeded and reports it through reportShow.
        final int type = notifyInfo.type;
        SendRequestUtils.markAlertRead("" + type, isRead -> reportShow(type, isRead));
    }


    // List Adapter
    private class NotifyAdapter extends RecyclerView.Adapter {
        /**
         * Holds its own copy of the rows, so setItems never keeps the caller's list.
         */
        private List<PopUpInfo.PopUpContent> items = new ArrayList<>();

        @Override
        public int getItemViewType(int viewType) {
            // Every row uses the same view type, so any holder can be rebound to any row.
            return 1;
        }

        @Override
        public int getItemCount() {
            PatchResult patchResult = EfixPatchProxy.proxyInstance(this, 2574);
            if (patchResult.intercepted) {
                return (Integer) patchResult.result;
            }
            return NullSafeOps.safeListSize(items);
        }

        /**
         * Replaces the whole list and refreshes every row; the caller passes a non-null list, as
         * onViewCreated checks.
         */
        void setItems(List<PopUpInfo.PopUpContent> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public NotifyHolder createHolder(ViewGroup viewGroup, int viewType) {
            return new NotifyHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.dialog_content_holder, viewGroup, false));
        }

        public void bindHolder(NotifyHolder notifyHolder, int i) {
            // Positions past the end are ignored, leaving the holder as it was previously bound.
            if (NullSafeOps.safeListSize(items) > i) {
                notifyHolder.bindItem(NullSafeOps.safeListGet(items, i));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates NotifyHolder instances.
            bindHolder((NotifyHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }
    }

    // List Holder
    private class NotifyHolder extends RecyclerView.ViewHolder {
        private final TextView contentText;
        private CheckBox checkBox;
        /**
         * Set to 7 only while the holder shows an agreement row; isProtocolChecked reads it to
         * decide which checkboxes matter.
         */
        private int checkType = 0;

        public NotifyHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.tv_content);
            checkBox = itemView.findViewById(R.id.check_box);
        }

        public void bindItem(PopUpInfo.PopUpContent info) {
            // Recycled holders keep the previous row's visibility, colours, listener and check
            // state, so everything is reset before the type-specific branch.
            contentText.setVisibility(View.GONE);
            contentText.setOnClickListener(null);
            contentText.setTextColor(Color.BLACK);
            contentText.setBackgroundColor(Color.WHITE);

            checkBox.setVisibility(View.GONE);
            // A ticked agreement checkbox is cleared whenever its row is rebound, for example
            // after it scrolls out and back.
            checkBox.setChecked(false);
            checkType = 0;
            // Type 1 marks the first occurrence of highlight. It becomes a tappable link when the
            // AB switch is on and a link is given, and is shown in red otherwise. For text "请阅读协议"
            // and highlight "协议", start is 3 and end is 5.
            if (info.contentType == 1) {
                contentText.setVisibility(View.VISIBLE);
                SpannableString text = new SpannableString(info.text);
                try {
                    if (!TextUtils.isEmpty(info.text) && !TextUtils.isEmpty(info.highlight)) {
                        int start = info.text.indexOf(info.highlight);
                        int end = start + info.highlight.length();
                        if (start != -1) {
                            if (AbTest.isTrue("ab_use_link_type_one_50900", true)
                                    && !TextUtils.isEmpty(info.link)) {
                                text.setSpan(new TextSpanUtils.LinkSpan(getContext(), info.link),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                contentText.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                text.setSpan(new ForegroundColorSpan(Color.parseColor("#E53B43")),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while adding the span is logged, and the text is still set
                    // below without the span.
                    PLog.e("SendNotifyDialog", Log.getStackTraceString(e));
                }
                NullSafeOps.safeSetText(contentText, text);
            } else if (info.contentType == 2) {
                contentText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(contentText,info.text);

                // Type 2 navigates to its link when the row text is tapped.
                contentText.setOnClickListener(v -> RouteNavigator.getInstance().navigateByUrl(getContext(), info.link));
            } else if (info.contentType == 4) {
                contentText.setVisibility(View.VISIBLE);
                // Type 4 uses red text on the hint background, with the digit span enlarged below.
                contentText.setTextColor(0xFFE53B43);
                contentText.setBackgroundResource(R.drawable.hint_bg);
                SpannableString text = new SpannableString(info.text);
                // hNumber keeps only the digits of the text; the larger 30dp span starts at the
                // first digit and covers as many characters as there are digits, e.g. "取件码 12345"
                // gives a span from 4 to 9.
                String hNumber = NullSafeOps.safeTrim(Pattern.compile("[^0-9]").matcher(info.text).replaceAll(""));
                Matcher firstDigit = Pattern.compile("[0-9]").matcher(info.text);
                int numberStart = firstDigit.find() ? firstDigit.start() : -1;

                if (numberStart != -1) {
                    // hNumber counts all digits even when other characters separate them, so for
                    // "A1B2" the span runs from 1 to 3 and covers "1B".
                    text.setSpan(new AbsoluteSizeSpan(30, true), numberStart,
                            numberStart + NullSafeOps.safeStringLength(hNumber),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                NullSafeOps.safeSetText(contentText, text);

            } else if (info.contentType == 5) {
                // Types 5 and 6 use black at alpha 0x60 for muted text; type 6 also gets its own
                // background and a 16dp text size.
                contentText.setVisibility(View.VISIBLE);
                contentText.setTextColor(0x60000000);
                NullSafeOps.safeSetText(contentText, info.text);
            } else if (info.contentType == 6) {
                contentText.setVisibility(View.VISIBLE);
                contentText.setTextColor(0x60000000);
                NullSafeOps.safeSetText(contentText, info.text);
                contentText.setBackgroundResource(R.drawable.type_6_bg);
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else if (info.contentType == 7) {
                // Type 7 is an agreement row: the checkbox is shown, and the first occurrence of
                // highlight opens link when tapped. If highlight is absent from the text, the text
                // is shown plain.
                checkType = 7;
                String orderApp = info.text;
                String beforeStr = info.highlight;
                String linkUrl = info.link;

                int clickIndex = orderApp.indexOf(beforeStr);
                int endIndex = clickIndex + NullSafeOps.safeStringLength(beforeStr);

                checkBox.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.VISIBLE);

                if (clickIndex != -1) {
                    SpannableString clickButton = new SpannableString(orderApp);
                    clickButton.setSpan(new TextSpanUtils.LinkSpan(getContext(),linkUrl),
                                        clickIndex,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    NullSafeOps.safeSetText(contentText, clickButton);
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    NullSafeOps.safeSetText(contentText, orderApp);
                }

            } else if (AbTest.isTrue("ab_align_ios_send_dialog_show_50900", true)) {
                contentText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(contentText, info.text);
            }
        }

        public int getCheckType() {
            return checkType;
        }
    }
}
