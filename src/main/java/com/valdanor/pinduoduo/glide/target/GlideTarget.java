package com.valdanor.pinduoduo.glide.target;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable target kept for a view, which may be null when the target draws elsewhere.
 */
public abstract class GlideTarget extends ResourceTarget<Drawable> {

    private final View view;

    public GlideTarget(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
