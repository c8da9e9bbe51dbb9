/*
 * PhotoView subclass whose constructors and init only delegate to the parent, adding no behaviour
 * of its own.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class PhotoFixView extends PhotoView {
    public PhotoFixView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoFixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();
    }
}
