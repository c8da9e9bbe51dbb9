/*
 * Shows a list of photo file paths as rounded thumbnails, keeps one selected position that is
 * drawn with a white border, and asks for confirmation before a delete. Clicks and confirmed
 * deletes are reported to a PhotoActionListener. On its own side the adapter only moves the
 * selection and removes the file on an IO thread. selectedPosition is shared by all holders, and
 * each change to it after construction calls notifyDataSetChanged, so the whole list is redrawn.
 */
package com.valdanor.station.biztools.camera;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.ui.widget.RatioRoundedImageView;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.util.FileOperateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览图片列表适配器
 *
 */
public class PhotosOverviewAdapter extends RecyclerView.Adapter {
    /**
     * 4dp converted to pixels, used as the radius of every thumbnail corner.
     */
    private static final int PADDING = ScreenUtil.dip2px(4);

    /**
     * -1 means nothing is selected; any other value is an index into photoList.
     */
    private int selectedPosition;

    /**
     * No listener is set by this constructor, so clicks and deletes are not reported to anyone.
     */
    public PhotosOverviewAdapter() {
        photoList = new ArrayList<>();
        selectedPosition = -1;
    }
    public void clearSelection() {
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }
    /**
     * Both callbacks receive the photo path. onPhotoClick also receives the position the holder
     * was bound with.
     */
    public interface PhotoActionListener {
        void onPhotoDelete(String photoPath);
        void onPhotoClick(String photoPath, int position);
    }

    private PhotoActionListener listener;
    private List<String> photoList;

    public PhotosOverviewAdapter(PhotoActionListener listener) {
        photoList = new ArrayList<>();
        selectedPosition = -1;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(photoList);
    }

    /**
     * A null argument is ignored and the old list stays. The given list is kept as is, not copied,
     * and no notify is sent here, so the caller has to trigger the redraw.
     */
    public void setPhotoList(List<String> photoList) {
        if (photoList == null) return;
        this.photoList = photoList;
        PLog.i("PhotosOverviewAdapter", "photoList: " + photoList);
    }


    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RatioRoundedImageView photoImage;
        private ImageView deleteButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoImage = (RatioRoundedImageView) itemView.findViewById(R.id.iv_photo);
            deleteButton = (ImageView) itemView.findViewById(R.id.btn_delete);
        }

        /**
         * On confirm, the listener is told first, then the selection is shifted to fit a list one
         * item shorter, and last the file is deleted off the UI thread. The adapter does not take
         * the path out of photoList itself.
         */
        private void confirmDelete(String photoPath, int position) {
            StandardNormalDialog dialog = new StandardNormalDialog();
            dialog.setContentWithSplit("确认要删除这张照片吗", null, "确认删除", "取消", true);
            dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                @Override
                public boolean onConfirm() {
                    if (listener != null) {
                        listener.onPhotoDelete(photoPath);
                    }
                    // Deleting the selected photo moves the selection to index 0. Deleting a photo
                    // above it lowers the index so the same photo stays selected: with 3 selected,
                    // deleting 1 leaves 2 selected. Deleting a photo below the selection leaves it
                    // unchanged.
                    if (position == selectedPosition) {
                        selectedPosition = 0;
                        notifyDataSetChanged();
                    } else if (position < selectedPosition) {
                        selectedPosition--;
                        notifyDataSetChanged();
                    }
                    //删除图片
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "photo_del", new Runnable() {
                        @Override
                        public void run() {
                            FileOperateUtil.deleteSingleFile(photoPath);
                        }
                    });
                    return true;
                }
            });
            // The item's context must be a FragmentActivity, or this cast throws.
            dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "rmPicDialog");
        }

        /**
         * Both click handlers capture position, so they act on the index this holder was last
         * bound with. The item click uses the listener passed in here, while the delete path uses
         * the adapter's own field.
         */
        public void bind(String photoPath, PhotoActionListener listener, int position) {
            if (position == selectedPosition) {
                photoImage.setBorderWidth(ScreenUtil.dip2px(2) * 1.0f);
                photoImage.setBorderColor(ColorParser.parseColor("#FFFFFF"));
            } else {
                photoImage.setBorderWidth(ScreenUtil.dip2px(0) * 1.0f);
            }
            photoImage.setCornerRadius(PADDING, PADDING, PADDING, PADDING);
            photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideUtils.with(itemView.getContext())
                .load(photoPath)
                .into(photoImage);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(photoPath, position);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPhotoClick(photoPath, position);
                    }
                    // A click always sets the selection, and the full redraw moves the border from
                    // the old item to this one.
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.vh_photo_item, parent, false));
    }

    public void bindPhoto(PhotoViewHolder holder, int position) {
        // Positions past the end of the list return without binding, so the holder keeps its
        // previous content.
        if (position >= NullSafeOps.safeListSize(photoList)) {
            return;
        }
        holder.bind(NullSafeOps.safeListGet(photoList, position), listener, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is a PhotoViewHolder, because onCreateViewHolder creates only that type.
        PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
        bindPhoto(photoViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }
}
