/*
 * RecyclerView adapter for the photo picker grid. It keeps its own copy of PhotoItem rows,
 * inflates grid_item cells, and binds each one to a square thumbnail loaded from the file path
 * plus a selection checkbox. A tap on either view toggles the item and defers to the
 * OnItemSelectListener, whose answer decides the final state. updateItems only replaces the data,
 * so the caller must notify the adapter afterwards, as PhotoChooseActivity does.
 */
package com.valdanor.station.web;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.BaseViewHolder;
import com.valdanor.station.web.PhotoChooseActivity.OnItemSelectListener;
import com.valdanor.station.web.PhotoChooseActivity.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {

    /**
     * Owned by the adapter; updateItems copies into it, so later changes to the caller's list
     * don't show here.
     */
    private List<PhotoItem> items = new ArrayList<>();
    OnItemSelectListener listener;

    public PhotoAdapter(OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // When EfixPatchProxy reports the call intercepted, its result is used as the count
        // instead of the list size.
        PatchResult patchResult = EfixPatchProxy.proxyInstanceNoArgs(this, 3008);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    /**
     * viewType is ignored and every cell uses the same layout; attachToRoot is false because the
     * RecyclerView attaches the view itself.
     */
    public PhotoViewHolder createHolder(final ViewGroup parent, int viewType) {
        View photoItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new PhotoViewHolder(photoItem, listener);
    }

    public void bindItem(PhotoViewHolder holder, final int position) {
        PhotoItem item = (PhotoItem) NullSafeOps.safeListGet(items, position);
        holder.bindPhoto(item);
    }

    /**
     * A null list is ignored and the current rows stay, which is what happens when the image query
     * finds nothing.
     */
    public void updateItems(List<PhotoItem> newItems) {
        if (newItems != null) {
            items.clear();
            items.addAll(newItems);
        }
    }

    public class PhotoViewHolder extends BaseViewHolder {
        public ImageView thumbnail;
        private ImageView checkBox;
        private final OnItemSelectListener listener;

        public PhotoViewHolder(View itemView, OnItemSelectListener listener) {
            super(itemView);
            thumbnail = itemView.findViewById(2131362429);
            checkBox = itemView.findViewById(2131362445);
            this.listener = listener;
        }

        @Override
        public void bindData(Object obj) {
            bindPhoto((PhotoItem) obj);
        }

        public void setSquareHeight(View view) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            int size = getItemHeight();
            layoutParams.height = size;
            view.setLayoutParams(layoutParams);
        }

        public void setSquareWidth(View view) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            int size = getItemWidth();
            layoutParams.width = size;
            view.setLayoutParams(layoutParams);
        }

        /**
         * Three columns share the display width minus 8 px, using integer division, e.g. 1080 px
         * gives (1080 - 8) / 3 = 357 px.
         */
        public int getItemHeight() {
            return (ScreenUtil.getDisplayWidth() - 8) / 3;
        }

        public int getItemWidth() {
            return (ScreenUtil.getDisplayWidth() - 8) / 3;
        }

        /**
         * Each bind installs a fresh click listener that captures this item, so a recycled holder
         * never toggles the item it showed before.
         */
        public void bindPhoto(PhotoItem item) {
            File file = new File(item.path);
            GlideUtils.with(itemView.getContext())
                    .load(file)
                    .centerCrop()
                    .into(thumbnail);
            checkBox.setSelected(item.selected);
            // Height and width use the same formula, which keeps the thumbnail square.
            setSquareHeight(thumbnail);
            setSquareWidth(thumbnail);

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no listener a tap changes nothing.
                    if (listener != null) {
                        // Toggles first, then lets the listener veto; the item flag and the
                        // checkbox both follow the listener's result.
                        item.selected = !item.selected;
                        boolean selected = listener.onSelect(item);
                        item.selected = selected;
                        checkBox.setSelected(selected);
                    }
                }
            };

            thumbnail.setOnClickListener(clickListener);
            checkBox.setOnClickListener(clickListener);
        }
    }

    /**
     * The cast to PhotoViewHolder relies on every holder coming from createHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
