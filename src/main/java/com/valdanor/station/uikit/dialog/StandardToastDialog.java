/*
 * Builds a toast-style dialog from a SuccessToast. Callers pass the toast and a message type
 * through setToast or setToastWithLayout, and may call setAlignLeft, before the view exists.
 * initView picks one of three layouts from layoutStyle and displayType and calls bindViews.
 * onViewCreated then fills in the title, message and tags and lays out the buttons: a RecyclerView
 * holds three or more buttons, and the two fixed TextViews hold one or two. Each button is styled
 * and wired by bindButton, whose click dismisses the dialog and reports to the
 * ToastDialogListener. The top margin of the buttons depends on how many lines the text takes and
 * on whether tags are shown.
 */
package com.valdanor.station.uikit.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.uikit.util.TagViewUtils;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.widgets.TagContainer;

import java.util.ArrayList;
import java.util.List;

public class StandardToastDialog extends StationBaseDialog {

    protected TagContainer tagContainer;
    protected TextView titleView;
    protected TextView messageView;
    protected TextView secondaryButton;
    protected TextView primaryButton;
    private View closeView;
    private RecyclerView buttonList;
    private ToastButtonAdapter buttonAdapter;
    private SuccessToast toast;
    /**
     * A value of 10 shows the message as plain text and 11 parses it as HTML; any other value
     * leaves the message text unset.
     */
    private int messageType;
    protected View buttonDivider;
    protected ConstraintLayout buttonLayout;
    private ToastDialogListener listener;
    /**
     * The dialog's own copy of toast.btn_list, cleared and refilled by each setToast call that has
     * a non-null list.
     */
    private List<SuccessToast.Button> buttons = new ArrayList<>();
    /**
     * Copied from toast.display_type. A value of 1 selects the alert layout and its button_layout
     * container, and skips the rebuilt button backgrounds.
     */
    private int displayType = 0;
    /**
     * A value of 1 selects the vertical layout and puts the first button in primaryButton instead
     * of secondaryButton.
     */
    private int layoutStyle = 0;
    private boolean alignLeft = false;

    public StandardToastDialog() {
    }

    /**
     * Must run before the view is created, since initView and bindViews read displayType. With a
     * null btn_list only the toast is stored; the earlier buttons, messageType and displayType are
     * kept.
     */
    public void setToast(SuccessToast toast, int messageType) {
        this.toast = toast;
        List<SuccessToast.Button> buttonList = toast.btn_list;
        if (buttonList == null) {
            return;
        }
        buttons.clear();
        buttons.addAll(buttonList);
        this.messageType = messageType;
        this.displayType = toast.display_type;
    }

    /**
     * layoutStyle is set after setToast, so it is applied even when setToast returns early on a
     * null button list.
     */
    public void setToastWithLayout(SuccessToast toast, int messageType, int layoutStyle) {
        setToast(toast, messageType);
        this.layoutStyle = layoutStyle;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view;
        // layoutStyle 1 takes precedence over displayType: a vertical toast uses the vertical
        // layout even when displayType is 1.
        if (layoutStyle == 1) {
            view = inflater.inflate(R.layout.dialog_toast_new_vertical, container, false);
        } else if (displayType == 1) {
            view = inflater.inflate(R.layout.dialog_toast_alert_new, container, false);
        } else {
            view = inflater.inflate(R.layout.dialog_toast_new, container, false);
        }
        bindViews(view);
        return view;
    }

    /**
     * Only takes effect if called before the view is bound, because bindViews reads it once.
     */
    public void setAlignLeft(boolean alignLeft) {
        this.alignLeft = alignLeft;
    }

    public void bindViews(View view) {
        titleView = view.findViewById(R.id.tvTitle);
        messageView = view.findViewById(R.id.tvMsg);
        secondaryButton = view.findViewById(R.id.tvSecondary);
        primaryButton = view.findViewById(R.id.tvPrimary);
        closeView = view.findViewById(R.id.close);
        buttonList = view.findViewById(R.id.btn_rv);
        tagContainer = view.findViewById(R.id.tag_container);
        // The container and divider are looked up only in the alert layout. Otherwise both stay
        // null, and later code checks for null before using them.
        if (displayType == 1) {
            buttonLayout = view.findViewById(R.id.button_layout);
            buttonDivider = view.findViewById(R.id.divider);
        } else {
            buttonLayout = null;
            buttonDivider = null;
        }
        if (alignLeft) {
            messageView.setGravity(Gravity.LEFT);
        }
    }

