/*
 * Builds swipeable preview pages from a list of watermark images and loads each image's URL with
 * Glide into a zoomable SmoothImageView, passing it through a RuralImageTransformation.
 * instantiateItem inflates a page only once per position and keeps it in viewCache, and
 * applyCompression and reloadImage find pages there by position. The transformation is also stored
 * as a tag on the SmoothImageView, so applyCompression can re-render the shown bitmap for another
 * image type without reloading. The hosting activity's loading mask is shown when a page is built
 * and hidden when its load finishes, fails or has no URL.
 */
package com.valdanor.station.rural.foundation.UiComponent.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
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
import com.valdanor.station.rural.foundation.UiComponent.Detail.WatermarkResponse;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicturePagerAdapter extends PagerAdapter {
    /**
     * Set from the container when a page is first built, and handed to Glide by loadImage, so no
     * load runs before a page exists.
     */
    private Context context;
    /**
     * A private copy of the constructor's list, so later changes to the caller's list don't change
     * getCount; a null argument leaves it empty.
     */
    private List<WatermarkResponse.WatermarkImage> previewItems = new ArrayList<>();
    /**
     * Page views keyed by position, added in instantiateItem and not removed anywhere in this
     * class, so a page is still found after it scrolls out of view.
     */
    Map<Integer, View> viewCache = new HashMap<>();
    BaseStationActivity activity;
    /**
     * Read once from configuration, with "3.6" as the default, and handed with maxDimension to
     * every RuralImageTransformation.
     */
    private float compressRatio;
    private int maxDimension;

    public PicturePagerAdapter(List<WatermarkResponse.WatermarkImage> previewItems, BaseStationActivity activity, int smoothSize) {
        if (previewItems != null) {
            this.previewItems.addAll(previewItems);
        }
        this.activity = activity;
        this.compressRatio = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_package_common.pic_compress_max_ratio", "3.6"));
        this.maxDimension = smoothSize;
    }

    /**
     * A fresh transformation is made for every load, so a reload replaces the tagged one. The
     * hidden loading layout is the parent of imageView. It reappears only on failure, showing the
     * fail placeholder.
     */
    private void loadImage(ImageView imageView, SmoothImageView smoothImageView, View errorTipView, String imageUrl) {
        View loadingLayout = (View) imageView.getParent();
        NullSafeOps.setVisibility(loadingLayout, View.GONE);
        NullSafeOps.setVisibility(errorTipView, View.GONE);
        RuralImageTransformation transformation = new RuralImageTransformation(activity, this.maxDimension, this.compressRatio);
        // Tagged before the load starts so that applyCompression can reach the transformation
        // behind the bitmap now shown.
        smoothImageView.setTag(2131362437, transformation);
        GlideUtils.with(context).load(imageUrl)
                .asBitmap()
                .transform(transformation)
                .listener(new GlideUtils.Listener() {
                    // Both callbacks return false, so Glide still applies its normal handling to
                    // the target after the listener runs.
                    @Override
                    public boolean onException(Exception e, Object o, Target target, boolean isFirstResource) {
                        PLog.e("PicturePagerAdapter", "load image " + imageUrl + " error! " + (e != null ? NullSafeOps.getMessage(e) : ""));
                        if (ActivityUtil.isValid(activity)) {
                            activity.hideMask();
                        }
                        // The fail image goes into the loading image view, and its layout is made
                        // visible again so the image shows where the loading image was.
                        imageView.setImageResource(R.drawable.place_holder_image_fail);
                        NullSafeOps.setVisibility(loadingLayout, View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object o, Object o1, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        NullSafeOps.setVisibility(loadingLayout, View.GONE);
                        if (ActivityUtil.isValid(activity)) {
                            activity.hideMask();
                        }
                        return false;
                    }
                })
                .into(smoothImageView);
    }

    /**
     * A position that was built before returns its cached view and is not added to the container a
     * second time.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // hotfix hook: a patch may supply the result instead
        PatchResult patchResult = EfixPatchProxy.dispatchWithArgs(container, position, this, 1539);
        if (patchResult.isPatched) {
            return patchResult.result;
        }
        if (NullSafeOps.getFromMap(viewCache, position) != null) {
            return NullSafeOps.getFromMap(viewCache, position);
        }
        context = container.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.rural_item_preview_image, container, false);
        ImageView loadingImg = view.findViewById(2131362570);
        View loadingLayout = view.findViewById(2131364060);
        NullSafeOps.setVisibility(loadingLayout, View.VISIBLE);
        SmoothImageView smoothImageView = view.findViewById(2131362535);
        TextView errorTipView = view.findViewById(2131362375);
        if (activity != null) {
            // The mask is shown for every newly built page. It is hidden by loadImage's listener
            // or by the empty-URL branch. A page with no item keeps it shown.
            activity.showMessageWithFlag("加载中", true, ProgressStyle.MESSAGE.label);
        }
        // The view is cached and attached before the item checks, so even a page without data is
        // reused on later calls.
        NullSafeOps.putInMap(viewCache, position, view);
        container.addView(view);
        if (previewItems == null) {
            return view;
        }
        WatermarkResponse.WatermarkImage response = NullSafeOps.getFromList(previewItems, position);
        if (response == null) {
            return view;
        }
        String imageUrl = response.watermarkUrl;
        // With no URL, nothing is loaded: the loading layout and the mask are hidden and the page
        // stays blank.
        if (TextUtils.isEmpty(imageUrl)) {
            NullSafeOps.setVisibility(loadingLayout, View.GONE);
            if (activity != null) {
                activity.hideMask();
            }
        } else {
            loadImage(loadingImg, smoothImageView, errorTipView, imageUrl);
        }
        return view;
    }

    /**
     * Nothing is removed, so cached views stay attached to the container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key object, so identity decides the
        // match.
        return view == o;
    }

    @Override
    public int getCount() {
        // hotfix hook: a patch may supply the result instead
        PatchResult patchResult = EfixPatchProxy.dispatchNoArgs(this, 1549);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        return previewItems == null ? 0 : NullSafeOps.listSize(previewItems);
    }

    /**
     * The view's scale is reset to 1, then the tagged transformation renders the image for
     * imageType at the view's current width and height. A null render leaves the old bitmap in
     * place.
     */
    public void applyCompression(int position, int imageType) {
        // The cache is keyed by position, so any page built so far is found whatever the cache's
        // size; a page not yet built is skipped.
        if (position >= 0 && NullSafeOps.getFromMap(viewCache, position) != null) {
            SmoothImageView imageView = ((SmoothImageView)((View) NullSafeOps.getFromMap(viewCache,position)).findViewById(2131362535));
        if (imageView != null && imageView.getTag(2131362437) instanceof RuralImageTransformation) {
            imageView.setScale(1f);
            Bitmap currentBitmap = ((RuralImageTransformation)imageView.getTag(2131362437)).renderCurrent(imageType, imageView.getWidth(), imageView.getHeight());
            if (currentBitmap != null) {
                imageView.setImageBitmap(currentBitmap);
            }
        }

        }
    }

    /**
     * Reloads a URL into a page that is already built. A negative position or a page not built yet
     * only hides the mask.
     */
    public void reloadImage(int position, String imageUrl) {
        View itemView = (View) NullSafeOps.getFromMap(viewCache, position);
        if (position < 0 || itemView == null){
            if (ActivityUtil.isValid(activity)) {
                activity.hideMask();
            }
            return;
        }
        ImageView loadingImg = itemView.findViewById(2131362570);
        View loadingLayout = itemView.findViewById(2131364060);
        NullSafeOps.setVisibility(loadingLayout, View.VISIBLE);
        SmoothImageView smoothImageView = itemView.findViewById(2131362535);
        TextView errorTipView = itemView.findViewById(2131362375);
        if (TextUtils.isEmpty(imageUrl)) {
            if (ActivityUtil.isValid(activity)) {
                activity.hideMask();
            }
            // An empty URL shows the error tip instead of loading anything.
            NullSafeOps.setVisibility(errorTipView, View.VISIBLE);
            return;
        }
        if (previewItems == null) {
            if (ActivityUtil.isValid(activity)) {
                activity.hideMask();
            }
            return;
        }
        loadImage(loadingImg, smoothImageView, errorTipView, imageUrl);
    }
}
