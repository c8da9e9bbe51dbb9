/*
 * Feeds a RecyclerView grid of chosen photos followed by one trailing add tile. items holds the
 * photos plus a placeholder Object at the end, so the last position is the add tile and every
 * earlier one is a photo. setPhotos replaces both lists, hides or shows the add tile at the limit,
 * refreshes the count label and rebinds. Taps on the add tile go to addCallback and taps on a
 * photo's delete icon go to itemCallback. cameraView and hintText are captured when the add tile's
 * holder is created and are reused by setPhotos.
 */
package com.valdanor.station.biztools.image;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.util.ViewBgUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoViewHolder(View view) {
            super(view);
        }
    }

    static class CameraViewHolder extends RecyclerView.ViewHolder {
        public CameraViewHolder(View view) {
            super(view);
        }
    }

    private static final int VIEW_TYPE_CAMERA = 1;
    private static final int VIEW_TYPE_PHOTO = 2;
    /**
     * Side of each square tile in pixels, computed once in the constructor.
     */
    private int itemSize;
    private List<ImageItem> photos; //list that save the image data
    /**
     * Adapter data: the photos followed by one placeholder for the add tile, so it is never empty
     * after construction.
     */
    private List<Object> items;
    private Callback<String> addCallback;
    private Callback<ImageItem> itemCallback;
    /**
     * Most recently inflated add tile; stays null until its holder is created, and setPhotos skips
     * it until then.
     */
    private View cameraView;
    private boolean compactGrid;
    private int screenWidth;
    /**
     * Photo limit; only an exact match with the photo count hides the add tile.
     */
    private int maxCount;
    private TextView hintText;
    private boolean countEnabled;
    private String addText;

    public PhotoAdapter(Callback<String> addCallback, Callback<ImageItem> cb) {
        screenWidth = ScreenUtil.getDisplayWidth();
        // Three tiles share the width left after 60dp of spacing; for example, if dip2px(60) is
        // 180 on a 1080px screen, the tile side is (1080-180)/3 = 300px.
        itemSize = (screenWidth - ScreenUtil.dip2px(60)) / 3;
        photos = new ArrayList<>(8);
        items = new ArrayList<>(9);
        maxCount = 3;
        countEnabled = false;
        addText = "点击上传";
        this.addCallback = addCallback;
        itemCallback = cb;
        // The placeholder means an empty adapter still shows the add tile.
        items.add(new Object());
    }

    /**
     * Does nothing until the add tile exists, since hintText is set there; with counting on it
     * shows, for example, 2/3.
     */
    private void updateCount(int count) {
        if (hintText == null) {
            return;
        }
        if (countEnabled) {
            hintText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(hintText, count + "/" + maxCount);
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    private void onPhotoClick(ImageItem imageItem, View v) {
        // itemCallback may be null, and the tap is then ignored.
        ConsumerUtil.acceptIfNonNull(itemCallback, callback -> callback.onCallback(imageItem));
    }

    /**
     * Wired only when addCallback is non-null, so the call needs no check; the empty string
     * carries no data.
     */
    private void onAddClick(View v) {
        addCallback.onCallback("");
    }

    /**
     * Must be called before the add tile is created, because it only skips the rounded white
     * background there.
     */
    public void setCompact() {
        compactGrid = true;
    }

    /**
     * Takes effect at the next updateCount, which runs from setPhotos or when the add tile is
     * created.
     */
    public void showCountLabel() {
        countEnabled = true;
    }

    /**
     * Hiding also sets the size to 0, so the view takes no space. Showing restores WRAP_CONTENT on
     * the outer view, and the inner tile keeps its itemSize.
     */
    public void setViewVisible(boolean visible, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (visible) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            NullSafeOps.safeSetViewVisibility(view, View.VISIBLE);
        } else {
            params.height = 0;
            params.width = 0;
            NullSafeOps.safeSetViewVisibility(view, View.GONE);
        }
        view.setLayoutParams(params);
    }

    //设置需要展示的图片
    public void setPhotos(List<ImageItem> images) {
        if (images == null) {
            return;
        }
        if (cameraView != null) {
            // For example, 3 images with maxCount 3 hide the add tile, and 2 images show it again.
            if (NullSafeOps.safeListSize(images) == maxCount) {
                setViewVisible(false, cameraView);
            } else {
                setViewVisible(true, cameraView);
            }
        }
        updateCount(NullSafeOps.safeListSize(images));
        // The caller's list is copied, so later changes to it don't reach the adapter until the
        // next setPhotos.
        photos.clear();
        photos.addAll(images);
        items.clear();
        items.addAll(photos);
        // Adding the placeholder back keeps the add tile in the last position.
        items.add(new Object());
        notifyDataSetChanged();
    }

    public void setAddText(String text) {
        addText = text;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 photos items has 3 entries: positions 0 and 1 are photos and 2 is the add tile.
        if (position < NullSafeOps.safeListSize(items) - 1) {
            return VIEW_TYPE_PHOTO;
        } else {
            return VIEW_TYPE_CAMERA;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        if (viewType == VIEW_TYPE_CAMERA) {
            // Each new add-tile holder replaces cameraView and hintText, so setPhotos and
            // updateCount act on the latest one.
            cameraView = LayoutInflater.from(group.getContext()).inflate(R.layout.station_feedback_camera_item, group, false);
            View v = cameraView.findViewById(R.id.lav_camera);

            TextView textView = (TextView) cameraView.findViewById(R.id.tv_hint);
            NullSafeOps.safeSetText(textView, addText);

            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(itemSize, itemSize);
            } else {
                lp.height = itemSize;
                lp.width = itemSize;
            }
            v.setLayoutParams(lp);
            if (addCallback != null) {
                v.setOnClickListener(this::onAddClick);
            }
            if (!compactGrid) {
                ViewBgUtil.setRoundedBackground(v, 0xFFFFFFFF, 0, ScreenUtil.dip2px(8));
            }
            hintText = (TextView) cameraView.findViewById(R.id.tv_count);
            // Shows the current count on creation and hides the tile at the limit, as setPhotos does.
            if (NullSafeOps.safeListSize(photos) == maxCount) {
                setViewVisible(false, cameraView);
            }
            updateCount(NullSafeOps.safeListSize(photos));
            return new CameraViewHolder(cameraView);
        }

        // Photo tiles get the same square itemSize as the add tile.
        View view = LayoutInflater.from(group.getContext()).inflate(R.layout.station_feedback_photo_item, group, false);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_photo);
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(itemSize, itemSize);
        } else {
            lp.height = itemSize;
            lp.width = itemSize;
        }
        iv.setLayoutParams(lp);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            // Only ImageItem entries are bound, and the URL is used over the local path when it is
            // not empty.
            Object item = NullSafeOps.safeListGet(items, position);
            if (item instanceof ImageItem) {
                final ImageItem imageItem = (ImageItem) item;
                ImageView iv = (ImageView) holder.itemView.findViewById(R.id.iv_photo);
                GlideUtils.with(iv.getContext()).load(!TextUtils.isEmpty(imageItem.getUrl()) ? imageItem.getUrl() : imageItem.getPath()).into(iv);
                // The delete icon only passes the photo to itemCallback; the adapter does not
                // remove it from its lists.
                holder.itemView.findViewById(R.id.iv_delete).setOnClickListener(v -> onPhotoClick(imageItem, v));
            }
        }
    }
}
