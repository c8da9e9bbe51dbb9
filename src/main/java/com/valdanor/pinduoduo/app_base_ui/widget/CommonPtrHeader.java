/*
 * Pull-to-refresh header that spins a loading image while the PtrFrameLayout refreshes. Both
 * constructors inflate the header layout into this FrameLayout and find the image. The frame then
 * drives it through the PtrUIHandler callbacks: the rotation starts when a refresh begins and is
 * cancelled when it completes. Reset, prepare and position changes are ignored.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.station.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class CommonPtrHeader extends FrameLayout implements PtrUIHandler {

    private ImageView loadingImage;

    public CommonPtrHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CommonPtrHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with this view as root attaches the layout and returns this view, so the
        // lookup searches the inflated children.
        View headerView = LayoutInflater.from(getContext())
                .inflate(R.layout.common_view_header_pull_refresh, CommonPtrHeader.this);
        loadingImage = (ImageView) headerView.findViewById(2131362084);
    }

    public void startRefreshAnimation() {
        // A rotation that is still running is cancelled first, then a newly loaded animation is
        // started, so each refresh starts the rotation from its beginning.
        if (loadingImage.getAnimation() != null && !loadingImage.getAnimation().hasEnded()) {
            loadingImage.getAnimation().cancel();
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.common_rotate_animation);
        loadingImage.startAnimation(animation);
    }

    /**
     * Does nothing when the image has no animation.
     */
    public void stopRefreshAnimation() {
        if (loadingImage.getAnimation() != null) {
            loadingImage.getAnimation().cancel();
        }
    }


    @Override
    public void onUIReset(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        startRefreshAnimation();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        stopRefreshAnimation();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

    }
}
