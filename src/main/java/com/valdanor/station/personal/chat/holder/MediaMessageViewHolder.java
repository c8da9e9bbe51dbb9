/*
 * Binds an image or video chat message (type 1 or 14) into a recycled row: the sender avatar, a
 * rounded media picture and the click that asks for a preview. Glide loads each picture into an
 * ImageTarget, whose applyResource resizes the target view to the size MediaHolder.measureDrawable
 * computes before showing the drawable. Clicks never act themselves; they build a ChatAction and
 * pass it to the callback given to bind. For any other message type only the avatar is loaded, and
 * the media views keep whatever state an earlier bind left.
 */
package com.valdanor.station.personal.chat.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.RoundedCornersTransform;
import com.valdanor.pinduoduo.glide.target.ImageTarget;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.ImClient;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.ImageSize;

public class MediaMessageViewHolder extends TimeHolder {

    private ImageView previewImage;
    private ImageView imageView;

    private View playButton;
    private ImageView videoPreview;

    private static final int MAX_MEDIA_SIZE = ScreenUtil.dip2px(140f);

    public MediaMessageViewHolder(View itemView) {
        super(itemView);
        // timeView is declared in TimeHolder; it is assigned here so the superclass can fill in
        // the message time.
        timeView = itemView.findViewById(R.id.tv_msg_time);
        previewImage = itemView.findViewById(R.id.msg_waiter_avatar_image);
        imageView = itemView.findViewById(R.id.msg_media_image);
        playButton = itemView.findViewById(R.id.play_button);
        videoPreview = itemView.findViewById(R.id.first_frame_image);
    }

    public void bind(ChatConfig chatConfig, final Message message, final ResultCallback<ChatAction> callback){
        if(message == null) {
            return;
        }

        // The avatar is loaded for every non-null message, before the type decides which media
        // view to fill.
        GlideUtils.with(itemView.getContext())
                .load(chatConfig.avatar)
                .centerCrop()
                .into(previewImage);

        // image message
        if ((message.getType()) == 1) {
            // Visibility is set on every bind because the holder is reused: the image branch shows
            // imageView and hides the play button, and the video branch does the reverse.
            NullSafeOps.safeSetImageVisibility(imageView, View.VISIBLE);
            NullSafeOps.safeSetViewVisibility(playButton, View.GONE);

            JsonObject imageInfo = message.getInfo();
            // Declared final so the click listener below can capture the URL that this bind
            // loaded.
            final String imageUrl = JsonHelper.getString(imageInfo, "image_url");

            // The placeholder and the error use the same drawable, and corners are rounded by 4dp
            // converted to pixels.
            GlideUtils.with(itemView.getContext())
                    .load(imageUrl)
                    .placeHolder(R.drawable.place_holder_image_fail)
                    .error(R.drawable.place_holder_image_fail)
                    .transform(new RoundedCornersTransform(itemView.getContext(), ScreenUtil.dip2px(4f), 0))
                    .into(new ImageTarget() {
                @Override
                public void showDrawable(Drawable errorDrawable) {
                    // This drawable is set without touching layout params, so the view keeps any
                    // size an earlier bind gave it.
                    imageView.setImageDrawable(errorDrawable);
                }

                @Override
                public void onResourceReady(Object resource) {
                    // Glide hands over an untyped resource; the cast assumes the loaded image is
                    // always a GlideDrawable.
                    applyResource((GlideDrawable) resource);
                }

                public void applyResource(GlideDrawable resource) {
                    if (resource != null) {
                        // The view's width and height are replaced by the measured size before the
                        // drawable is set, so the view is laid out at that size rather than at its
                        // layout size.
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        ImageSize imageSize = MediaHolder.measureDrawable(resource);
                        layoutParams.width = imageSize.getWidth();
                        layoutParams.height = imageSize.getHeight();
                        imageView.setLayoutParams(layoutParams);
                        imageView.setImageDrawable(resource);
                    }
                }
            });

            // Only the remote image URL goes to the callback, under an "image_preview" action.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatAction chatAction = new ChatAction("image_preview");
                    chatAction.imageUrl = imageUrl;
                    callback.accept(chatAction);
                }
            });
        // video message
        } else if ((message.getType()) == 14) {
            NullSafeOps.safeSetImageVisibility(imageView, View.GONE);
            NullSafeOps.safeSetViewVisibility(playButton, View.VISIBLE);

            JsonObject videoInfo = message.getInfo();
            // The preview picture sits in a nested "preview" object under "url", while
            // "download_url" is read from the top level of the same info object.
            final JsonObject previewInfo = JsonHelper.getJsonObject(videoInfo, "preview");
            String imageUrl = JsonHelper.getString(previewInfo, "url");

            final String downloadUrl = JsonHelper.getString(videoInfo, "download_url");

            GlideUtils.with(itemView.getContext())
                    .load(imageUrl)
                    .placeHolder(R.drawable.place_holder_image_fail)
                    .error(R.drawable.place_holder_image_fail)
                    .transform(new RoundedCornersTransform(itemView.getContext(), ScreenUtil.dip2px(4f), 0))
                    .into(new ImageTarget() {
                @Override
                public void showDrawable(Drawable errorDrawable) {
                    // As in the image branch, placeholder and error drawables leave the preview's
                    // layout size unchanged.
                    videoPreview.setImageDrawable(errorDrawable);
                }

                @Override
                public void onResourceReady(Object resource) {
                    applyResource((GlideDrawable) resource);
                }

                public void applyResource(GlideDrawable resource) {
                    if (resource != null) {
                        ViewGroup.LayoutParams layoutParams = videoPreview.getLayoutParams();
                        ImageSize imageSize = MediaHolder.measureDrawable(resource);
                        layoutParams.width = imageSize.getWidth();
                        layoutParams.height = imageSize.getHeight();
                        videoPreview.setLayoutParams(layoutParams);
                        videoPreview.setImageDrawable(resource);
                    }
                }
            });

            // The click is on the play button, not on the preview picture.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The local file name is built from the message id and ImClient.getPddUid();
                    // for message id "123" and uid "456", localPath is "123_456.mp4".
                    String viewReplaceL = message.getMsgId() + "_" + ImClient.getPddUid();
                    String localPath = viewReplaceL + ".mp4";
                    ChatAction chatAction = new ChatAction("video_preview");
                    // ChatAction's imageUrl field carries the local file path and videoUrl the
                    // remote download URL.
                    chatAction.imageUrl = localPath;
                    chatAction.videoUrl = downloadUrl;
                    callback.accept(chatAction);
                }
            });
        }
    }
}
