/*
 * Feeds a RecyclerView grid of selected photos followed by a camera entry. While fewer than six
 * photos are held, itemList mirrors imageList plus one trailing placeholder Object. At six or
 * more, isFull is set and the placeholder is dropped. getItemViewType returns 2 for photo cells
 * and 1 for the trailing entry, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder then loads the photo or shows the count, with delete and camera taps reported
 * through the two callbacks.
 */
package com.valdanor.station.send.a;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.biztools.image.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter {
    /**
     * True once six or more images are set. Then no camera entry exists and every position is a
     * photo.
     */
    private boolean isFull = false;
    List<ImageItem> imageList = new ArrayList<>();
    /**
     * Rows actually shown: photos first, then, when not full, one placeholder Object for the
     * camera entry.
     */
    List<Object> itemList = new ArrayList<>();
    private BooleanCallback<Integer> deleteCallback;
    private BooleanCallback<String> cameraCallback;

    public PhotoGridAdapter(BooleanCallback<String> cameraCallback, BooleanCallback<Integer> deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.cameraCallback = cameraCallback;
        // Starts with only the placeholder, so an empty adapter shows the camera entry alone.
        this.itemList.add(new Object());
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxyNoArgs(this, 2549);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(this.itemList);
    }

    // The last item is the camera entry unless six photos are already selected.
    @Override
    public int getItemViewType(int i) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(i, this, 2547);
        if (patchResult.intercepted) {
            return (Integer) patchResult.result;
        }
        if (this.isFull) {
            return 2;
        }
        // Example: with 3 photos, itemList holds 4 items; positions 0 to 2 give 2 and position 3
        // gives 1.
        return i < NullSafeOps.safeListSize(this.itemList) - 1 ? 2 : 1;
    }

    public void setImages(List<ImageItem> list) {
        // A null list is ignored and the current photos stay.
        if (list != null) {
            this.imageList.clear();
            this.imageList.addAll(list);
            this.itemList.clear();
            // Six or more photos mark the grid full; all of them are listed with no placeholder.
            if (NullSafeOps.safeListSize(this.imageList) < 6) {
                this.itemList.addAll(this.imageList);
                this.itemList.add(new Object());
                this.isFull = false;
            } else {
                this.itemList.addAll(this.imageList);
                this.isFull = true;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (EfixPatchProxy.proxyTwoArgs(holder, i, this, 2545).intercepted) {
            return;
        }
        if (holder instanceof PhotoViewHolder) {
            Object item = NullSafeOps.safeListGet(this.itemList, i);
            if (item instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) item;
                ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.iv_photo_item);
                if (imageView != null) {
                    // Loads the compressed file when its path is non-empty, otherwise the original
                    // path, with the disk cache strategy set to NONE.
                    GlideUtils.with(imageView.getContext()).load(!TextUtils.isEmpty(imageItem.getCompressPath()) ? imageItem.getCompressPath() : imageItem.getPath()).diskCacheStrategy(DiskCacheStrategy.NONE).memoryCache(false).into(imageView);
                }
                holder.itemView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position at click time rather than the bound index, so it
                        // stays correct after earlier items move. It equals the photo's index in
                        // imageList because photos come before the placeholder.
                        ConsumerUtil.acceptIfNonNull(PhotoGridAdapter.this.deleteCallback, callback -> callback.onCallback(holder.getAdapterPosition()));
                    }
                });
            }
        } else if (holder instanceof FooterViewHolder) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_number);
            if (textView != null) {
                // Shows the photo count against the limit, for example (3/6).
                NullSafeOps.safeSetText(textView, "(" + NullSafeOps.safeListSize(this.imageList) + "/6)");
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(viewGroup, i, this, 2543);
        if (patchResult.intercepted) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Type 2 gets a photo cell; any other type gets the camera layout.
        if (i == 2) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_send_photo_item, viewGroup, false);
            return new PhotoViewHolder(inflate);
        }
        View inflate2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.station_send_camera_item, viewGroup, false);
        View findViewById = inflate2.findViewById(R.id.rl_camera);
        // The click handler is set once at creation because the camera entry does not depend on
        // its position. It calls back with an empty string.
        if (this.cameraCallback != null && findViewById != null) {
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoGridAdapter.this.cameraCallback.onCallback("");
                }
            });
        }
        return new FooterViewHolder(inflate2);
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoViewHolder(View view) {
            super(view);
        }
    }
}
