/*
 * Lists the batch's package items in a RecyclerView, one row per item showing a 1-based waybill
 * label, its sign fail reason and an edit icon. Tapping the icon opens WaybillCodeInputDialog
 * prefilled with the current code. A confirmed code is written into the item, the row text is
 * refreshed and the item is passed to BatchSignCallback.onItemRemoved. All rows use one view type.
 */
package com.valdanor.station.send_home.batch_sign.modify_waybill;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.send_home.SendHomeData.PackageItem;
import com.valdanor.station.send_home.batch_sign.BatchSignSingleAdapter.BatchSignCallback;

import java.util.ArrayList;
import java.util.List;

public class ModifyWaybillAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, not a copy, so edits made in bind change the caller's
     * PackageItem objects.
     */
    private List<PackageItem> items = new ArrayList<>();

    private Context context;

    private BatchSignCallback listener;

    public ModifyWaybillAdapter(Context context, BatchSignCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    /**
     * A null list is ignored and the previous data kept; this does not notify the RecyclerView, so
     * the caller must call notifyDataSetChanged.
     */
    public void setData(List<PackageItem> packageItems) {
        if (packageItems != null) {
            this.items = packageItems;
        }
    }

    /**
     * The second argument receives viewType from onCreateViewHolder, not a position; it is unused
     * because there is a single row layout.
     */
    public ModifyWaybillAdapter.EditViewHolder createEditViewHolder(ViewGroup parent, int position) {
        return new ModifyWaybillAdapter.EditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_waybill_edit, parent, false));
    }

    public void bindEditViewHolder(final ModifyWaybillAdapter.EditViewHolder viewHolder, int position) {
        // A position beyond the list leaves the holder's old content in place.
        if (position < NullSafeOps.safeListSize(items)) {
            viewHolder.bind(NullSafeOps.safeListGet(items, position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEditViewHolder((EditViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEditViewHolder(parent, viewType);
    }

    public class EditViewHolder extends RecyclerView.ViewHolder {

        private TextView waybillCodeView;
        private TextView remarkView;
        private ImageView editButton;

        public EditViewHolder(View itemView) {
            super(itemView);

            waybillCodeView = itemView.findViewById(R.id.waybill_code);
            remarkView = itemView.findViewById(R.id.sign_reason);
            editButton = itemView.findViewById(R.id.iv_edit);
        }

        public void bind(PackageItem item, int index) {
            if (item == null) {
                return;
            }
            // Labels are 1-based: index 0 shows "运单号1：" followed by the code.
            int displayIndex = index + 1;
            NullSafeOps.safeSetText(waybillCodeView, "运单号" + displayIndex + "：" + item.waybillCode);
            NullSafeOps.safeSetText(remarkView, item.signFailReason);
            // The listener is replaced on every bind because holders are recycled; the inner
            // classes capture this bind's item and displayIndex.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog needs a FragmentActivity's support FragmentManager; any other
                    // context only logs and opens nothing.
                    if (context instanceof FragmentActivity) {
                        WaybillCodeInputDialog dialog = new WaybillCodeInputDialog();
                        dialog.setCallback(new WaybillCodeInputDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm(String code) {
                                // The item is changed in place, so the caller's list sees the new
                                // code; the row text is refreshed directly rather than through
                                // notifyItemChanged.
                                item.waybillCode = code;
                                NullSafeOps.safeSetText(waybillCodeView, "运单号" + displayIndex + "：" + item.waybillCode);
                                if (listener != null) {
                                    listener.onItemRemoved(item);
                                }
                            }
                        });
                        dialog.setWaybillCode(item.waybillCode);
                        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "WaybillCodeInputDialog");
                    } else {
                        PLog.i("ModifyWaybillAdapter", "mIvEdit click context invalid");
                    }
                }
            });
        }
    }
}
