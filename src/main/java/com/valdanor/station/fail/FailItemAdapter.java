/*
 * Binds FailItem rows for a MultiType list and lets the user toggle each row's selection. The
 * binder inflates R.layout.view_item into a FailItemHolder that keeps its TextViews and selection
 * box. bindItem fills the waybill code, wpName, receiver line, fail type and reason, and hides the
 * optional lines when they are empty. A row click flips the item's own selected flag, mirrors it
 * on the box and hands the item to the listener, so selection lives in the data objects, not the
 * holders.
 */
package com.valdanor.station.fail;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.BaseViewHolder;

import me.drakeet.multitype.ItemViewBinder;

public class FailItemAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {
    private SendOrReplenishFail.ItemSelectListener listener;

    public FailItemAdapter(SendOrReplenishFail.ItemSelectListener listener) {
        this.listener = listener;
    }

    protected FailItemHolder createHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        // The passed inflater is not used; one is taken from the parent's context. attachToRoot is
        // false so RecyclerView can add the view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_item, viewGroup, false);
        return new FailItemHolder(itemView, listener);
    }

    protected void bindHolder(FailItemHolder holder, FailItem data) {
        holder.bindItem(data);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // Both casts assume this binder is registered only for FailItem data and holders it
        // created; any other type throws ClassCastException.
        bindHolder((FailItemHolder) holder, (FailItem) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return createHolder(inflater, viewGroup);
    }

    public static class FailItemHolder extends BaseViewHolder {
        private final TextView primaryText;
        private final TextView secondaryText;
        private final TextView countText;
        private final TextView failTypeText;
        private final TextView failReasonText;
        private final View selectBox;
        SendOrReplenishFail.ItemSelectListener listener;

        public FailItemHolder(View itemView, SendOrReplenishFail.ItemSelectListener listener) {
            super(itemView);
            this.listener = listener;
            primaryText = (TextView) itemView.findViewById(R.id.obd_phone_number);
            secondaryText = (TextView) itemView.findViewById(R.id.tv_info);
            countText = (TextView) itemView.findViewById(R.id.tv_item_count);
            failTypeText = (TextView) itemView.findViewById(R.id.fail_type);
            failReasonText = (TextView) itemView.findViewById(R.id.fail_reason);
            selectBox = itemView.findViewById(R.id.idv_icon);
        }

        private void toggleSelection(FailItem item, View view) {
            // Without a listener a click does nothing, not even a visual toggle.
            if (listener != null) {
                boolean isSelected = !item.isSelected();
                selectBox.setSelected(isSelected);
                item.setSelected(isSelected);
                listener.onItemSelected(item);
            }
        }

        public void bindItem(FailItem item) {
            // The lambda captures this item, so each rebind replaces the handler and a recycled
            // holder never toggles an earlier item.
            itemView.setOnClickListener(view -> toggleSelection(item, view));
            // Selection is read back from the model because the box may still show the state of
            // the last item bound to this holder.
            selectBox.setSelected(item.isSelected());
            NullSafeOps.safeSetText(primaryText, item.waybillCode);
            NullSafeOps.safeSetText(secondaryText, item.wpName);

            // 收件人信息
            if (TextUtils.isEmpty(item.receiverName) && TextUtils.isEmpty(item.receiverMobile)) {
                countText.setVisibility(View.GONE);
            } else {
                countText.setVisibility(View.VISIBLE);
                // Shows whichever of name and mobile is present, or both joined by a space. For
                // example, name "N" with mobile "M" shows "N M", and an empty name with mobile "M"
                // shows "M".
                NullSafeOps.safeSetText(countText, TextUtils.isEmpty(item.receiverName) ? item.receiverMobile
                        : TextUtils.isEmpty(item.receiverMobile) ? item.receiverName
                        : item.receiverName + " " + item.receiverMobile);
            }

            // 失败类型
            if (!TextUtils.isEmpty(item.failTypeDesc)) {
                failTypeText.setVisibility(View.VISIBLE);
                // The type and reason lines get a fixed prefix and are hidden when empty, so the
                // row collapses.
                NullSafeOps.safeSetText(failTypeText, "失败类型: " + item.failTypeDesc);
            } else {
                failTypeText.setVisibility(View.GONE);
            }

            // 失败原因
            if (!TextUtils.isEmpty(item.failReason)) {
                failReasonText.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(failReasonText, "失败原因: " + item.failReason);
            } else {
                failReasonText.setVisibility(View.GONE);
            }
        }

        @Override
        public void bindData(Object data) {
            // Same cast rule as onBindViewHolder: data must be a FailItem.
            bindItem((FailItem) data);
        }
    }
}
