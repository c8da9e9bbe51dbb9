/*
 * Shows one group's package photos as tiles, each labelled environment or waybill, with an
 * optional sign-channel tag. Binding a tile whose upload is missing or failed starts an upload
 * through SignImageUploader. Tapping a tile opens the picture page through the router, passing the
 * adapter's whole list as JSON and the tile's index. The delete button asks for confirmation in a
 * dialog and refuses to remove the only environment photo. A deletion changes only the adapter's
 * own copy of the list and reports the removed image path through BatchSignCallback.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.graphics.Outline;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchSignSingleAdapter extends RecyclerView.Adapter {

    /**
     * A private list filled by setData, so removing an item here does not change the list the
     * caller passed in.
     */
    private List<SendHomeData.PackageItem> items;

    private BatchSignCallback listener;

    public void setData(List<SendHomeData.PackageItem> itemList, BatchSignCallback listener) {
        // A null list leaves both the items and the previous listener in place.
        if (itemList == null) {
            return;
        }
        this.listener = listener;
        this.items.clear();
        this.items.addAll(itemList);
        notifyDataSetChanged();
    }

    public BatchSignSingleAdapter() {
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.batch_sign_single_view_holder, viewGroup, false);
        return new SingleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (i < 0 || i >= NullSafeOps.safeListSize(items)) {
            return;
        }
        SendHomeData.PackageItem item = NullSafeOps.safeListGet(items, i);
        if (holder instanceof SingleViewHolder) {
            ((SingleViewHolder) holder).bindData(item, listener, i);
        }
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    public class SingleViewHolder extends RecyclerView.ViewHolder {
        public SingleViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Counts environment items across the whole list, not just this tile, and is true only
         * when there is exactly one, so the delete dialog blocks removing the last environment
         * photo.
         */
        private boolean isOnlyEnvItem() {
            int envItemCnt = 0;
            if (items != null) {
                Iterator iterator = NullSafeOps.safeListIterator(items);
                while (iterator.hasNext()) {
                    SendHomeData.PackageItem pItem = (SendHomeData.PackageItem) iterator.next();
                    if (pItem !=null && pItem.env) {
                        envItemCnt++;
                    }
                }
            }
            return envItemCnt == 1;
        }

        public void bindData(SendHomeData.PackageItem item, BatchSignCallback listener, int index) {
            if (item == null) {
                return;
            }
            // The container is clipped to a 4dp rounded rectangle, sized from the view when the
            // outline is taken.
            ViewGroup viewGroup = (ViewGroup) itemView.findViewById(R.id.image_container);
            viewGroup.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ScreenUtil.dip2px(4F));
                }
            });
            viewGroup.setClipToOutline(true);
            ImageView imageView = itemView.findViewById(R.id.iv_item_image);
            TextView typeTextView = itemView.findViewById(R.id.tv_item_image_type);
            View deleteView = itemView.findViewById(R.id.iv_delete);
            TextView detailTagView = itemView.findViewById(R.id.tv_detail_tag);
            // Both branches set visibility because a holder is reused for other items.
            if (TextUtils.isEmpty(item.signChannel)) {
                detailTagView.setVisibility(View.GONE);
            } else {
                detailTagView.setVisibility(View.VISIBLE);
                NullSafeOps.setText(detailTagView, item.signChannel);
            }
            NullSafeOps.setText(typeTextView, item.env ? "环境": "面单");
            GlideUtils.with(imageView.getContext()).load(item.savePath).into(imageView);
            deleteView.setOnClickListener((view -> {
                showDeleteDialog(item, deleteView,view);
            }));
            // index is the position at bind time; a deletion calls notifyDataSetChanged, which
            // rebinds the tiles and refreshes it.
            itemView.setOnClickListener((view -> {
                openPicPage(index, view);
            }));
            // Runs on every bind of an item that has no uploaded copy, so a failed item is retried
            // each time its tile is bound again.
            boolean needReupload = TextUtils.isEmpty(item.uploadUrl) || TextUtils.equals(item.uploadUrl, "fail");
            if (needReupload) {
                SignImageUploader signImageUploader = new SignImageUploader();
                signImageUploader.uploadImage(item, null, true, "bindViewHolder");
            }
        }

        private void openPicPage(int index, View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_upload", true);
            bundle.putInt("index", index);
            // The picture page gets every item of this group, so index points into that same list.
            bundle.putString("info_list", JSONFormatUtils.toJson(items));
            Router.build("batch_sign_pic")
                    .with(bundle)
                    .go(itemView.getContext());
        }

        private void showDeleteDialog(SendHomeData.PackageItem item, View deleteView, final View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            StandardNormalDialog dialog = new StandardNormalDialog();
            // When the item is the only environment photo, the dialog only informs the user, and
            // its confirm does nothing but return true.
            if (item.env && isOnlyEnvItem()) {
                dialog.setContent("环境照至少保留1张，不支持全部删除", (String) null, "我知道了", (String) null, true);
                dialog.setOnConfirmListener(() -> true);
            } else {
                dialog.setContent(SafeCalls.formatSafely("确认删除该%s照片吗？", item.env ? "环境": "面单"), (String) null, "确认", "取消", true);
                dialog.setOnConfirmListener((() -> {
                    return deleteItem(item);
                }));
            }
            // The button's context is cast to FragmentActivity for its fragment manager, and
            // deleteItem casts the item view's context to Activity for its toast.
            dialog.show(((FragmentActivity) deleteView.getContext()).getSupportFragmentManager(), "BatchSignDeleteDialog");
        }

        private boolean deleteItem(SendHomeData.PackageItem item) {
            // remove matches by equals, so the first equal entry is dropped. The owner learns of
            // the deletion only through onImageRemoved with the savePath; onDataChanged is not
            // called here.
            items.remove(item);
            if (listener != null) {
                listener.onImageRemoved(item.savePath);
            }
            notifyDataSetChanged();
            ToastUtil.showInActivity((Activity) itemView.getContext(), "删除成功");
            return true;
        }

    }

    /**
     * Callback from the photo lists to their owner: onDataChanged follows a select-all toggle in
     * BatchSignHomeAdapter, onImageRemoved follows a deletion here, and the same instance is also
     * passed to ModifyWaybillDialog.
     */
    public interface BatchSignCallback {
        void onItemRemoved(SendHomeData.PackageItem item);
        void onDataChanged();
        void onImageRemoved(String savePath);
    }
}
