/*
 * Binds a chat row that shows either an image (message type 1) or a video thumbnail with a play
 * control (type 14), plus an avatar, a status indicator and, through TimeHolder, a time label.
 * bind first clears whatever a recycled row may still hold, then sets the status indicator, then
 * loads the media through Glide and sizes the view from the loaded drawable with measureDrawable.
 * Taps become ChatAction events ("resend", "image_preview", "video_preview") passed to the
 * caller's callback. The spinner animator is created once per holder and reused across binds.
 */
package com.valdanor.station.personal.chat.holder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.RoundedCornersTransform;
import com.valdanor.pinduoduo.glide.target.ImageCallback;
import com.valdanor.station.R;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.ImageMessage;
import com.valdanor.station.personal.chat.Message.VideoMessage;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.ImageSize;

public class MediaHolder extends TimeHolder {
    /**
     * Bounding square for thumbnails: 144dp in pixels, computed once when the class loads and used
     * by both the decode size and measureDrawable.
     */
    private static final int thumbSize = ScreenUtil.dip2px(144f);
    private ImageView avatarView;
    private ImageView imageView;
    private View playView;
    private ImageView videoThumbView;
    /**
     * Created on the first status-0 bind and kept for later binds; it is cancelled at the start of
     * every bind so a recycled row does not keep spinning.
     */
    private ObjectAnimator loadingAnimator;
    private View resendView;
    private View loadingView;

    public MediaHolder(View itemView) {
        super(itemView);
        timeView = (TextView) itemView.findViewById(R.id.time);
        avatarView = (ImageView) itemView.findViewById(R.id.avatar);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        playView = itemView.findViewById(R.id.play);
        videoThumbView = (ImageView) itemView.findViewById(R.id.video_thumb);
        resendView = itemView.findViewById(R.id.resend_status);
        loadingView = itemView.findViewById(R.id.loading_status);
    }

    public void bind(ChatConfig config, final Message message, final ResultCallback<ChatAction> callback) {
        if (message == null) {
            return;
        }
        // Clears any earlier load for this view and drops its drawable, so a recycled row starts
        // blank before the new image arrives.
        GlideUtils.clear(imageView);
        imageView.setImageDrawable(null);
        GlideUtils.with(itemView.getContext()).load(config.cacheVersion).centerCrop().into(avatarView);
        //loading
        NullSafeOps.safeSetViewVisibility(loadingView, View.GONE);
        //resend
        NullSafeOps.safeSetViewVisibility(resendView, View.GONE);

        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }

        // Status 0 shows the spinner and status 2 the resend control; any other status leaves both
        // hidden after the resets above.
        if (message.getStatus() == 0) {
            if (loadingAnimator == null) {
                // One full 360-degree turn every 700 ms, repeated without end at constant speed
                // through the linear interpolator.
                loadingAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 360F).setDuration(700L);
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                loadingAnimator.setInterpolator(new LinearInterpolator());
            }
            loadingAnimator.start();