    public void setListener(ToastDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a toast the view stays as inflated, with no text, tags or button handlers.
        if (this.toast == null) {
            return;
        }
        // The close button is shown only when the AB flag is on and DialogUtils does not report
        // dialogs as blocked. Its click handler is set in both cases.
        if (AbTest.isTrue("ab_station_dialog_close_2250", true)&& !DialogUtils.isDialogBlocked()) {
            NullSafeOps.safeSetVisibility(closeView, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(closeView, View.GONE);
        }
            // Dismisses first, then reports onCloseClicked. onDismissed is reported separately
            // through onDismiss for the same close.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.onCloseClicked();
                    }
                }
            });
        // These flags choose the button top margin further down. Single-line content means the
        // text went into titleView alone, multi-line content means the message wraps, and a
        // multi-line title is only checked in the title-only case.
        boolean hasSingleLineContent = false;
        boolean hasMultiLineContent = false;
        boolean hasMultiLineTitle = false;
        titleView.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        // With both title and message, the title is bold with a 24dp top margin. The message sits
        // under it, with a top margin of 0 when the title wraps and 4dp otherwise.
        if (!TextUtils.isEmpty(toast.title) && !TextUtils.isEmpty(toast.message)) {
            NullSafeOps.safeSetText(titleView, toast.title);
            if (messageType == 10) {
                NullSafeOps.safeSetText(messageView, toast.message);
            } else if (messageType == 11) {
                Spanned spanned = Html.fromHtml(toast.message);
                NullSafeOps.safeSetText(messageView, spanned);
            }
            messageView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams messageLineParams = (ConstraintLayout.LayoutParams) messageView.getLayoutParams();
            int titleLineCount = DialogUtils.getTextLineCount(toast.title, false);
            if (titleLineCount > 1) {
                messageLineParams.topMargin = 0;
            } else {
                messageLineParams.topMargin = ScreenUtil.dip2px(4);
            }
            int messageLinesCount = DialogUtils.getTextLineCount(toast.message, true);
            if (messageLinesCount > 1) {
                hasMultiLineContent = true;
            }
            messageView.setLayoutParams(messageLineParams);
            titleParams.topMargin = ScreenUtil.dip2px(24);
            titleView.getPaint().setFakeBoldText(true);
        } else {
            // At most one of title and message is non-empty here, and whichever it is goes into
            // titleView. A message still follows messageType 10 or 11.
            if (!TextUtils.isEmpty(toast.title)) {
                NullSafeOps.safeSetText(titleView, toast.title);
            }
            if (!TextUtils.isEmpty(toast.message)) {
                if (messageType == 10) {
                    NullSafeOps.safeSetText(titleView, toast.message);
                } else if (messageType == 11) {
                    Spanned spanned = Html.fromHtml(toast.message);
                    NullSafeOps.safeSetText(titleView, spanned);
                }
            }
            titleView.getPaint().setFakeBoldText(false);
            messageView.setVisibility(View.GONE);
            // The line count is taken from what titleView now shows, so HTML message text is
            // measured after parsing.
            if (DialogUtils.getTextLineCount(titleView.getText() != null ? titleView.getText().toString() : null, false) > 1) {
                hasMultiLineTitle = true;
            }
            titleParams.topMargin = ScreenUtil.dip2px(28);
            hasSingleLineContent = true;
        }
        titleView.setLayoutParams(titleParams);
        boolean hasTag = false;
        // Old tag views are removed before new ones are added, so binding again does not stack
        // tags.
        if (toast != null && toast.tag_list != null && NullSafeOps.safeListSize(toast.tag_list) > 0) {
            tagContainer.setVisibility(View.VISIBLE);
            tagContainer.removeAllViews();
            TagViewUtils.addTagViews(tagContainer, toast.tag_list);
            hasTag = true;
        } else {
            tagContainer.setVisibility(View.GONE);
        }
        // Tags push the buttons down a further 16dp, added to each button margin chosen below.
        int topMargin = 0;
        if (hasTag) {
            topMargin = ScreenUtil.dip2px(16);
        }
        // With no buttons, the fixed buttons and the list keep the defaults from the layout.
        if (buttons == null || NullSafeOps.safeListSize(buttons) == 0) {
            return;
        }
        // Three or more buttons go into a vertical list, and the fixed button views and container
        // are hidden.
        if (NullSafeOps.safeListSize(buttons) >= 3) {
            buttonAdapter = new ToastButtonAdapter();
            secondaryButton.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            if (buttonLayout != null) {
                buttonLayout.setVisibility(View.GONE);
            }
            buttonList.setVisibility(View.VISIBLE);
            buttonAdapter.setButtons(this.buttons);
            buttonList.setAdapter(buttonAdapter);
            buttonList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonList.getLayoutParams();
            // Example: a title-only toast whose title wraps, with tags, gets dip2px(22) +
            // dip2px(16). A toast with a title and a one-line message and no tags gets dip2px(20).
            if (hasSingleLineContent) {
                if (hasMultiLineTitle) {
                    params.topMargin = ScreenUtil.dip2px(22) + topMargin;
                } else {
                    params.topMargin = ScreenUtil.dip2px(28) + topMargin;
                }
            } else if (hasMultiLineContent) {
                params.topMargin = ScreenUtil.dip2px(16) + topMargin;
            } else {
                params.topMargin = ScreenUtil.dip2px(20) + topMargin;
            }
            buttonList.setLayoutParams(params);
        } else {
            buttonList.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            if (buttonLayout != null) {
                buttonLayout.setVisibility(View.VISIBLE);
            }
            if (buttonDivider != null) {
                NullSafeOps.safeSetVisibility(buttonDivider, View.VISIBLE);
            }
            ConstraintLayout.LayoutParams primaryParams = null;
            ConstraintLayout.LayoutParams secondaryParams = null;
            ConstraintLayout.LayoutParams buttonLayodutParams = null;
            // The alert layout moves its buttons as one container, so only that container's params
            // are taken. The other layouts position the two TextViews separately.
            if (displayType != 1) {
                primaryParams = (ConstraintLayout.LayoutParams) primaryButton.getLayoutParams();
                secondaryParams = (ConstraintLayout.LayoutParams) secondaryButton.getLayoutParams();
            } else if (buttonLayout != null) {
                buttonLayodutParams = (ConstraintLayout.LayoutParams) buttonLayout.getLayoutParams();
            }
            // Exactly two buttons here, since three or more took the list branch. Normally the
            // first goes to secondaryButton and the second to primaryButton, which gets an 8dp
            // left margin. In the vertical style the first goes to primaryButton.
            if (NullSafeOps.safeListSize(buttons) > 1) {
                SuccessToast.Button button1 = NullSafeOps.safeListGet(buttons, 0);
                SuccessToast.Button button2 = NullSafeOps.safeListGet(buttons, 1);
                if (button1 != null) {
                    if (layoutStyle == 1) {
                        bindButton(primaryButton, button1);
                    } else {
                        bindButton(secondaryButton, button1);
                    }
                }
                if (button2 != null) {
                    if (layoutStyle == 1) {
                        bindButton(secondaryButton, button2);
                    } else {
                        bindButton(primaryButton, button2);
                    }
                }
                if (layoutStyle != 1 && primaryParams != null) {
                    primaryParams.leftMargin = ScreenUtil.dip2px(8);
                }
            } else {
                // A single button goes into primaryButton with a 20dp left margin, and the
                // secondary button and divider are hidden.
                secondaryButton.setVisibility(View.GONE);
                View divider = buttonDivider;
                if (divider != null) {
                    NullSafeOps.safeSetVisibility(divider, View.GONE);
                }
                SuccessToast.Button button1 = NullSafeOps.safeListGet(buttons, 0);
                if (button1 != null) {
                    bindButton(primaryButton, button1);
                }
                if (primaryParams != null) {
                    primaryParams.leftMargin = ScreenUtil.dip2px(20);
                }
            }
            // Uses the same margin table as the list branch, applied to whichever params were
            // taken above.
            if (hasSingleLineContent) {
                if (hasMultiLineTitle) {
                    applyTopMargins(primaryParams, secondaryParams, buttonLayodutParams, 22, topMargin);
                } else {
                    applyTopMargins(primaryParams, secondaryParams, buttonLayodutParams, 28, topMargin);
                }
            } else if (hasMultiLineContent) {
                applyTopMargins(primaryParams, secondaryParams, buttonLayodutParams, 16, topMargin);
            } else {
                applyTopMargins(primaryParams, secondaryParams, buttonLayodutParams, 20, topMargin);
            }
            // Setting the edited params back makes the views lay out again with the new margins.
            if (buttonLayodutParams != null && buttonLayout != null && displayType == 1) {
                buttonLayout.setLayoutParams(buttonLayodutParams);
            } else {
                if (primaryParams != null) {
                    primaryButton.setLayoutParams(primaryParams);
                }
                if (secondaryParams != null) {
                    secondaryButton.setLayoutParams(secondaryParams);
                }
            }
        }
    }

    /**
     * Null params are skipped, so callers can pass only those that exist for the current layout.
     * Each one gets dip2px(margin) plus the tag offset, which is already in pixels.
     */
    private void applyTopMargins(ConstraintLayout.LayoutParams primaryParams,
                                 ConstraintLayout.LayoutParams secondaryParams,
                                 ConstraintLayout.LayoutParams buttonLayoutParams,
                                 int margin,
                                 int topMargin) {
        if (primaryParams != null) {
            primaryParams.topMargin = ScreenUtil.dip2px(margin) + topMargin;
        }
        if (secondaryParams != null) {
            secondaryParams.topMargin = ScreenUtil.dip2px(margin) + topMargin;
        }
        if (buttonLayoutParams != null) {
            buttonLayoutParams.topMargin = ScreenUtil.dip2px(margin) + topMargin;
        }
    }

    /**
     * An empty title or title_color leaves the layout's text or color in place. Outside the alert
     * layout, the background is rebuilt through ViewBgUtil from bg_color and border_color.
     */
    private void bindButton(TextView btnView, SuccessToast.Button btn) {
        if (btn == null) {
            return;
        }
        if (!TextUtils.isEmpty(btn.title)) {
            NullSafeOps.safeSetText(btnView, btn.title);
        }
        if (!TextUtils.isEmpty(btn.title_color)) {
            btnView.setTextColor(ColorParser.parseColor(btn.title_color));
        }
        if (displayType != 1) {
            ViewBgUtil.setRoundedBackgroundWithStroke(btnView, ColorParser.parseColor(btn.bg_color),
                    ColorParser.parseColor(btn.bg_color), 8, 1, ColorParser.parseColor(btn.border_color),
                    ColorParser.parseColor(btn.border_color));
        }
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickThrottle only guards the dismiss; the listener hears every click, throttled
                // or not.
                if (!ClickThrottle.isThrottled()) {
                    dismissAllowingStateLoss();
                }
                if (listener != null) {
                    listener.onButtonClick(btn);
                }
            }
        });
    }

    /**
     * Only onButtonClick must be implemented; the dismiss and close callbacks do nothing by
     * default.
     */
    public interface ToastDialogListener {

        /**
         * 按钮点击
         */
        void onButtonClick(SuccessToast.Button button);

        /**
         * Dialog被隐藏
         */
        default void onDismissed() {
        }

        default void onCloseClicked() {

        }
    }

    /**
     * Used only when there are three or more buttons, and every row has the same view type.
     */
    private class ToastButtonAdapter extends RecyclerView.Adapter {

        private List<SuccessToast.Button> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Copies the list, so later changes to the dialog's buttons reach the adapter only when
         * setButtons runs again.
         */
        void setButtons(List<SuccessToast.Button> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Rows use the alert button layout when displayType is 1, matching the fixed-button case.
         */
        public ToastButtonHolder createHolder(ViewGroup parent, int viewType) {
            return new ToastButtonHolder(LayoutInflater.from(parent.getContext()).inflate(
                    displayType == 1 ? R.layout.dialog_button_alert : R.layout.dialog_button, parent, false));
        }

        public void bindHolder(ToastButtonHolder holder, int position) {
            // Out-of-range positions leave the holder as it was last bound.
            if (position >= 0 && NullSafeOps.safeListSize(items) > position) {
                SuccessToast.Button button = NullSafeOps.safeListGet(items, position);
                holder.bind(button);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ToastButtonHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Each row is bound through the dialog's bindButton, so list buttons get the same styling and
     * click handling as the fixed ones.
     */
    private class ToastButtonHolder extends RecyclerView.ViewHolder {
        private final TextView buttonView;

        public ToastButtonHolder(View itemView) {
            super(itemView);
            buttonView = itemView.findViewById(R.id.tvBtn);
        }

        public void bind(SuccessToast.Button button) {
            bindButton(buttonView, button);
        }
    }
}
