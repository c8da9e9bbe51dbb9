/*
 * A pull-to-refresh header for PtrFrameLayout that inflates a layout holding one image. The image
 * is made visible when a pull is prepared, starts a rotation animation when refresh begins, and is
 * hidden with its animation cancelled when refresh completes. While the header is pulled, the
 * image moves by setting its bottom margin to half of the pull distance beyond headerOffset, and
 * the raw position is forwarded to an optional listener. Every callback uses imageView, which
 * initView sets in each constructor.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.station.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class LegoPtrHeader extends FrameLayout implements PtrUIHandler {
    private ImageView imageView;

    public LegoPtrHeader(Context context) {
        super(context);
        initView();
        // Only this constructor sets headerOffset, to 26 dp converted to pixels; the other
        // constructors leave it at 0.
        headerOffset = DisplayUtil.dpToPx(context, 26f);
    }

    public LegoPtrHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LegoPtrHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // With a root and no attach flag, inflate attaches the layout to this view, so
        // findViewById searches the inflated children.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.lego_common_view_header_pull_refresh, this);
        imageView = header.findViewById(R.id.iv_rotation);
    }

    public void startRotation() {
        // Cancels a still-running animation before starting a new one, so each refresh starts the
        // rotation from its beginning.
        if (imageView.getAnimation() != null && !imageView.getAnimation().hasEnded()) {
            imageView.getAnimation().cancel();
        }

        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.lego_common_rotate_animation);
        imageView.startAnimation(rotate);
    }

    public void stopRotation() {
        if (imageView.getAnimation() != null) {
            imageView.getAnimation().cancel();
        }
    }


    @Override
    public void onUIReset(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // The check skips the update when the image is already shown.
        if (imageView.getVisibility() != View.VISIBLE) {
            NullSafeOps.safeSetImageVisibility(imageView, View.VISIBLE);
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        startRotation();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        // INVISIBLE rather than GONE keeps the image's space in the layout.
        if (imageView.getVisibility() == View.VISIBLE) {
            NullSafeOps.safeSetImageVisibility(imageView, View.INVISIBLE);
        }
        stopRotation();
    }

    private int headerOffset;

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        int currentPos = ptrIndicator.getCurrentPos();
        // Example: with headerOffset 78 px and a pull of 178 px, the margin is (178 - 78) / 2 = 50
        // px. A pull shorter than headerOffset gives a negative margin.
        int bottomMargin = (currentPos - headerOffset) / 2;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            // Setting the params again applies the new margin through a layout request.
            imageView.setLayoutParams(layoutParams);
        }

        if (positionChangeListener != null) {
            // The listener gets the unadjusted pull position, not the computed margin.
            positionChangeListener.onPositionChanged(currentPos);
        }
    }

    private PositionChangeListener positionChangeListener;

    /**
     * Only one listener is kept; passing null stops notifications.
     */
    public void setPositionChangeListener(PositionChangeListener listener) {
        this.positionChangeListener = listener;
    }

    public interface PositionChangeListener {
        void onPositionChanged(int currentPos);
    }
}
