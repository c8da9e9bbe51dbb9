/*
 * Draws a remote image inline in a TextView, vertically centred on the text line, with an optional
 * pressed image and click listener. The constructor copies the layout settings, builds a coloured
 * placeholder shape, and starts Glide loads for the normal and pressed URLs. When a bitmap
 * arrives, the callback matches its URL to pick which drawable to replace. getSize and draw always
 * use getDrawable, whose choice depends on the press flag that SpanMovementMethod sets through
 * TouchableSpan. If the host is a FragmentActivity, a lifecycle hook drops the click listener when
 * the activity is destroyed.
 */
package com.valdanor.pinduoduo.ui.span;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ResourceTarget;
import com.valdanor.pinduoduo.util.ActivityUtil;

import java.lang.ref.WeakReference;

public class GlideCenterImageSpan extends ReplacementSpan implements LifecycleObserver, TouchableSpan {
    private static final String TAG = "GlideCenterImageSpan";
    /**
     * Private copy of the caller's settings, so later changes to the caller's SpanInfo do not
     * reach this span.
     */
    private SpanInfo info = new SpanInfo();
    /**
     * Held weakly so pending image loads do not keep the TextView alive; the load callback quits
     * if it has been cleared.
     */
    private WeakReference<TextView> attachedView;
    private BitmapDrawable normalDrawable;
    private BitmapDrawable pressDrawable;
    private Drawable emptyDrawable;
    private boolean isPressedState = false;
    /**
     * Read once per span; it chooses fitCenter when true and centerCrop when false for both loads.
     */
    private boolean abFix;
    private View.OnClickListener mOnClickSpan;

    public GlideCenterImageSpan(TextView view, SpanInfo info, View.OnClickListener listener) {
        this.attachedView = new WeakReference<>(view);
        this.mOnClickSpan = listener;
        this.abFix = AbTest.instance().isFlowControl("base_ui_fix_scale_type_5660", true);
        // On invalid input the span keeps default settings, with zero size and no placeholder, and
        // starts no load. getDrawable then returns null, so draw paints nothing and getSize
        // returns only the margins.
        if (info == null || view == null || info.getHeight() <= 0
                || info.getWidth() <= 0) {
            Logger.e(TAG, "is not valid");
            return;
        }
        this.info.copyFrom(info);

        // Uses the caller's info, whose values equal the copy at this point.
        ShapeDrawable shapeDrawable = new ShapeDrawable(info.circular ? new OvalShape() : new RectShape());
        shapeDrawable.getPaint().setColor(this.info.color);
        // The placeholder takes the declared size until a bitmap replaces it.
        shapeDrawable.setBounds(0, 0, info.getWidth(), info.getHeight());
        this.emptyDrawable = shapeDrawable;

        loadBitmap(view.getContext(), info.getNormalUrl(), info.getWidth(), info.getHeight(), info.circular);
        // A null or empty press URL makes loadBitmap return at once, so a span without a pressed
        // image costs no second request.
        loadBitmap(view.getContext(), info.getPressUrl(), info.getWidth(), info.getHeight(), info.circular);
        // Without this movement method, touches never reach onClick or pressStateChange.
        if (info.getPressUrl() != null || listener != null) {
            view.setMovementMethod(SpanMovementMethod.getInstance());
        }
        Context context = view.getContext();
        // The lifecycle hook is only worth adding when there is a listener to release.
        if (context instanceof FragmentActivity && listener != null && isEnableLeakFix()) {
            Logger.i(TAG, "enable fix");
            ((FragmentActivity) context).getLifecycle().addObserver(this);
        }
    }


