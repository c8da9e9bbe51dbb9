/*
 * Shows package photos as RecyclerView rows that also carry the customer name, phone, address,
 * waybill code and a detail button. setItems copies a caller's list into the adapter's own list
 * and records an empty-state listener, and onBindViewHolder hands each item and its position to
 * the holder. bind loads the photo from savePath, fills or hides each text view from the item's
 * fields, and wires the image, delete and detail clicks. A delete updates this list, the
 * BatchSignStore sign list and the saved file, then redraws. A detail tap hands the item to
 * SendBatchSignUtils, and an image tap opens the "batch_sign_pic" route.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.makeramen.roundedimageview.RoundedImageView;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BatchImagesAdapter extends RecyclerView.Adapter {

    /**
     * Adapter-owned copy of the rows; deletes shrink it and getItemCount reads it.
     */
    private List<SendHomeData.PackageItem> items;
    /**
     * May be null, in which case a delete skips the empty-state callback.
     */
    private ImagesEmptyStateListener emptyListener;

    public BatchImagesAdapter() {
        // A hotfix patch may take over this method; stop when it did.
        if (EfixPatchProxy.dispatch(this, 2651).isPatched) {
            return;
        }
        items = new ArrayList<>();
    }

    /**
     * A null data changes nothing, and the RecyclerView is not notified here.
     */
    public void setItems(List<SendHomeData.PackageItem> data, ImagesEmptyStateListener emptyStateListener) {
        if (data == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(data);
        this.emptyListener = emptyStateListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // When the patch proxy reports a patch, its value is used as the holder and no layout is
        // inflated.
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(viewGroup, viewType, this, 2654);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.value;
        }
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.batch_images_view_holder, viewGroup, false);
        return new BatchImagesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (EfixPatchProxy.dispatchTwoArgs(holder, i, this, 2656).isPatched) {
            return;
        }
        BatchImagesViewHolder viewHolder = (BatchImagesViewHolder) holder;
        // bind returns early for a null item, so that row keeps whatever it last showed.
        viewHolder.bind(NullSafeOps.safeListGet(items, i), i);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2661);
        if (patchResult.isPatched) {
            return (Integer) patchResult.value;
        }
        return NullSafeOps.safeListSize(items);
    }


    public interface ImagesEmptyStateListener {
        void onImagesEmptyStateChanged(boolean empty);
    }

    public class BatchImagesViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView image;
        /**
         * deleteButton also supplies the Activity context for the toast and the route.
         */
        private TextView deleteButton,
                statusView,
                remarkView,
                addressView,
                waybillView,
                detailButton;


        public BatchImagesViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            deleteButton = itemView.findViewById(R.id.iv_delete);
            statusView = itemView.findViewById(R.id.tv_status);
            remarkView = itemView.findViewById(R.id.tv_remark);
            addressView = itemView.findViewById(R.id.tv_address);
            waybillView = itemView.findViewById(R.id.tv_waybill);
            detailButton = itemView.findViewById(R.id.tv_detail);

        }

        private void onDeleteClick(SendHomeData.PackageItem item, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }

            // Removed before the callback so it reports the new emptiness; removing the one
            // remaining item reports true.
            items.remove(item);
            if (emptyListener != null) {
                emptyListener.onImagesEmptyStateChanged(items.isEmpty());
            }
            // The store's list is edited separately and saved below, so a deleted photo does not
            // reappear from the store.
            BatchSignStore.getInstance().getSignList().remove(item);
            ImageUtils.deleteFileAsync(item.savePath);
            ToastUtil.showInActivity((Activity) deleteButton.getContext(), "删除成功");
            BatchSignStore.getInstance().saveCurrentInfo();
            // A full redraw is needed because rows after the removed one shift up and must rebind
            // with their new positions.
            notifyDataSetChanged();
        }

        private void onImageClick(int position, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_upload", false);
            bundle.putInt("index", position);
            // The whole list is sent as JSON with the tapped index, so the viewer can show this
            // photo within all of them.
            bundle.putString("info_list", JSONFormatUtils.toJson(items));
            Router.build("batch_sign_pic").with(bundle).go(deleteButton.getContext());
        }

        private void onDetailClick(SendHomeData.PackageItem item, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Only rows that are not offline show this button, so only those items reach this
            // call.
            SendBatchSignUtils.showPackageIdentity(itemView.getContext(), item);
        }


        public void bind(SendHomeData.PackageItem item, int position) {
            if (item == null || items == null) {
                return;
            }
            GlideUtils.with(itemView.getContext())
                    .load(item.savePath)
                    .into(image);

            // Because views are recycled, each branch below sets visibility explicitly; otherwise
            // a row would keep the text or state of its previous item.
            if (!TextUtils.isEmpty(item.customerName)) {
                NullSafeOps.safeSetText(statusView, item.customerName);
                statusView.setVisibility(View.VISIBLE);
            } else {
                // With no customer name, an offline item with env false shows "-", and an offline
                // item with env true or an item that is not offline hides the view. For example,
                // offline true and env false gives "-".
                if (item.offline && !item.env) {
                    NullSafeOps.safeSetText(statusView, "-");
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }

            // The phone number goes in the remark view and is hidden when empty.
            if (!TextUtils.isEmpty(item.mobile)) {
                NullSafeOps.safeSetText(remarkView, item.mobile);
                remarkView.setVisibility(View.VISIBLE);
            } else {
                remarkView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.address)) {
                NullSafeOps.safeSetText(addressView, item.address);
                addressView.setVisibility(View.VISIBLE);
            } else {
                addressView.setVisibility(View.GONE);
            }
            // The waybill line is always shown, with the label prefix joined to waybillCode even
            // when that is null.
            NullSafeOps.safeSetText(waybillView, "运单号：" + item.waybillCode);

            // Offline items hide the detail button; others show it and get a listener bound to
            // this item.
            if (item.offline) {
                detailButton.setVisibility(View.GONE);
            } else {
                detailButton.setVisibility(View.VISIBLE);
                detailButton.setOnClickListener(v -> onDetailClick(item, v));
            }
            // Both listeners are set anew on each bind so they act on this row's position and
            // item, not on an earlier occupant's.
            image.setOnClickListener(v -> onImageClick(position, v));
            deleteButton.setOnClickListener(v -> onDeleteClick(item, v));
        }
    }
}
