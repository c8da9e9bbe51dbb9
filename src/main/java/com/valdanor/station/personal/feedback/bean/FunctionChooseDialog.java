/*
 * Shows a titled dialog listing options, each row with a label and a check mark that is on when
 * the option's code equals the selected key. Callers set options, selected key, title and listener
 * before the view exists; onViewCreated then finds the views and gives the dialog's own options
 * list to the adapter. A tap on a row, when a listener is set, reports the option and closes the
 * dialog. The dialog and its adapter share the one options list by reference.
 */
package com.valdanor.station.personal.feedback.bean;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.personal.entity.OptionsResponse;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能入口选择弹窗
 */
public class FunctionChooseDialog extends StationBaseDialog {
    private String title;
    private View closeButton;
    private RecyclerView optionList;
    private TextView titleView;

    private ChooseAdapter optionAdapter;
    /**
     * Read each time a row is bound, so it must be set before rows bind for them to become
     * clickable.
     */
    private ItemSelectListener listener;
    private List<OptionsResponse.Option> options;
    /**
     * Compared with each option's code by TextUtils.equals, so a null key checks only options
     * whose code is also null.
     */
    private String selectedKey;

    /**
     * When the interceptor reports interception the constructor returns early and the options list
     * is not created.
     */
    public FunctionChooseDialog() {
        if (EfixPatchProxy.interceptNoArgs(this, 940).intercepted) {
            return;
        }
        options = new ArrayList<>();
    }

    /**
     * 点击关闭按钮
     */
    private void onCloseClicked(View view) {
        dismiss();
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 设置需要显示的列表
     * 只有通过 setListener 设置了监听器后，选项才可点击
     * @param optionList 显示的列表
     * @param selectValue 标记哪个选项当前被选中，如果code相等则选中
     */
    public void setOptions(List<OptionsResponse.Option> optionList, String selectValue) {
        // A null list is ignored, keeping the earlier options and the earlier selected key.
        if (optionList == null) {
            return;
        }
        // Entries are copied into the dialog's own list, so later changes to the caller's list do
        // not show; the adapter is not notified here, so a call after the view exists shows only
        // on rows that bind again.
        options.clear();
        options.addAll(optionList);
        this.selectedKey = selectValue;
    }

    public void setDialogTitle(String title) {
        this.title = title;
        // Before the view is created only the field is stored; onViewCreated applies it to the
        // title view.
        if (titleView != null) {
            NullSafeOps.safeSetText(titleView, title);
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.function_choose_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.interceptTwoArgs(view, savedInstanceState, this, 945).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(R.id.btn_close);
        optionList = view.findViewById(R.id.rv_options);

        // The title row is made visible in every case, even when the title is null or empty.
        NullSafeOps.safeSetVisibility(view.findViewById(R.id.ll_title), View.VISIBLE);
        titleView = view.findViewById(R.id.tv_bottom_title);
        NullSafeOps.safeSetText(titleView, title);

        // Views are looked up here, so setDialogTitle and the adapter only reach them after this
        // method has run.
        closeButton.setOnClickListener(this::onCloseClicked);
        optionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        optionAdapter = new ChooseAdapter();
        optionList.setAdapter(optionAdapter);
        // Passes the dialog's own list, not a copy, so setOptions and the adapter work on the same
        // list.
        optionAdapter.setItems(options);
    }

    public interface ItemSelectListener {
        void onItemSelected(OptionsResponse.Option item);
    }

    class ChooseAdapter extends RecyclerView.Adapter<ChooseViewHolder> {
        private List<OptionsResponse.Option> items = new ArrayList<>();

        void setItems(List<OptionsResponse.Option> items) {
            // The list is kept by reference and the whole view is refreshed.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses one view type, so holders are shared across all positions.
            return 1;
        }

        @Override
        public ChooseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChooseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.function_reply_in_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(ChooseViewHolder holder, int position) {
            holder.bind(NullSafeOps.safeListGet(items, position));
        }

        @Override
        public int getItemCount() {
            // An intercepted call returns the interceptor's result in place of the list size.
            PatchResult patchResult = EfixPatchProxy.interceptNoArgs(this, 936);
            if (patchResult.intercepted) {
                return (Integer) patchResult.result;
            }
            // safeListSize is used for the count, so the row count comes from the list the adapter
            // holds.
            return NullSafeOps.safeListSize(items);
        }
    }

    class ChooseViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private ImageView checkView;

        private ChooseViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_reply_label);
            checkView = itemView.findViewById(R.id.iv_check);
        }

        void bind(OptionsResponse.Option item) {
            NullSafeOps.safeSetText(labelView, item.desc);
            // Example: with selectedKey "b" and options coded "a" and "b", only the second row's
            // check view is selected.
            if (TextUtils.equals(selectedKey, item.code)) {
                checkView.setSelected(true);
            } else {
                checkView.setSelected(false);
            }
            // Without a listener rows get no click handler, so they cannot be chosen.
            if (listener != null) {
                this.itemView.setOnClickListener(v -> {
                    // Throttled taps are dropped; an accepted tap first reports the item and then
                    // dismisses the dialog.
                    if (!ClickThrottle.isThrottled()) {
                        listener.onItemSelected(item);
                        dismiss();
                    }
                });
            }
        }
    }
}
