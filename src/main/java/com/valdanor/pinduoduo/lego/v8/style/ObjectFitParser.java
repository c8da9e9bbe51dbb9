/*
 * Maps an integer objectFit code to an ImageView.ScaleType: 0 gives FIT_XY, 1 gives FIT_CENTER and
 * 2 gives CENTER_CROP, while any other code throws the exception built by ErrorFactory.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import android.widget.ImageView;

import com.valdanor.el.v8.regexp.ErrorFactory;

public class ObjectFitParser {
    public static ImageView.ScaleType parse(int enumValue) {
        switch (enumValue) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_CENTER;
            case 2:
                return ImageView.ScaleType.CENTER_CROP;
            default:
                throw ErrorFactory.newIllegalStateException("ObjectFitParser", "Unknown objectFit value: " + enumValue);
        }
    }
}
