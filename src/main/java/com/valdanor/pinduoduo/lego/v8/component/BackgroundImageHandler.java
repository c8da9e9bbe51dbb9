/*
 * Loads a style's background image URL through Glide and sets the result as the view's background,
 * rounding it when any corner radius is set. The handler keeps one BackgroundTarget and a one-slot
 * urlHolder array that it shares with that target. applyAttributes writes the newest URL into the
 * slot before loading. The target applies a result only while the slot still equals its own URL.
 * clearAttributes removes the background and nulls the slot, so a result that arrives afterwards
 * is dropped.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

public class BackgroundImageHandler implements YogaComponent.AttributeHandler
{
    private BaseComponent component;
    /**
     * Single-slot array so the handler and its target share one mutable current URL: set on apply,
     * nulled on clear.
     */
    private String[] urlHolder = new String[1];
    /**
     * Created on the first non-empty URL and reused afterwards; later applies only update its
     * style and URL, and it keeps the view it was created with.
     */
    private BackgroundTarget target;

    public BackgroundImageHandler(BaseComponent component)
    {
        this.component = component;
    }

    @Override
    public void applyAttributes(StyleState state)
    {
        // A null or empty URL leaves the background and target untouched; removing the background
        // is done only by clearAttributes.
        if (!TextUtils.isEmpty(state.backgroundUrl))
        {
            urlHolder[0] = state.backgroundUrl;
            BackgroundTarget target = this.target;
            if (target == null)
            {
                target = new BackgroundTarget(component.getView(), state, urlHolder, state.backgroundUrl);
                this.target = target;
            }
            else
            {
                target.updateSource(state, state.backgroundUrl);
            }
            // Every load passes the same target instance, so results always arrive at the one
            // object that holds the current style.
            GlideUtils.with(component.getView().getContext())
                    .asDynamicWebp()
                    .load(state.backgroundUrl)
                    .into(target);
        }
    }

    @Override
    public void clearAttributes()
    {
        // Besides removing the background, nulling the shared slot makes a load that finishes
        // later fail the URL check in applyResource.
        component.setBackgroundDrawable(null);
        urlHolder[0] = null;
    }

    /**
     * Receives the loaded drawable from Glide and chooses how to set it on the view, based on the
     * style's corner radii, border and tiling values.
     */
    public static class BackgroundTarget extends com.bumptech.glide.request.target.SimpleTarget
    {
        private View view;
        private StyleState attributes;
        private String[] urlHolder;
        private String url;

        BackgroundTarget(View view, StyleState attributes, String[] urlHolder, String url)
        {
            this.view = view;
            this.attributes = attributes;
            this.urlHolder = urlHolder;
            this.url = url;
        }

        /**
         * View.setBackground exists from API 16; older devices use setBackgroundDrawable.
         */
        private void setBackgroundDrawable(Drawable drawable)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                this.view.setBackground(drawable);
            }
            else
            {
                this.view.setBackgroundDrawable(drawable);
            }
        }

        // Updates the style and the URL that a later load result is checked against.
        public void updateSource(StyleState state, String url)
        {
            this.attributes = state;
            this.url = url;
        }

        public void applyResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                  com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation)
        {
            // Drops the result once the shared URL differs from this target's URL, for example
            // after clearAttributes has set it to null.
            if (!TextUtils.equals(urlHolder[0], url))
            {
                return;
            }
            float radius = this.attributes.borderTopLeftRadius;
            // With all four radii at zero the drawable is used without rounding. Any nonzero
            // corner sends it to the rounding path below.
            if (radius == 0 && this.attributes.borderTopRightRadius == 0
                    && this.attributes.borderBottomRightRadius == 0
                    && this.attributes.borderBottomLeftRadius == 0)
            {
                // A plain bitmap result, with property 255 in the style's set props, is rewrapped
                // in a new BitmapDrawable. A repeat value of 0 makes it tile in both axes; any
                // other value leaves it untiled.
                if (resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
                        && this.attributes.setProps.contains(255))
                {
                    int repeat = this.attributes.repeat;
                    Bitmap bitmap = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) (resource)).getBitmap();
                    Drawable drawable = new BitmapDrawable(this.view.getResources(), bitmap);
                    if (repeat == 0)
                    {
                        ((BitmapDrawable) (drawable)).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    }
                    setBackgroundDrawable(drawable);
                    return;
                }
                setBackgroundDrawable(resource);
                return;
            }
            // fromDrawable may return a drawable that is not a RoundedDrawable. Such a result is
            // set as the background without radii or border.
            Drawable roundedDrawable = com.makeramen.roundedimageview.RoundedDrawable.fromDrawable(resource);
            if (roundedDrawable instanceof com.makeramen.roundedimageview.RoundedDrawable)
            {
                com.makeramen.roundedimageview.RoundedDrawable roundDrawable = (com.makeramen.roundedimageview.RoundedDrawable) roundedDrawable;

                try
                {
                    // Arguments go in the order top-left, top-right, bottom-left, bottom-right. If
                    // this throws, the error is logged and the border color and width are still
                    // applied.
                    roundDrawable.setCornerRadius(this.attributes.borderTopLeftRadius,
                            this.attributes.borderTopRightRadius,
                            this.attributes.borderBottomLeftRadius,
                            this.attributes.borderBottomRightRadius);
                }
                catch (Exception e)
                {
                    LegoLog.error("BackgroundImageTarget", NullSafeOps.safeExceptionMessage(e));
                }
                roundDrawable.setBorderColor(this.attributes.borderColor);
                roundDrawable.setBorderWidth(this.attributes.borderWidth);
            }
            setBackgroundDrawable(roundedDrawable);
        }

        @Override
        public void onResourceReady(Object o, com.bumptech.glide.request.animation.GlideAnimation glideAnimation)
        {
            // Glide hands over an untyped Object; the cast assumes this request always delivers
            // GlideDrawable results.
            applyResource((com.bumptech.glide.load.resource.drawable.GlideDrawable) o, glideAnimation);
        }
    }
}
