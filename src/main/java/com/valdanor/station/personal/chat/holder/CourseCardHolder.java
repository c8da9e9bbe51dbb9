/*
 * Binds a course help card from a HelpResponse: bold title, course name, robot avatar, a tappable
 * course area, two rating buttons and a line of linked tips. Each click navigates, reports
 * ChatAction objects through the callback, or both. Rating clicks go through emitEvents, which
 * sends a "course_rate" action and, when tracking data exists, a "track" action. Every track
 * action built here starts with the course id under "course_id" and then merges the item's own
 * tracking map.
 */
package com.valdanor.station.personal.chat.holder;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.HelpResponse;
import com.valdanor.station.uikit.util.TextSpanUtils;

import java.util.HashMap;
import java.util.Iterator;

public class CourseCardHolder extends TimeHolder {
    private ImageView headerImage;
    private TextView titleText;
    private TextView descText;
    private TextView contentText;
    private ImageView leftImage;
    private TextView leftText;
    private ImageView rightImage;
    private TextView rightText;
    private View leftButton;
    private View rightButton;
    /**
     * Tapping this area opens response.data.courseUrl and may also send a track action.
     */
    private View trackView;

    public CourseCardHolder(View view) {
        super(view);
        headerImage = view.findViewById(R.id.image_header);
        titleText = view.findViewById(R.id.text_title);
        // Fake bold makes the paint draw the title heavier without needing a bold typeface.
        titleText.getPaint().setFakeBoldText(true);
        descText = view.findViewById(R.id.text_desc);
        contentText = view.findViewById(R.id.text_content);
        // Needed so the click spans added to the tip text in bind react to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        leftImage = view.findViewById(R.id.image_left);
        leftText = view.findViewById(R.id.text_left);
        rightImage = view.findViewById(R.id.image_right);
        rightText = view.findViewById(R.id.text_right);
        leftButton = view.findViewById(R.id.layout_left);
        rightButton = view.findViewById(R.id.layout_right);
        trackView = view.findViewById(R.id.layout_track);
    }

    /**
     * Sends "course_rate" with the button id and the message. When the button has tracking data it
     * also sends a "track" action marked handled. courseId is put first and putAll follows, so a
     * "course_id" key in the button's own trackInfo wins: courseId "A" with trackInfo {course_id:
     * "B"} ends up as "B".
     */
    private void emitEvents(final Message message, HelpResponse.ButtonInfo buttonInfo, String courseId, ResultCallback<ChatAction> actionCallback) {
        final ChatAction action = new ChatAction("course_rate");
        action.imageUrl = buttonInfo.buttonId;
        action.message = message;
        if (actionCallback != null) {
            actionCallback.accept(action);
        }
        if (buttonInfo.trackInfo != null){
            ChatAction tracker = new ChatAction("track");
            tracker.trackInfo = new HashMap<>();
            NullSafeOps.safeMapPut(tracker.trackInfo, "course_id", courseId);
            tracker.trackInfo.putAll(buttonInfo.trackInfo);
            tracker.handled = true;
            if (actionCallback != null) {
                actionCallback.accept(tracker);
            }
        }
    }

    public void bind(ChatConfig config, final Message message, final HelpResponse response, final ResultCallback<ChatAction> callback) {
        // Returns before any view is touched when the response or its data is null.
        if (null == response || null == response.data) {
            return;
        }
        NullSafeOps.safeSetText(titleText, response.data.title);
        NullSafeOps.safeSetText(descText, response.data.courseName);

        // Replaced on every bind and reads response.data when tapped. Navigation happens whether
        // or not tracking data exists; the track action is sent only when it does.
        trackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), response.data.courseUrl);
                if (response.data.trackInfo != null) {
                    ChatAction action = new ChatAction("track");
                    action.trackInfo = new HashMap<>();
                    NullSafeOps.safeMapPut(action.trackInfo, "course_id", response.data.courseId);
                    action.trackInfo.putAll(response.data.trackInfo);
                    action.handled = true;
                    if (callback != null) {
                        callback.accept(action);
                    }
                }
            }
        });

        // The avatar comes from the config, so config must be non-null.
        GlideUtils.with(itemView.getContext()).load(config.robotAvatar).centerCrop().into(headerImage);

        // Status 1 and 2 get their own colours; only status 0 is clickable
        HelpResponse.ButtonInfo buttonInfo = response.data.resolved;
        if (buttonInfo != null) {
            GlideUtils.with(itemView.getContext()).load(buttonInfo.icon).centerCrop().into(leftImage);
            NullSafeOps.safeSetText(leftText, buttonInfo.text);
            // Any status other than 1 or 2, including 0, falls through to the default text colour.
            leftText.setTextColor(buttonInfo.buttonStatus == 1 ? 0xFFE53B43 : (buttonInfo.buttonStatus == 2 ? 0xFFC6C5C6 : 0xCC000000));
            leftButton.setEnabled(buttonInfo.buttonStatus == 0);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads response.data.resolved at click time, because the local buttonInfo is
                    // reassigned to the unresolved button below.
                    emitEvents(message, response.data.resolved, response.data.courseId, callback);
                }
            });
        }

        // When the response has no unresolved button, the image, text and listener from a previous
        // bind stay on the right side.
        buttonInfo = response.data.unresolved;
        if (buttonInfo != null) {
            GlideUtils.with(itemView.getContext()).load(buttonInfo.icon).centerCrop().into(rightImage);
            NullSafeOps.safeSetText(rightText, buttonInfo.text);
            rightText.setTextColor(buttonInfo.buttonStatus == 1 ? 0xFFE53B43 : (buttonInfo.buttonStatus == 2 ? 0xFFC6C5C6 : 0xCC000000));
            rightButton.setEnabled(buttonInfo.buttonStatus == 0);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitEvents(message, response.data.unresolved, response.data.courseId, callback);
                }
            });
        }

        // Tips are joined with no separator. Null items and items with empty text are dropped, and
        // only linked tips get a click span.
        if (null != response.data.tipList) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            Iterator iterator = NullSafeOps.safeListIterator(response.data.tipList);
            while (iterator.hasNext()) {
                final HelpResponse.TipItem tipItem = (HelpResponse.TipItem) iterator.next();
                if (tipItem == null || TextUtils.isEmpty(tipItem.text)) {
                    continue;
                }

                SpannableString spannableString = new SpannableString(tipItem.text);
                if (!TextUtils.isEmpty(tipItem.linkUrl)) {
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), tipItem.linkUrl);
                            if (tipItem.trackInfo != null) {
                                ChatAction action = new ChatAction("track");
                                action.trackInfo = new HashMap<>();
                                // The course id goes in first and the tip's trackInfo is merged
                                // after it, so a tip's own "course_id" replaces it.
                                NullSafeOps.safeMapPut(action.trackInfo, "course_id", response.data.courseId);
                                action.trackInfo.putAll(tipItem.trackInfo);
                                action.handled = true;
                                if (callback != null) {
                                    callback.accept(action);
                                }
                            }

                        }
                    };
                    TextSpanUtils.LinkSpan linkSpan = new TextSpanUtils.LinkSpan(itemView.getContext(), "#FF5676E2", onClickListener);
                    // The span covers the whole tip, and the exclusive flags keep it from
                    // extending onto tips appended afterwards.
                    spannableString.setSpan(linkSpan, 0, NullSafeOps.safeStringLength(tipItem.text),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(spannableString);
            }
            // Set only when a tip list exists; otherwise contentText keeps the text from the
            // holder's previous bind.
            NullSafeOps.safeSetText(contentText, builder);
        }
    }
}
