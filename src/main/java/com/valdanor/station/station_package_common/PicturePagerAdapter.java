package com.valdanor.station.station_package_common;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.pinduoduo.widget.SmoothImageView;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.station_package_common.drag.ImageReviewTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the sign-picture review (ImageReviewActivity, BatchImageReviewActivity, batch sign's
 * review): one picture of a sign record per page, fitted by ImageReviewTransformation, which also
 * turns it by quarter turns.
 */
public class PicturePagerAdapter extends PagerAdapter {
    private final List<RecordListResponse.SignRecord> records = new ArrayList<>();
    private final Map<Integer, View> pages = new HashMap<>();
    private final Map<Integer, ImageReviewTransformation> transformations = new HashMap<>();
    private final BaseStationActivity activity;
    /** The height kept free below the picture for the record's info. */
    private final int cutHeight;
    private final float compressRatio;

    public PicturePagerAdapter(RecordListResponse response, BaseStationActivity activity, int cutHeight) {
        if (response != null && response.getResultList() != null) {
            records.addAll(response.getResultList());
        }
        this.activity = activity;
        this.cutHeight = cutHeight;
        this.compressRatio = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_package_common.pic_compress_max_ratio", "3.6"));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        if (page == null) {
            page = LayoutInflater.from(container.getContext()).inflate(R.layout.rural_item_preview_image, container, false);
            pages.put(position, page);
            RecordListResponse.SignRecord record = NullSafeOps.safeListGet(records, position);
            reloadImage(position, record == null ? null : record.getImageUrl());
        }
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    /** Shows the page's picture turned by the given degrees (a multiple of 90; 0 is as loaded). */
    public void refreshDragBitmap(int position, int rotation) {
        View page = pages.get(position);
        ImageReviewTransformation transformation = transformations.get(position);
        if (page == null || transformation == null) {
            return;
        }
        SmoothImageView image = page.findViewById(R.id.image_dialog_image);
        image.setScale(1f);
        Bitmap turned = transformation.transformBitmap(rotation, image.getWidth(), image.getHeight() + cutHeight);
        if (turned != null) {
            image.setImageBitmap(turned);
        }
    }

    /** Loads the page's picture (again) from the url; an empty url shows the page's error tip. */
    public void reloadImage(int position, String imageUrl) {
        View page = pages.get(position);
        if (page == null || TextUtils.isEmpty(imageUrl)) {
            if (page != null) {
                NullSafeOps.safeSetVisibility(page.findViewById(R.id.tv_preview_error), View.VISIBLE);
                NullSafeOps.safeSetText(page.findViewById(R.id.tv_preview_error), "图片加载失败");
            }
            return;
        }
        View loading = page.findViewById(R.id.ll_preview_loading);
        TextView error = page.findViewById(R.id.tv_preview_error);
        NullSafeOps.safeSetVisibility(loading, View.VISIBLE);
        NullSafeOps.safeSetVisibility(error, View.GONE);
        ImageReviewTransformation transformation = new ImageReviewTransformation(page.getContext(), cutHeight, compressRatio, true);
        transformations.put(position, transformation);
        GlideUtils.with(page.getContext()).load(imageUrl)
                .asBitmap()
                .transform(transformation)
                .listener(new GlideUtils.Listener() {
                    @Override
                    public boolean onException(Exception e, Object o, Target target, boolean isFirstResource) {
                        PLog.e("PicturePagerAdapter", "load image " + imageUrl + " failed");
                        NullSafeOps.safeSetVisibility(loading, View.GONE);
                        NullSafeOps.safeSetVisibility(error, View.VISIBLE);
                        NullSafeOps.safeSetText(error, "图片加载失败");
                        if (ActivityUtil.isValid(activity)) {
                            activity.hideMask();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object o, Object o1, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        NullSafeOps.safeSetVisibility(loading, View.GONE);
                        if (ActivityUtil.isValid(activity)) {
                            activity.hideMask();
                        }
                        return false;
                    }
                })
                .into((SmoothImageView) page.findViewById(R.id.image_dialog_image));
    }
}