            NullSafeOps.safeSetViewVisibility(loadingView, View.VISIBLE);
        } else if (message.getStatus() == 2) {
            NullSafeOps.safeSetViewVisibility(resendView, View.VISIBLE);
            // The listener captures this bind's message, so a tap resends the message shown now,
            // not one from an earlier bind.
            resendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAction action = new ChatAction("resend");
                    action.message = message;
                    callback.accept(action);
                }
            });
        }

        if (message.getType() == 1) {
            NullSafeOps.safeSetImageVisibility(imageView, View.VISIBLE);
            NullSafeOps.safeSetViewVisibility(playView, View.GONE);
            // info is parsed as ImageInfo2; if parsing yields null, url stays null.
            ImageMessage.ImageInfo2 imageInfo2 = JsonUtil.fromJson(message.getInfo(), ImageMessage.ImageInfo2.class);
            final String url;
            if (imageInfo2 != null) {
                url = imageInfo2.imageUrl;
            } else {
                url = null;
            }
            Object model = url;
            // With no URL the failure placeholder resource itself becomes the model, so the row
            // shows that image instead of a stale one.
            if (model == null) {
                model = R.drawable.place_holder_image_fail;
            }
            // Decodes within the thumbSize square and rounds corners by 4dp; the placeholder and
            // the error image are the same failure drawable.
            GlideUtils.with(itemView.getContext())
                    .load(model)
                    .placeHolder(R.drawable.place_holder_image_fail)
                    .error(R.drawable.place_holder_image_fail)
                    .decodeDesiredSize(thumbSize, thumbSize)
                    .transform(new RoundedCornersTransform(itemView.getContext(), ScreenUtil.dip2px(4), 0))
                    .into(new ImageCallback() {
                        @Override
                        public void onLoadPlaceholder(Drawable drawable) {
                            // The placeholder is set as it is, without resizing the view.
                            imageView.setImageDrawable(drawable);
                        }

                        @Override
                        public void onResourceReady(Object o) {
                            applyResource((GlideDrawable) o);
                        }

                        public void applyResource(GlideDrawable d) {
                            // Resizes the view to the aspect-fit size from measureDrawable before
                            // setting the drawable, so the longer side is at most thumbSize.
                            if (d != null) {
                                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                ImageSize size = measureDrawable(d);
                                lp.width = size.getWidth();
                                lp.height = size.getHeight();
                                imageView.setLayoutParams(lp);
                                imageView.setImageDrawable(d);
                            }
                        }
                    });
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAction action = new ChatAction("image_preview");
                    // url is null when info did not parse, and the action then carries that null.
                    action.imageUrl = url;
                    callback.accept(action);
                }
            });
        } else if (message.getType() == 14) {
            // Video rows hide the image view and show the play control; the thumbnail goes into
            // videoThumbView instead.
            NullSafeOps.safeSetImageVisibility(imageView, View.GONE);
            NullSafeOps.safeSetViewVisibility(playView, View.VISIBLE);
            VideoMessage.VideoInfoEntity videoInfo = JsonUtil.fromJson(message.getInfo(), VideoMessage.VideoInfoEntity.class);
            String url = null;
            String thumbUrl = null;
            if (videoInfo != null) {
                // The preview URL becomes the thumbnail and the download URL the played video;
                // either stays null when info or its preview is missing.
                if (videoInfo.getPreview() != null) {
                    thumbUrl = videoInfo.getPreview().getUrl();
                }
                url = videoInfo.getVideoDownloadUrl();
            }
            Object model = thumbUrl;
            if (model == null) {
                model = R.drawable.place_holder_image_fail;
            }
            // Copied into a final local so the click listener below can capture it.
            final String videoUrl = url;
            GlideUtils.with(itemView.getContext())
                    .load(model)
                    .placeHolder(R.drawable.place_holder_image_fail)
                    .error(R.drawable.place_holder_image_fail)
                    .decodeDesiredSize(thumbSize, thumbSize)
                    .transform(new RoundedCornersTransform(itemView.getContext(), ScreenUtil.dip2px(4), 0))
                    .into(new ImageCallback() {
                        @Override
                        public void onLoadPlaceholder(Drawable drawable) {
                            videoThumbView.setImageDrawable(drawable);
                        }

                        @Override
                        public void onResourceReady(Object o) {
                            applyResource((GlideDrawable) o);
                        }

                        public void applyResource(GlideDrawable d) {
                            if (d != null) {
                                ViewGroup.LayoutParams lp = videoThumbView.getLayoutParams();
                                ImageSize size = measureDrawable(d);
                                lp.width = size.getWidth();
                                lp.height = size.getHeight();
                                videoThumbView.setLayoutParams(lp);
                                videoThumbView.setImageDrawable(d);
                            }
                        }
                    });
            // For video only the play control is clickable; it sends video_preview with the
            // download URL.
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAction action = new ChatAction("video_preview");
                    action.videoUrl = videoUrl;
                    callback.accept(action);
                }
            });
        }
    }

    /**
     * Fits the drawable's intrinsic size into a thumbSize square while keeping the aspect ratio:
     * the longer side becomes thumbSize and the other scales to match. With thumbSize 432, a
     * 400x200 image gives x = 432 and y = 432 / 400 * 200 = 216. A 200x400 image gives 216 x 432,
     * and a square image takes the else branch to 432 x 432.
     */
    public static ImageSize measureDrawable(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        int x, y;
        if (w > h) {
            x = thumbSize;
            y = (int) (thumbSize * 1F / w * h);
        } else {
            y = thumbSize;
            x = (int) (thumbSize * 1F / h * w);
        }
        return new ImageSize(x, y);
    }
}
