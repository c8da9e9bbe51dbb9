package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * A picture the user can pinch to zoom and pan, as in the parcel photo viewer.
 */
public class SmoothImageView extends PhotoView {

    public SmoothImageView(Context context) {
        super(context);
    }

    public SmoothImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
