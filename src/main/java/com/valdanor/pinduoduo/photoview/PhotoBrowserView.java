/*
 * Extends a zoomable photo view so that each time an image is set, the scale type is chosen from
 * the image's aspect ratio against the view's content area. It uses CENTER_CROP when the image
 * scaled to the content width would be at least as tall as the content, and FIT_CENTER otherwise.
 * If the view has no width yet, the choice waits for the next layout change.
 */
package com.valdanor.pinduoduo.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoView;

public class PhotoBrowserView extends PhotoView {
    public PhotoBrowserView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PhotoBrowserView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    private void applyScaleWhenLaidOut() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // A zero width means the view is not laid out yet, so a one-shot listener defers the
        // choice and removes itself after the first layout.
        if (getWidth() != 0) {
            updateScaleType(drawable);
        } else {
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    PhotoBrowserView.this.updateScaleType(drawable);
                    PhotoBrowserView.this.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void updateScaleType(Drawable drawable) {
        int width = (getWidth() - getPaddingLeft()) - getPaddingRight();
        int height = (getHeight() - getPaddingTop()) - getPaddingBottom();
        int dwWidth = drawable.getIntrinsicWidth();
        // Compares the image height scaled to the content width against the content height. For
        // example, with content 1000x1500, a 500x1000 image gives 1000*1000/500 = 2000 >= 1500, so
        // CENTER_CROP; a 1000x500 image gives 500 < 1500, so FIT_CENTER.
        if (((drawable.getIntrinsicHeight() * width) * 1.0f) / (dwWidth * 1.0f) >= height) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    protected void a() {
        super.a();
        if (f != null) {
            f.M(false);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Runs after super so getDrawable() returns the new image.
        applyScaleWhenLaidOut();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyScaleWhenLaidOut();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        applyScaleWhenLaidOut();
    }
}
