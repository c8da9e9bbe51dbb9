/*
 * Adapter for the option list in PopDialogFragment. It keeps its own copy of the options and a
 * selected value, and each row shows an option's description, with the icon selected when the
 * option's value equals that value. Rows report taps to the listener given at construction, and
 * setSelectedValue moves the highlight by redrawing every row.
 */
package com.valdanor.station.pop_repo.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.pop_repo.entity.PopReasonOption;

import java.util.ArrayList;
import java.util.List;

public class PopReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A private list that setItems copies into, so later changes to the caller's list are not seen
     * here.
     */
    private final List<PopReasonOption> items = new ArrayList<>();
    private int selectedValue;
    private OnPopItemSelectListener listener;
    public int itemType;

    public PopReasonAdapter(int selectedValue, int type, OnPopItemSelectListener listener) {
        this.selectedValue = selectedValue;
        this.itemType = type;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    public void setItems(List<PopReasonOption> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReasonViewHolder reasonHolder = (ReasonViewHolder) holder;
        reasonHolder.bindWithListener((PopReasonOption) NullSafeOps.safeListGet(items, position), selectedValue, itemType, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pop_dialog, parent, false);
        ReasonViewHolder reasonViewHolder = new ReasonViewHolder(itemView);
        return reasonViewHolder;
    }

    private static class ReasonViewHolder extends com.valdanor.station.uikit.widgets.BaseViewHolder {
        private ImageView iconView;
        private TextView labelView;

        public ReasonViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_item_pop_dialog);
            labelView = itemView.findViewById(R.id.tv_item_pop_dialog);
        }

        /**
         * Binds with selected value 0 and no listener, so an option whose value is 0 shows as
         * selected and taps notify no one.
         */
        public void bindItem(PopReasonOption item) {
            super.bindData(item);
            bindWithListener(item, 0, 0, null);
        }

        /**
         * The icon is reset first because holders are recycled; without the reset, a reused row
         * could keep an old highlight.
         */
        public void bindWithListener(PopReasonOption item, int selectedValue, final int position, final OnPopItemSelectListener listener) {
            super.bindData(item);
            iconView.setSelected(false);
            if (selectedValue == item.getValue()) {
                iconView.setSelected(true);
            }
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped icon lights at once; other rows change only after
                    // setSelectedValue redraws the list.
                    iconView.setSelected(true);
                    if (listener != null) { //监听器用作通知
                        listener.onItemSelected(item, position);
                    }
                }
            });
            NullSafeOps.safeSetText(labelView, item.getDesc());
        }

        @Override
        public void bindData(Object extra) {
            bindItem((PopReasonOption) extra);
        }

    }
}
