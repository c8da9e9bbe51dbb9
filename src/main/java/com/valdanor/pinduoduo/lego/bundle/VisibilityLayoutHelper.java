package com.valdanor.pinduoduo.lego.bundle;

import android.view.View;

/**
 * A section layout that reports its items coming on screen and going off it.
 */
public interface VisibilityLayoutHelper {

    interface VisibilityListener {
        void onItemVisible(int position, View view);

        void onItemInvisible(int position, View view);
    }

    void setVisibilityListener(VisibilityListener listener);
}
