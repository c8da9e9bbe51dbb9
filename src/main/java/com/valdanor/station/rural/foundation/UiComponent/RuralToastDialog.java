/*
 * Shows a toast dialog described by a server SuccessToast, with a title, a message and any number
 * of styled buttons. It chooses between two fixed buttons and a scrolling list depending on how
 * many buttons the toast carries. Callers set the toast, an optional gravity and a click listener
 * before showing. createContentView binds the views and applies the gravity, then onViewCreated
 * fills them from the toast. Every button, fixed or in the list, is styled by bindButton and sends
 * its clicks to onButtonClick, which dismisses the dialog and passes the button to the listener.
 */
package com.valdanor.station.rural.foundation.UiComponent;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.basekit.util.ColorUtil;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.rural.foundation.R;
import com.valdanor.station.uikit.util.ViewBgUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义Toast弹窗
 */
public class RuralToastDialog extends StationBaseDialog {

    protected TextView titleView;
    protected TextView contentView;
    protected TextView cancelButton;
    protected TextView confirmButton;
    private SuccessToast toast;
    private RecyclerView buttonList;
    private ButtonAdapter buttonAdapter;
    private ButtonClickListener buttonClickListener;
    /**
     * A value of -1 keeps the content view's gravity from the layout. Any other value is applied
     * in bindViews, so it must be set before createContentView runs.
     */
    private int gravity = -1;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.rural_confirm_dialog, container, false);
        bindViews(view);
        return view;
    }

    public void setToast(SuccessToast toast) {
        this.toast = toast;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        if (contentView != null && gravity != -1) {
            contentView.setGravity(gravity);
        }
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
        // The list id comes from the uikit module's R rather than this module's R.
        buttonList = view.findViewById(com.valdanor.station.uikit.R.id.recycler_view);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no toast, the views keep whatever the layout defines.
        if (toast == null) {
            return;
        }

        if (!TextUtils.isEmpty(toast.title)) {
            SafeCalls.setText(titleView, toast.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.getPaint().setFakeBoldText(true);
        } else {
            titleView.setVisibility(View.GONE);
        }

        SafeCalls.setText(contentView, toast.message);

        // With an empty or missing list, the fixed buttons keep their layout text and get no click
        // handler from this method.
        if (toast.btn_list == null || SafeCalls.size(toast.btn_list) == 0) {
            return;
        }

        List<SuccessToast.Button> buttons = toast.btn_list;

        //少于3个按钮时显示成常规的，否则显示成RecyclerView
        if (SafeCalls.size(buttons) < 3) {
            buttonList.setVisibility(View.GONE);

            // With one button, only cancelButton is used and confirmButton is hidden. With two,
            // the first goes to cancelButton and the second to confirmButton, whatever their
            // titles say.
            SuccessToast.Button cancelButtonTEXT = SafeCalls.get(buttons, 0);
            bindButton(cancelButton, cancelButtonTEXT);

            if (SafeCalls.size(buttons) > 1) {
                SuccessToast.Button confirmButtonTEXT = SafeCalls.get(buttons, 1);
                bindButton(confirmButton, confirmButtonTEXT);
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                confirmButton.setVisibility(View.GONE);
            }

        } else {
            // Three or more buttons, say four, hide both fixed slots and appear as four rows in a
            // vertical list.
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            buttonList.setVisibility(View.VISIBLE);
            buttonAdapter = new ButtonAdapter();
            buttonAdapter.setButtons(buttons);
            buttonList.setAdapter(buttonAdapter);
            buttonList.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * A non-static inner class, so that each row can call the dialog's bindButton and share its
     * click handling.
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

    /**
     * 按钮列表的Adapter
     */
    private class ButtonAdapter extends RecyclerView.Adapter {

        /**
         * Owned by the adapter: setButtons copies the caller's entries into it, so later changes
         * to the caller's list do not show until setButtons is called again.
         */
        private List<SuccessToast.Button> buttons = new ArrayList<>();


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder is the only way this adapter makes holders.
            bindHolder((ButtonViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return SafeCalls.size(buttons);
        }

        void setButtons(List<SuccessToast.Button> buttons) {
            this.buttons.clear();
            this.buttons.addAll(buttons);
            notifyDataSetChanged();
        }

        public ButtonViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ButtonViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rural_dialog_button, parent, false));
        }

        public void bindHolder(ButtonViewHolder holder, int position) {
            // Guards the index so that a position outside the copied list binds nothing.
            if (position >= 0 && SafeCalls.size(buttons) > position) {
                SuccessToast.Button button = SafeCalls.get(buttons, position);
                holder.bind(button);
            }
        }
    }

    /**
     * 按钮绑定操作
     */
    private void bindButton(TextView textView, SuccessToast.Button button) {
        // A null button leaves the view unchanged and gives it no click listener.
        if (button == null) {
            return;
        }

        // An empty title or title colour keeps the layout's value instead of overwriting it.
        if (!TextUtils.isEmpty(button.title)) {
            SafeCalls.setText(textView, button.title);
        }

        if (!TextUtils.isEmpty(button.title_color)) {
            textView.setTextColor(ColorUtil.parseColor(button.title_color));
        }

        // The background is always replaced, even when the colour strings are empty. It gets
        // rounded corners of 12 and a stroke width of 1, with bg_color passed twice and
        // border_color passed twice.
        ViewBgUtil.setRoundedBackgroundWithStroke(
                textView, ColorUtil.parseColor(button.bg_color),
                ColorUtil.parseColor(button.bg_color), 12.0F, 1,
                ColorUtil.parseColor(button.border_color),
                ColorUtil.parseColor(button.border_color)
        );

        textView.setOnClickListener(view -> onButtonClick(button, view));
    }

    /**
     * 按钮点击事件
     */
    private void onButtonClick(SuccessToast.Button button, View view) {
        // A fast click skips the dismissal, but the listener below is still called with the
        // button.
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }

        if (buttonClickListener != null) {
            buttonClickListener.onClick(button);
        }

    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    public interface ButtonClickListener {
        /**
         * 点击按钮处理事件
         */
        void onClick(SuccessToast.Button button);
    }

    /**
     * 创建默认按钮
     */
    public static SuccessToast.Button createDefaultButton(String title) {
        SuccessToast.Button button = new SuccessToast.Button();
        button.title = title;
        button.title_color = "";
        button.bg_color = "";
        button.border_color = "";
        // event_type 0 marks plain buttons, while createEventButton sets 1001. This dialog never
        // reads the value itself.
        button.event_type = 0;
        return button;
    }

    /**
     * 创建有事件的按钮
     */
    public static SuccessToast.Button createEventButton(String title) {
        SuccessToast.Button button = new SuccessToast.Button();
        button.title = title;
        button.title_color = "";
        button.bg_color = "";
        button.event_type = 1001;
        return button;
    }
}
