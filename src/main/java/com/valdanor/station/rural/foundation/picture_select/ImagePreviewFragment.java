/*
 * Shows a full-screen preview of the media path passed in the "path" argument and offers three
 * actions on it. The image loads through Glide while a transparent progress tip is shown, and the
 * tip is hidden whether the load fails or succeeds. Select hands the path back to the host
 * activity as its result and finishes that activity, play routes to the video player with the same
 * path, and close removes this fragment.
 */
package com.valdanor.station.rural.foundation.picture_select;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

public class ImagePreviewFragment extends PDDStationFragment {

    /**
     * imagePath is final so the click listeners below can capture it; it stays null when no
     * arguments were supplied.
     */
    private void setupViews(View rootView) {
        final ImageView imageView = rootView.findViewById(R.id.iv_image_preview);

        TextView titleText = rootView.findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleText, "视频");
        Bundle args = getArguments();
        // The tip has to be shown before the load starts, because both Glide callbacks hide it.
        showColorTip("", ProgressStyle.TRANSPARENT);
        final String imagePath;
        if (args != null) {
            imagePath = args.getString("path");
            GlideUtils.with(this).load(imagePath).centerCrop().
                    into(new com.bumptech.glide.request.target.DrawableImageViewTarget(imageView) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            hideTip();
                        }

                        @Override
                        public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> transition) {
                            showDrawable(resource, transition);
                        }

                        // Calls the base onResourceReady first so the drawable is set on the
                        // ImageView, then hides the tip.
                        public void showDrawable(Drawable resource, GlideAnimation<? super Drawable> transition) {
                            super.onResourceReady(resource, transition);
                            hideTip();
                        }
                    });
        } else {
            imagePath = null;
        }

        View closeBtn = rootView.findViewById(R.id.iv_close_preview);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only this fragment in a new transaction; the hosting activity stays
                // open.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ImagePreviewFragment.this).commit();
            }
        });
        View selectBtn = rootView.findViewById(R.id.vg_select);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.FragmentActivity activity = ImagePreviewFragment.this.getActivity();
                if (activity == null) return;
                Intent intent = new Intent();
                intent.setData(Uri.parse(imagePath));
                // RESULT_OK with the path as the intent data is how the chosen video reaches the
                // caller of this activity.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        View videoPlayer = rootView.findViewById(R.id.vg_play);
        videoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The player receives the path under the "video_url" key.
                bundle.putString("video_url", imagePath);
                Router.build("video_play").with(bundle).go(ImagePreviewFragment.this.getContext());
            }
        });

    }

    /**
     * Inflates the layout and wires it up before returning, so every listener exists as soon as
     * the view is shown.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View root = inflater.inflate(R.layout.station_fragment_image_preview, container, false);
        setupViews(root);
        return root;
    }


}
