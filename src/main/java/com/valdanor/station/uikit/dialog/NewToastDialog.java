/*
 * Shows a toast-style dialog described by a SuccessToast: an optional close button, an optional
 * title, a message as plain text or HTML, and a list of configurable buttons. setToastData must be
 * called before the view is created; it stores the toast and content type and copies the button
 * list. onViewCreated picks a layout from the button count. One or two buttons go into the fixed
 * cancel and confirm views; three or more go into a vertical RecyclerView whose holders reuse
 * bindButton. Button taps and dismissals are reported through the optional ButtonClickListener and
 * DismissListener.
 */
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

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.basekit.util.ColorUtil;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.uikit.R;
import com.valdanor.station.uikit.util.ViewBgUtil;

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

    /**
     * Shown and wired only when the toast asks for a close button.
     */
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

    /**
     * Binding happens during inflation, so the view fields are set before onViewCreated uses them.
     */
    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_toast_new, container, false);
        bindViews(contentView);
        return contentView;
    }

    /**
     * toast must not be null, because its btn_list is read directly. A null btn_list returns early
     * and leaves the buttons list as it was, which is empty on the first call.
     */
    public void setToastData(SuccessToast toast, int contentType) {
        this.toast = toast;
        this.contentType = contentType;
        List<SuccessToast.Button> btn_list = toast.btn_list;
        if (btn_list == null) {
            return;
        }
        // Clearing first makes repeated calls replace the buttons instead of appending to them.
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
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        // With no toast set, the view keeps the layout defaults and gets no listeners.
        if (toast == null) {
            return;
        }
        if (toast.show_close_button) {
            SafeCalls.setVisibility(closeView, (View.VISIBLE));
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            SafeCalls.setVisibility(closeView, (View.GONE));
        }
        // 有标题时显示标题, 否则隐藏
        if (!TextUtils.isEmpty(toast.title)) {
            SafeCalls.setText(titleView, toast.title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Content type 10 sets the message as plain text and 11 parses it as HTML. Any other value
        // leaves the content text from the layout.
        if (contentType == 10) {
            SafeCalls.setText(contentView, toast.message);
        } else if (contentType == 11) {
            Spanned spanned = Html.fromHtml(toast.message);
            SafeCalls.setText(contentView, spanned);
        }
        // With no buttons, the fixed buttons stay as the layout shows them and the RecyclerView is
        // never set up.
        if (buttons == null || SafeCalls.size(buttons) == 0) {
            return;
        }
        // One button fills the cancel view and hides confirm. Two buttons fill cancel then
        // confirm, in list order. Three or more hide both fixed views and list every button in the
        // RecyclerView.
        if (SafeCalls.size(buttons) < 3) {
            buttonRecyclerView.setVisibility(View.GONE);
            // A null entry is skipped, so that view keeps its layout text and gets no click
            // handler.
            SuccessToast.Button b = SafeCalls.get(buttons, 0);
            if (b != null) {
                bindButton(cancelButton, b);
            }
            if (SafeCalls.size(buttons) > 1) {
                confirmButton.setVisibility(View.VISIBLE);
                b = SafeCalls.get(buttons, 1);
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
            buttonRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * The title and title color are applied only when they are non-empty. The background fill and
     * stroke are always set from bg_color and border_color through ColorUtil.parseColor, with a
     * radius of 24.0 and a stroke width of 1 passed to ViewBgUtil.
     */
    private void bindButton(TextView textView, SuccessToast.Button b) {
        if (!TextUtils.isEmpty(b.title)) {
            SafeCalls.setText(textView, b.title);
        }
        if (!TextUtils.isEmpty(b.title_color)) {
            textView.setTextColor(ColorUtil.parseColor(b.title_color));
        }
        ViewBgUtil.setRoundedBackgroundWithStroke(textView, ColorUtil.parseColor(b.bg_color), ColorUtil.parseColor(b.bg_color),
                24.0F, 1, ColorUtil.parseColor(b.border_color), ColorUtil.parseColor(b.border_color));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FastClickChecker.isFastClick()) {
                    dismiss();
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

    /**
     * The dismiss listener runs on every dismissal that reaches onDismiss, whether from a button,
     * the close view or any other path.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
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

    /**
     * Keeps its own copy of the buttons, filled through setButtons.
     */
    private class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<SuccessToast.Button> buttons = new ArrayList<>();

        @Override
        public int getItemCount() {
            return SafeCalls.size(buttons);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type makes every holder interchangeable for any position.
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns a ButtonViewHolder.
            bindHolder((ButtonViewHolder) holder, position);
        }

        void setButtons(List<SuccessToast.Button> buttons) {
            this.buttons.clear();
            this.buttons.addAll(buttons);
            notifyDataSetChanged();
        }

        public ButtonViewHolder createHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_button,
                    parent, false);
            return new ButtonViewHolder(rootView);
        }

        public void bindHolder(ButtonViewHolder holder, int position) {
            // A position past the end of the list leaves the holder unchanged.
            if (SafeCalls.size(buttons) > position) {
                holder.bind(SafeCalls.get(buttons, position));
            }
        }
    }


    /**
     * Declared as an inner class so bind can call the dialog's bindButton. That gives list buttons
     * the same styling, dismiss and listener behavior as the fixed ones.
     */
    private class ButtonViewHolder extends RecyclerView.ViewHolder {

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
