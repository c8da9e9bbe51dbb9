/*
 * Animates a view's layout height between two values by rewriting its LayoutParams on each frame
 * and requesting layout. Call setHeightRange before starting the animation; until then the start
 * and delta are zero.
 */
package com.valdanor.pinduoduo.app_base_ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHeightAnimation extends Animation {

    private View view;
    private int startHeight;
    private int heightDelta;

    public ViewHeightAnimation(View view) {
        this.view = view;
    }

    public void setHeightRange(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        this.heightDelta = endHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: a range of 100 to 300 gives a delta of 200, so at interpolated time 0.5 the
        // height is 200. The int cast drops any fraction.
        int height = (int) (startHeight + heightDelta * interpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
