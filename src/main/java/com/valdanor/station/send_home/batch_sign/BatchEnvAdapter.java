/*
 * Shows a list of package photos as image tiles in a RecyclerView, each tile with a delete button.
 * setItems copies a caller's list into the adapter's own list and records an empty-state listener,
 * and onBindViewHolder passes each item and its position to the holder, which loads the photo from
 * the item's savePath and wires both clicks. A delete removes the item here and from the
 * BatchSignStore sign list, deletes the file in the background, saves the store and redraws.
 * Tapping a photo opens the "batch_sign_pic" route with the whole list and the tapped index. Each
 * adapter entry point first asks the patch proxy whether a patch handled the call.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public class BatchEnvAdapter extends RecyclerView.Adapter {

    /**
     * Adapter-owned list: setItems copies into it, so later changes to the caller's list do not
     * show here, and deletes edit only this copy and the store's list.
     */
    private List<SendHomeData.PackageItem> items;
    /**
     * Told after each delete whether the list is now empty; while null, deletes skip the callback.
     */
    private EmptyStateListener emptyListener;

    public BatchEnvAdapter() {
        // A hotfix patch may take over this method; stop when it did.
        if (EfixPatchProxy.dispatch(this, 2645).isPatched) {
            return;
        }
        items = new ArrayList<>();
    }

    /**
     * A null data leaves both the items and the listener as they were. This method does not notify
     * the RecyclerView itself.
     */
    public void setItems(List<SendHomeData.PackageItem> data, EmptyStateListener emptyStateListener) {
        if (data == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(data);

        this.emptyListener = emptyStateListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // When a patch handled creation, its value is returned as the holder.
        PatchResult patchResult = EfixPatchProxy.dispatchTwoArgs(viewGroup, viewType, this, 2646);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.value;
        }
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.batch_env_view_holder, viewGroup, false);
        return new BatchEnvViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (EfixPatchProxy.dispatchTwoArgs(holder, i, this, 2648).isPatched) {
            return;
        }
        BatchEnvViewHolder viewHolder = (BatchEnvViewHolder) holder;
        // bind returns early when it gets a null item.
        viewHolder.bind(NullSafeOps.safeListGet(items, i), i);
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.dispatch(this, 2652);
        if (patchResult.isPatched) {
            return (Integer) patchResult.value;
        }
        // The row count comes from the adapter's own list, which deletes shrink.
        return NullSafeOps.safeListSize(items);
    }

    public interface EmptyStateListener {
        void onEmptyStateChanged(boolean empty);
    }

    public class BatchEnvViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView image;
        private ImageView deleteButton;

        public BatchEnvViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }

        private void onDeleteClick(SendHomeData.PackageItem item, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Removed by equality before the listener runs, so it sees the new size; deleting the
            // only item reports true.
            items.remove(item);
            if (emptyListener != null) {
                emptyListener.onEmptyStateChanged(items.isEmpty());
            }
            // The store keeps its own list, so the item is removed there too, and saveCurrentInfo
            // below persists that change.
            BatchSignStore.getInstance().getSignList().remove(item);
            ImageUtils.deleteFileAsync(item.savePath);
            ToastUtil.showInActivity((Activity) deleteButton.getContext(), "删除成功");
            BatchSignStore.getInstance().saveCurrentInfo();
            // A full redraw rebinds every row, so the positions captured in bind match the shifted
            // list.
            notifyDataSetChanged();
        }

        private void onImageClick(int position, View v) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_upload", false);
            bundle.putInt("index", position);
            // The viewer gets every current item as JSON plus the tapped index, with is_upload set
            // to false.
            bundle.putString("info_list", JSONFormatUtils.toJson(items));
            Router.build("batch_sign_pic").with(bundle).go(deleteButton.getContext());
        }

        public void bind(SendHomeData.PackageItem item, int position) {
            if (item == null || items == null) {
                return;
            }
            GlideUtils.with(itemView.getContext())
                    .load(item.savePath)
                    .into(image);
            // Listeners are set on every bind because holders are recycled and must capture this
            // row's position and item.
            image.setOnClickListener(v -> onImageClick(position, v));

            deleteButton.setOnClickListener(v -> onDeleteClick(item, v));
        }

    }
}