    private void createDrawable(Bitmap resource, View view) {
        // The old bitmap is recycled before the swap; draw skips recycled bitmaps, so a stale
        // reference paints nothing instead of failing.
        if (this.normalDrawable != null && this.normalDrawable.getBitmap() != null) {
            this.normalDrawable.getBitmap().recycle();
        }
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), resource);
        this.normalDrawable = drawable;
        // Bounds come from the loaded bitmap, not from info, so getSize reports the decoded size
        // once it arrives.
        this.normalDrawable.setBounds(0, 0, this.normalDrawable.getIntrinsicWidth(), this.normalDrawable.getIntrinsicHeight());
    }

    private void createPressedDrawable(Bitmap resource, View view) {
        if (this.pressDrawable != null && this.pressDrawable.getBitmap() != null) {
            this.pressDrawable.getBitmap().recycle();
        }
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), resource);
        this.pressDrawable = drawable;
        this.pressDrawable.setBounds(0, 0, this.pressDrawable.getIntrinsicWidth(), this.pressDrawable.getIntrinsicHeight());
    }

    /**
     * While pressed with no pressed image, this falls back to the normal image but not to the
     * placeholder, so it can return null before the first load.
     */
    private Drawable getDrawable() {
        if (isPressedState) {
            if (this.pressDrawable != null) {
                return this.pressDrawable;
            } else {
                return this.normalDrawable;
            }
        } else {
            return this.normalDrawable == null ? emptyDrawable : this.normalDrawable;
        }
    }

    private boolean isEnableLeakFix() {
        return AbTest.instance().isFlowControl("base_ui_span_fix_leak_6020", true);
    }

    /**
     * Returns without loading for an empty URL, an invalid context, or a non-positive size.
     */
    private void loadBitmap(final Context context, final String url, int width, int height, boolean circular) {
        if (TextUtils.isEmpty(url) || !ActivityUtil.isContextValid(context)
                || width <= 0 || height <= 0) {
            return;
        }
        GlideUtils.Builder builder = GlideUtils.with(context)
                .load(url)
                .override(width, height)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
        if (abFix) {
            builder.fitCenter();
        } else {
            builder.centerCrop();
        }
        if (circular) {
            // Passes 0.5dp, converted to pixels, and white to the circle transform.
            builder.transform(new CircleTransform(context, ScreenUtil.dip2px(0.5f), Color.WHITE));
        }
        builder.into(new ResourceTarget() {

                         @Override
                         public void onResourceReady(Object resource) {
                             showBitmap((Bitmap) resource);
                         }

                         public void showBitmap(final Bitmap resource) {
                             // The context may have become invalid between the request and the
                             // result, so it is checked again here.
                             if (!ActivityUtil.isContextValid(context)) {
                                 Logger.e(TAG, "context is not valid");
                                 return;
                             }
                             if (resource == null || resource.isRecycled()) {
                                 Logger.e(TAG, "resource is not valid");
                                 return;
                             }
                             TextView view = attachedView.get();
                             if (view == null) {
                                 Logger.e(TAG, "view is null");
                                 return;
                             }

                             Logger.i(TAG, "url is %s", url);
                             // If both URLs are equal, only the normal branch runs.
                             if (TextUtils.equals(info.getNormalUrl(), url)) {
                                 createDrawable(resource, view);
                                 // Only the normal image forces a redraw. The pressed image is
                                 // shown on the next redraw, which the touch handler triggers by
                                 // calling invalidate.
                                 view.postInvalidate();
                             } else if (TextUtils.equals(info.getPressUrl(), url)) {
                                 createPressedDrawable(resource, view);
                             }
                         }
                     }
        );
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onHostPageDestroy() {
        // Re-checks the flag, since the observer is only added when it was on.
        if (isEnableLeakFix()) {
            Logger.i(TAG, "destroy");
            this.mOnClickSpan = null;
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        if (d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            // A recycled bitmap cannot be drawn, so the span is skipped for this frame.
            if (bitmap == null || bitmap.isRecycled()) {
                Logger.e(TAG, "bitmap is recycle");
                return;
            }
        }
        // vertical position halfway between the baseline-centred and the line-centred placement
        Paint.FontMetrics fmPaint = paint.getFontMetrics();
        float textHeight = (fmPaint.descent + y + fmPaint.ascent + y) / 2 - d.getBounds().bottom / 2.0f + info.getTransY();
        // Takes the midpoint between the ascent/descent centre and the top/bottom centre. Example:
        // y=100, ascent=-30, descent=10, top=-36, bottom=12, drawable height 20, transY 0 gives
        // (180/2-10)=80 and (176/2-10)=78, so bitmapY = 80-(80-78)/2 = 79.
        float bitmapY = textHeight - (textHeight - ((fmPaint.bottom + y + fmPaint.top + y) / 2 - d.getBounds().bottom / 2.0f + info.getTransY())) / 2f;

        // save/restore keeps the translation from leaking into the rest of the text.
        canvas.save();
        canvas.translate(x + info.getMarginLeft(), bitmapY);

        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        int width = 0;
        // fm is left untouched here, so the line keeps the font's own height.
        if (drawable == null) {
            width = info.getWidth() + info.getMarginLeft()
                    + info.getMarginRight();
            return width;
        }
        Rect rect = drawable.getBounds();
        if (fm != null) {
            // The whole drawable height sits above the baseline with nothing below, so the line
            // grows to fit the image.
            fm.ascent = -rect.bottom;
            fm.descent = 0;

            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        width = rect.right + info.getMarginLeft() + info.getMarginRight();
        return width;
    }


    @Override
    public void onClick(View view) {
        // Null after the host is destroyed, so later clicks are ignored.
        if (mOnClickSpan != null) {
            mOnClickSpan.onClick(view);
        }
    }

    @Override
    public void pressStateChange(boolean isPressing) {
        // Only sets the flag; the caller must invalidate the view for the change to show.
        this.isPressedState = isPressing;
    }

    /**
     * Changes only the span's own copy; it takes effect on the next measure and draw.
     */
    public void setMargin(int margin_left, int margin_right) {
        info.setMarginLeft(margin_left).
                setMarginRight(margin_right);
    }

    public void setTransY(int transY) {
        info.setTransY2(transY);
    }

    public static class SpanInfo {
        private int width = 0;
        private int height = 0;
        private int transY = 0;
        private int marginLeft = 0;
        private int marginRight = 0;
        private boolean circular;
        private int color = 0;

        private String normalUrl;
        private String pressUrl;


        /**
         * A null source leaves every value unchanged.
         */
        public SpanInfo copyFrom(SpanInfo other) {
            if (other == null) {
                return this;
            }
            this.width = other.width;
            this.height = other.height;
            this.transY = other.transY;
            this.marginLeft = other.marginLeft;
            this.marginRight = other.marginRight;
            this.circular = other.circular;
            this.normalUrl = other.normalUrl;
            this.pressUrl = other.pressUrl;
            this.color = other.color;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getNormalUrl() {
            return normalUrl;
        }

        public String getPressUrl() {
            return pressUrl;
        }

        public int getTransY() {
            return transY;
        }

        public SpanInfo setTransY2(int transY) {
            this.transY = transY;
            return this;
        }

        public int getMarginLeft() {
            return marginLeft;
        }

        public SpanInfo setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public int getMarginRight() {
            return marginRight;
        }

        public SpanInfo setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }


    }


}
