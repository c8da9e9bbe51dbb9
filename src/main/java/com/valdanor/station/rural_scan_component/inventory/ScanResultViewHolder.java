/*
 * Binds one ScanResultItemEntity to a RecyclerView row: the carrier icon, name and tracking
 * number, an optional pick code, description and labels, and optional delete and selection
 * controls. A delete first shows a confirmation dialog, and the entity is passed to
 * ScanItemCallback.onScanItem only after the user confirms. A tap on the selection box toggles the
 * entity's own select flag and then runs selectionChangedCallback, so the owner reads selection
 * state back from the entities. canDelete and the selectable flag are read during bind, so changes
 * show only on the next bind.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.label.LabelViewBuilder;
import com.valdanor.station.rural_scan_component.bottomsheet.BottomSheetAdapter;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.inventory.callback.ScanItemCallback;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;

public class ScanResultViewHolder extends RecyclerView.ViewHolder {
    private FragmentActivity activity;

    private ImageView shippingIconView;
    private TextView nameView;
    private TextView trackingNumberView;
    private TextView pickCodeView;
    private ViewGroup labelContainer;
    private TextView descView;
    private TextView deleteButton;
    /**
     * Defaults to true; a call to setCanDelete takes effect at the next bind.
     */
    private boolean canDelete = true;
    private ScanItemCallback callback;

    private View selectBox;
    private boolean selectable;
    private Runnable selectionChangedCallback;

    public ScanResultViewHolder(View itemView, BottomSheetAdapter adapter, FragmentActivity activity, ScanItemCallback callback, boolean selectable, Runnable selectionChangedCallback) {
        super(itemView);
        this.activity = activity;
        shippingIconView = (ImageView) itemView.findViewById(R.id.triple_image);
        nameView = (TextView) itemView.findViewById(R.id.tiantian_tv_name);
        trackingNumberView = (TextView) itemView.findViewById(R.id.tracking_number);
        pickCodeView = (TextView) itemView.findViewById(R.id.pick_code);
        descView = (TextView) itemView.findViewById(R.id.desc_tv);
        deleteButton = (TextView) itemView.findViewById(R.id.delete_btn);
        labelContainer = (ViewGroup) itemView.findViewById(R.id.label_container);
        this.callback = callback;

        this.selectBox = itemView.findViewById(R.id.select_icon);
        this.selectionChangedCallback = selectionChangedCallback;
        this.selectable = selectable;
    }

    private void showDeleteDialog(ScanResultItemEntity entity, View v) {
        StandardNormalDialog dialog = new StandardNormalDialog();
        // A missing carrier name becomes an empty string, so the message still shows the tracking
        // number after a space.
        dialog.setContent("确认删除吗？", (entity.shippingName == null ? "" : entity.shippingName)
                + " " + entity.trackingNumber, "确认", "取消");
        dialog.setListener(() -> onDeleteConfirmed(entity));
        // The dialog is hosted by the item view's context, which must be a FragmentActivity for
        // this cast to succeed.
        dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "InvBottomDeleteDialog");
    }

    /**
     * Only notifies the callback and returns true, so taking the item out of the list is left to
     * the callback's owner.
     */
    private boolean onDeleteConfirmed(ScanResultItemEntity entity) {
        if (callback != null) {
            callback.onScanItem(entity);
        }

        return true;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void bind(ScanResultItemEntity entity, int position) {
        // A null entity returns at once, leaving the row showing whatever the previous bind set.
        if (entity == null) {
            return;
        }

        Context context = shippingIconView.getContext();
        GlideUtils.with(context).load(entity.shippingIcon).into(shippingIconView);

        NullSafeOps.safeSetText(nameView, entity.shippingName);
        NullSafeOps.safeSetText(trackingNumberView, entity.trackingNumber);

        // A non-empty pick code is wrapped in brackets, e.g. 1234 shows as 取件码【1234】; a null or
        // empty one hides the view.
        if (!TextUtils.isEmpty(entity.pickCode)) {
            pickCodeView.setVisibility(View.VISIBLE);
            String pickCode = "取件码【" +
                    entity.pickCode + "】";

            NullSafeOps.safeSetText(pickCodeView, pickCode);
        } else {
            pickCodeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(entity.desc)) {
            descView.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(descView, entity.desc);
        } else {
            descView.setVisibility(View.GONE);
        }

        // The button shows only when deletion is allowed and an activity was supplied; its
        // listener is replaced on each bind, so it always targets the entity bound last.
        if (canDelete && activity != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(view -> {
                showDeleteDialog(entity, view);
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }


        // A null or empty label list hides the container; otherwise this entity's labels are added
        // to it.
        if (entity.labelList != null && NullSafeOps.safeListSize(entity.labelList) > 0) {
            labelContainer.setVisibility(View.VISIBLE);
            LabelViewBuilder.addLabels(labelContainer, entity.labelList);
        } else {
            labelContainer.setVisibility(View.GONE);
        }

        // The box shows entity.select as it is at bind time; a click flips the flag on the entity
        // and leaves redrawing to whoever handles selectionChangedCallback.
        if (selectable) {
            NullSafeOps.safeSetVisibility(selectBox, View.VISIBLE);
            selectBox.setSelected(entity.select);
            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entity.select = !entity.select;
                    if (selectionChangedCallback != null) {
                        selectionChangedCallback.run();
                    }
                }
            });
        } else {
            NullSafeOps.safeSetVisibility(selectBox, View.GONE);
        }
    }
}
