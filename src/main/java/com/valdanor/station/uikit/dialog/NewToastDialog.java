package com.valdanor.station.uikit.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCollectionUtils;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.basekit.util.ColorUtil;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.uikit.R;
import com.valdanor.station.uikit.util.ShapeBackgroundHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> Description:新版吐司窗口。 </p>
 *
 */
public class NewToastDialog extends StationBaseDialog {
    /**
     * 标题控件
     */
    protected TextView titleView;
    /**
     * 内容控件
     */
    protected TextView contentView;
    /**
     * 取消按钮
     */
    protected TextView cancelButton;
    /**
     * 确认按钮
     */
    protected TextView confirmButton;
    /**
     * button的list
     */
    private List<SuccessToast.Button> buttons = new ArrayList<>();
    /**
     * 数据
     */
    private SuccessToast toast;

    private View closeView;

    /**
     * 按钮rv
     */
    private RecyclerView buttonRecyclerView;

    /**
     * rv的adapter
     */
    private ButtonAdapter buttonAdapter;
    /**
     * 内容类型
     */
    private int contentType;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_toast_new, container, false);
        bindViews(contentView);
        return contentView;
    }

    /**
     * The toast must not be null. A null button list returns early and keeps any buttons from an
     * earlier call; otherwise the list is replaced.
     */
    public void setToastData(SuccessToast toast, int contentType) {
        this.toast = toast;
        this.contentType = contentType;
        List<SuccessToast.Button> btn_list = toast.btn_list;
        if (btn_list == null) {
            return;
        }
        buttons.clear();
        buttons.addAll(btn_list);
    }

    /**
     * 绑定控件
     *
     * @param view 控件布局父布局
     */
    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
        closeView = view.findViewById(R.id.close);
        buttonRecyclerView = view.findViewById(R.id.recycler_view);
    }

    @Override
    public void a(View view, Bundle savedInstanceSate) {
        super.a(view, savedInstanceSate);
        // Without toast data the view keeps its layout defaults and no listeners are attached.
        if (toast == null) {
            return;
        }
        if (toast.show_close_button) {
            SafeCollectionUtils.setVisibility(closeView, (View.VISIBLE));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d();
                }
            });
        } else {
            SafeCollectionUtils.setVisibility(closeView, (View.GONE));
        }
        // 有标题时显示标题, 否则隐藏
        if (!TextUtils.isEmpty(toast.title)) {
            SafeCollectionUtils.setText(titleView, toast.title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Content type 10 shows the message as plain text and 11 parses it as HTML; any other
        // value leaves the content untouched.
        if (contentType == 10) {
            SafeCollectionUtils.setText(contentView, toast.message);
        } else if (contentType == 11) {
            Spanned spanned = Html.fromHtml(toast.message);
            SafeCollectionUtils.setText(contentView, spanned);
        }
        // With no buttons, both buttons keep their layout state and the list stays as it is.
        if (buttons == null || SafeCollectionUtils.size(buttons) == 0) {
            return;
        }
        // One or two buttons use the fixed slots, the first in the cancel slot and the second in
        // the confirm slot; three or more go to a vertical list instead.
        if (SafeCollectionUtils.size(buttons) < 3) {
            buttonRecyclerView.setVisibility(View.GONE);
            SuccessToast.Button b = SafeCollectionUtils.get(buttons, 0);
            if (b != null) {
                bindButton(cancelButton, b);
            }
            if (SafeCollectionUtils.size(buttons) > 1) {
                confirmButton.setVisibility(View.VISIBLE);
                b = SafeCollectionUtils.get(buttons, 1);
                if (b != null) {
                    bindButton(confirmButton, b);
                }
            } else {
                confirmButton.setVisibility(View.GONE);
            }
        } else {
            buttonAdapter = new ButtonAdapter();
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            buttonRecyclerView.setVisibility(View.VISIBLE);
            buttonAdapter.setButtons(buttons);
            buttonRecyclerView.setAdapter(buttonAdapter);
            buttonRecyclerView.setLayoutManager(new LinearLayoutManager(n(), LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * Both background colours and both border colours come from one value each, with a corner
     * radius of 24 and a stroke width of 1.
     */
    private void bindButton(TextView textView, SuccessToast.Button b) {
        if (!TextUtils.isEmpty(b.title)) {
            SafeCollectionUtils.setText(textView, b.title);
        }
        if (!TextUtils.isEmpty(b.title_color)) {
            textView.setTextColor(ColorUtil.parseColor(b.title_color));
        }
        ShapeBackgroundHelper.setShapeBackground(textView, ColorUtil.parseColor(b.bg_color), ColorUtil.parseColor(b.bg_color),
                24.0F, 1, ColorUtil.parseColor(b.border_color), ColorUtil.parseColor(b.border_color));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told about the click even when a fast click skips dismissal.
                if (!FastClickChecker.isFastClick()) {
                    d();
                }
                if (buttonClickListener != null) {
                    buttonClickListener.onButtonClick(b);
                }
            }
        });
    }

    private ButtonClickListener buttonClickListener;
    private DismissListener dismissListener;

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs on every dismissal, including the close button and button
        // taps.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface ButtonClickListener {
        void onButtonClick(SuccessToast.Button button);
    }

    public interface DismissListener {
        void onDismissed();
    }

    private class ButtonAdapter extends RecyclerView.a<RecyclerView.u> {
        private List<SuccessToast.Button> buttons = new ArrayList<>();

        @Override
        public int a() {
            return SafeCollectionUtils.size(buttons);
        }

        @Override
        public RecyclerView.u b(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int b(int position) {
            // All rows share one view type, so every holder is a ButtonViewHolder.
            return 1;
        }

        @Override
        public void a(RecyclerView.u holder, int position) {
            bindHolder((ButtonViewHolder) holder, position);
        }

        /**
         * The adapter keeps its own copy of the list, so later changes to the dialog's list do not
         * reach it until this is called again.
         */
        void setButtons(List<SuccessToast.Button> buttons) {
            this.buttons.clear();
            this.buttons.addAll(buttons);
            g();
        }

        public ButtonViewHolder createHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_button,
                    parent, false);
            return new ButtonViewHolder(rootView);
        }

        public void bindHolder(ButtonViewHolder holder, int position) {
            // Positions past the end are skipped instead of failing.
            if (SafeCollectionUtils.size(buttons) > position) {
                holder.bind(SafeCollectionUtils.get(buttons, position));
            }
        }
    }


    private class ButtonViewHolder extends RecyclerView.u {

        private final TextView contentView;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content);
        }

        public void bind(SuccessToast.Button button) {
            bindButton(contentView, button);
        }
    }

}
