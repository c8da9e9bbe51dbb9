/*
 * Holds the chosen attachments followed by a single add item, for up to maxCount photos. The
 * constructors and setPhotos keep items as photos plus one trailing placeholder Object, so the
 * last position is the add item (type 1) and every earlier one is a photo (type 2). setPhotos
 * replaces the photos, updates the counter and hides the add item when the count equals maxCount,
 * working through the add view kept in cameraView. Taps on the add item call addCallback, delete
 * taps pass the attachment to itemCallback, and photo or play taps open routes.
 */
package com.valdanor.station.personal.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.callback.ResultCallback;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerAdapter extends RecyclerView.Adapter {
    /**
     * 相机回调
     */
    private ResultCallback<String> addCallback;
    /**
     * 图片回调
     */
    private ResultCallback<FeedbackAttachment> itemCallback;
    /**
     * 屏幕宽度
     */
    private int displayWidth = ScreenUtil.getDisplayWidth();
    /**
     * item宽高
     */
    private int itemSize = (displayWidth - ScreenUtil.dip2px(68.0f)) / 3;

    /**
     * Counter inside the add item; it stays null until the add holder is inflated, and until then
     * updateCount does nothing.
     */
    private TextView countText;

    /**
     * Set only by the five-argument constructor; while null, the play button's tap opens nothing.
     */
    private Context context;

    /**
     * Only the five-argument constructor can turn the counter on; otherwise updateCount hides it.
     */
    private boolean showCount = false;
    /**
     * 最大可选择图片数目
     */
    private int maxCount = 3;

    /**
     * 相机item
     */
    private View cameraView;

    /**
     * 已选图片列表
     */
    List<FeedbackAttachment> photos = new ArrayList<>(8);


    // 列表：已选图片，末尾一项为相机item
    List<Object> items = new ArrayList<>(9);

    /**
     * Read only when the add item is inflated, so setAddLabel has effect only for add holders
     * created after the call.
     */
    private String addLabel = "点击上传";

    /**
     * Starts items with just the placeholder, so a new adapter shows only the add item.
     */
    public PhotoPickerAdapter(ResultCallback<String> addCallback, ResultCallback<FeedbackAttachment> itemCallback, int maxCount) {
        this.addCallback = addCallback;
        this.maxCount = maxCount;
        this.itemCallback = itemCallback;
        items.add(new Object());
    }

    /**
     * With showCount set, two photos and maxCount 3, the counter reads "2/3".
     */
    private void updateCount(int addCount) {
        if (countText == null) return;
        if (showCount) {
            countText.setVisibility(View.VISIBLE);
            NullSafeOps.safeSetText(countText, addCount + "/" + maxCount);
        } else {
            countText.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the three-argument form, but also keeps context and the showCount choice.
     */
    public PhotoPickerAdapter(ResultCallback<String> addCallback, ResultCallback<FeedbackAttachment> itemCallback,
                              int maxCount, Context context, boolean showCount) {
        this.addCallback = addCallback;
        this.maxCount = maxCount;
        this.itemCallback = itemCallback;
        items.add(new Object());
        this.context = context;
        this.showCount = showCount;
    }

    /**
     * Reached from the delete icon; hands the attachment to itemCallback through
     * ConsumerUtil.acceptIfNonNull.
     */
    private void openItem(FeedbackAttachment item, View view) {
        ConsumerUtil.acceptIfNonNull(itemCallback, callback -> {
            callback.onCallback(item);
        });
    }

    /**
     * Passes an empty string; the add item gets this listener only when addCallback is non-null.
     */
    private void onAddClick(View view) {
        addCallback.onCallback("");
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 948);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(items);
    }

    @Override
    public int getItemViewType(int position) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArg(position, this, 943);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // With two photos, items has three entries: positions 0 and 1 return 2, and position 2,
        // the placeholder, returns 1.
        if (position < NullSafeOps.safeListSize(items) - 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Sizes are applied in onCreateViewHolder, so only holders created after this call use the new
     * size.
     */
    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * Hiding sets the width and height to 0 as well as GONE; showing restores wrap_content. The
     * params are reapplied afterwards so the parent lays the view out again. The view must already
     * have layout params.
     */
    public void toggleViewVisible(boolean isVisible, View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (isVisible) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            NullSafeOps.safeSetVisibility(view, View.VISIBLE);
        } else {
            layoutParams.height = 0;
            layoutParams.width = 0;
            NullSafeOps.safeSetVisibility(view, View.GONE);
        }
        view.setLayoutParams(layoutParams);
    }

    public void setPhotos(List<FeedbackAttachment> list) {
        if (list == null) return;
        // Hides the add item once the limit is reached exactly; a list longer than maxCount still
        // shows it. Before the add view exists, the next creation applies the current photos.
        if (cameraView != null) {
            if (NullSafeOps.safeListSize(list) == maxCount) {
                toggleViewVisible(false, cameraView);
            } else {
                toggleViewVisible(true, cameraView);
            }
        }
        updateCount(NullSafeOps.safeListSize(list));
        photos.clear();
        photos.addAll(list);
        // items is rebuilt from photos plus a fresh placeholder, so three photos give four items.
        items.clear();
        items.addAll(photos);
        items.add(new Object());
        notifyDataSetChanged();
    }

    public void setAddLabel(String addLabel) {
        this.addLabel = addLabel;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder host, int position) {
        if (EfixPatchProxy.proxyWithArgs(host, position, this, 937).isPatched) {
            return;
        }
        // Only photo holders are bound here; the add item is fully set up when it is created.
        if (host instanceof PhotoPickerAdapter.PhotoItemHolder) {
            Object item = NullSafeOps.safeListGet(items, position);
            if (item instanceof FeedbackAttachment) {
                final FeedbackAttachment attachment = (FeedbackAttachment) item;
                ImageView photoImage = (ImageView) host.itemView.findViewById(R.id.feedback_photo_image);
                View playView = host.itemView.findViewById(R.id.feedback_video_play);
                // A selected attachment with a non-empty key shows the play button, which opens
                // video_play with the key as "video_url".
                if (attachment.isSelected() && !TextUtils.isEmpty(attachment.getKey())) {
                    NullSafeOps.safeSetVisibility(playView, View.VISIBLE);
                    playView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("video_url", attachment.getKey());
                            if (context != null) Router.build("video_play").with(bundle).go(context);
                        }
                    });
                } else {
                    NullSafeOps.safeSetVisibility(playView, View.GONE);
                }
                // The delete listener is set again on every bind, so a recycled holder passes the
                // attachment it now shows.
                host.itemView.findViewById(R.id.iv_delete_photo).setOnClickListener(view -> {
                    openItem(attachment, view);
                });
                // A local bitmap takes precedence over the key. Clearing the listener stops a
                // recycled holder from keeping a browser tap left by a remote photo. Without a
                // bitmap, the key is loaded as an image URL and a tap opens photo_browser.
                if (attachment.getImage() != null) {
                    photoImage.setOnClickListener(null);
                    photoImage.setImageBitmap(attachment.getImage());
                } else {
                    GlideUtils.with(photoImage.getContext()).load(attachment.getKey()).into(photoImage);
                    photoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Router.build("photo_browser").with("image_url", attachment.getKey()).go(view.getContext());
                        }
                    });
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(parent, viewType, this, 930);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // Type 1 builds the add item and keeps it in cameraView for setPhotos; creating another
        // type 1 holder would replace that reference.
        if (viewType == 1) {
            cameraView = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_feedback_camera_item, parent, false);
            // 首先设定大小
            View cameraLayout = cameraView.findViewById(R.id.feedback_camera_layout);
            TextView label = cameraView.findViewById(R.id.tv_photo_label);
            NullSafeOps.safeSetText(label, addLabel);
            ViewGroup.LayoutParams params = cameraLayout.getLayoutParams();
            // The add area is a square itemSize: on a 1080px-wide screen, if dip2px(68) is 204,
            // (1080 - 204) / 3 = 292px per side.
            if (params == null) {
                params = new ViewGroup.LayoutParams(itemSize, itemSize);
            } else {
                params.height = params.width = itemSize;
            }
            cameraLayout.setLayoutParams(params);
            if (addCallback != null) {
                cameraLayout.setOnClickListener(view -> {
                    onAddClick(view);
                });
            }
            countText = cameraView.findViewById(R.id.tv_count);
            // The counter and the add item's visibility follow the photos chosen so far.
            toggleViewVisible(NullSafeOps.safeListSize(photos) != maxCount, cameraView);
            updateCount(NullSafeOps.safeListSize(photos));
            return new CameraHolder(cameraView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_feedback_photo_item, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.feedback_photo_image);
        // The photo image is given the same itemSize square as the add area.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(itemSize, itemSize);
        } else {
            layoutParams.height = layoutParams.width = itemSize;
        }
        return new PhotoItemHolder(view);
    }

    // PhotoItemHolder 普通的photo
    static class PhotoItemHolder extends RecyclerView.ViewHolder {
        /**
         * Plain holder; onBindViewHolder looks up its child views again on each bind.
         */
        public PhotoItemHolder(View itemView) {
            super(itemView);
        }
    }

    // CameraHolder 相机图标的holder
    static class CameraHolder extends RecyclerView.ViewHolder {
        public CameraHolder(View itemView) {
            super(itemView);
        }
    }
}
