/*
 * Binds an FAQ chat card from a FaqResponse: robot avatar, title, a stack of question and answer
 * rows built at bind time, two rating buttons and a line of tappable tips. The constructor looks
 * up the views once and caps the scrollable answer area's height. bind then fills the views and
 * sets click listeners that report ChatAction objects through the supplied ResultCallback. Rating
 * clicks go through emitEvents, which sends a "course_rate" action and, when tracking data exists,
 * a separate "track" action. A delayed UI task measures the answer area after layout to decide
 * whether the expand button, which opens ReplyAnswerDialog with the full list, is shown.
 */
package com.valdanor.station.personal.chat.holder;

import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.FaqResponse;
import com.valdanor.station.personal.chat.Message.bean.HelpResponse;
import com.valdanor.station.personal.chat.dialog.ReplyAnswerDialog;
import com.valdanor.station.uikit.util.TextSpanUtils;

import java.util.HashMap;
import java.util.Iterator;

public class AnswerReplyHolder extends TimeHolder {
    private ImageView headerImage;
    private TextView titleText;
    private TextView contentText;
    private ImageView leftImage;
    private TextView leftText;
    private ImageView rightImage;
    private TextView rightText;
    private View leftButton;
    private View rightButton;
    private View expandButton;
    private ViewGroup answerContainer;
    private View answerContent;
    /**
     * Uses the same 60% of display height as the layout cap set in the constructor, and the
     * delayed check in bind compares the measured height against it. The two values must stay
     * equal for the button to appear once the area is capped; on a 2000 px display both are 1200.
     */
    private final int maxAnswerHeight = (int) ((double) ScreenUtil.getDisplayHeight() * 0.6);

    public AnswerReplyHolder(View view) {
        super(view);
        headerImage = view.findViewById(R.id.image_header);
        titleText = view.findViewById(R.id.text_title);
        // Fake bold makes the paint draw the title heavier without needing a bold typeface.
        titleText.getPaint().setFakeBoldText(true);
        contentText = view.findViewById(R.id.text_content);
        // LinkMovementMethod lets the click spans that bind adds to the tip text respond to taps;
        // without it the links are drawn but do nothing.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        leftImage = view.findViewById(R.id.image_left);
        leftText = view.findViewById(R.id.text_left);
        rightImage = view.findViewById(R.id.image_right);
        rightText = view.findViewById(R.id.text_right);
        leftButton = view.findViewById(R.id.layout_left);
        rightButton = view.findViewById(R.id.layout_right);
        expandButton = view.findViewById(R.id.text_expand);
        answerContainer = view.findViewById(R.id.layout_answer);
        answerContent = view.findViewById(R.id.scroll_view);

        // Cap the answer area at 60% of the screen height
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) answerContent.getLayoutParams();
        lp.matchConstraintMaxHeight = (int) ((double) ScreenUtil.getDisplayHeight() * 0.6);
        answerContent.setLayoutParams(lp);
    }

    /**
     * Reports a rating click. It first sends a "course_rate" action carrying the button id in
     * imageUrl and the originating message. Only if the button has tracking data does it then send
     * a "track" action marked handled. With a null callback both are skipped silently, and
     * buttonInfo must be non-null.
     */
    private void emitEvents(final Message message, HelpResponse.ButtonInfo buttonInfo, ResultCallback<ChatAction> actionCallback) {
        final ChatAction action = new ChatAction("course_rate");
        action.imageUrl = buttonInfo.buttonId;
        action.message = message;
        if (actionCallback != null) {
            actionCallback.accept(action);
        }
        if (buttonInfo.trackInfo != null) {
            ChatAction tracker = new ChatAction("track");
            // A new map is filled with the button's entries, so the action does not hold the
            // response's own trackInfo map.
            tracker.trackInfo = new HashMap<>();
            tracker.trackInfo.putAll(buttonInfo.trackInfo);
            tracker.handled = true;
            if (actionCallback != null) {
                actionCallback.accept(tracker);
            }
        }
    }

    /**
     * Returns before touching any view when the response or its data is null. Answer rows are
     * rebuilt on each bind, but buttons and tips are only updated when their data is present, so a
     * reused holder keeps the earlier values for parts the new response lacks.
     */
    public void bind(ChatConfig config, final Message message, final FaqResponse response, final ResultCallback<ChatAction> callback) {
        if (null == response || null == response.data) {
            return;
        }
        NullSafeOps.safeSetText(titleText, response.data.title);
        // The holder is reused across messages, so without this the new rows would be stacked
        // under the previous message's rows.
        answerContainer.removeAllViews();

        if (response.data.answerList != null) {
            // The raw Iterator needs the cast below. Null items are skipped and do not count as
            // the first row.
            Iterator iterator = NullSafeOps.safeListIterator(response.data.answerList);
            boolean first = true;
            while (iterator.hasNext()) {
                FaqResponse.QaItem qaItem = (FaqResponse.QaItem) iterator.next();
                if (qaItem == null) {
                    continue;
                }
                // Dividers go between rows, never before the first drawn one. For three non-null
                // items the container gets question, answer, divider, question, answer, divider,
                // question, answer: six text views and two dividers.
                if (!first) {
                    View dividerView = new View(itemView.getContext());
                    dividerView.setBackgroundColor(0xFFEFEDEE);
                    answerContainer.addView(dividerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dip2px(1.0f)));
                }
                first = false;
                TextView questionView = new TextView(itemView.getContext());
                NullSafeOps.safeSetText(questionView, qaItem.question);
                questionView.setTextColor(0xCC000000);
                questionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
                questionView.setPadding(0, ScreenUtil.dip2px(9.0f), 0, 0);
                answerContainer.addView(questionView);

                TextView answerView = new TextView(itemView.getContext());
                NullSafeOps.safeSetText(answerView, qaItem.answer);
                answerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                answerView.setTextColor(0x66000000);
                answerView.setPadding(0, ScreenUtil.dip2px(2.0f), 0, ScreenUtil.dip2px(9.0f));
                answerContainer.addView(answerView);
            }

            // Show the expand button only once the laid-out answers reach the height cap
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.ACT, "WaiterAnswerReplyHolder#bind", new Runnable() {
                @Override
                public void run() {
                    Logger.i("WaiterAnswerReplyHolder", answerContent.getHeight() + " MAX_ANSWER_HEIGHT " + maxAnswerHeight);
                    // The scroll view is capped at maxAnswerHeight, so its height reaches that
                    // value only when the content is at least as tall as the cap. For example,
                    // 1200 px content on a 2000 px screen shows the button.
                    if (answerContent.getHeight() >= maxAnswerHeight) {
                        NullSafeOps.safeSetVisibility(expandButton, View.VISIBLE);
                    } else {
                        NullSafeOps.safeSetVisibility(expandButton, View.GONE);
                    }
                }
            }, 150);

            // Set only when an answer list exists. The dialog gets the full title and list rather
            // than the height-capped view, and the cast requires the item's context to be a
            // FragmentActivity.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReplyAnswerDialog dialog = new ReplyAnswerDialog();
                    dialog.setData(response.data.title, response.data.answerList);
                    dialog.show(((FragmentActivity) itemView.getContext()).getSupportFragmentManager(), "ReplyAnswerDialog");
                    ChatAction chatAction = new ChatAction("track");
                    chatAction.trackInfo = new HashMap<>();
                    if (response.data.feedBackViewAllTrackInfo != null) {
                        chatAction.trackInfo.putAll(response.data.feedBackViewAllTrackInfo);
                    }
                    chatAction.handled = true;
                    if (callback != null) {
                        callback.accept(chatAction);
                    }
                }
            });

        }

        // The avatar comes from the config rather than the response, so config must be non-null
        // here.
        GlideUtils.with(itemView.getContext()).load(config.robotAvatar).centerCrop().into(headerImage);

        HelpResponse.ButtonInfo buttonInfo = response.data.resolved;
        if (buttonInfo != null) {
            GlideUtils.with(itemView.getContext()).load(buttonInfo.icon).centerCrop().into(leftImage);
            NullSafeOps.safeSetText(leftText, buttonInfo.text);
            // Status 1 and 2 each pick their own text colour and any other value uses the default.
            // Only status 0 leaves the button enabled, so status 2, for example, gets the second
            // colour and a disabled view.
            leftText.setTextColor(buttonInfo.buttonStatus == 1 ? 0xFFE53B43 : (buttonInfo.buttonStatus == 2 ? 0xFFC6C5C6 : 0xCC000000));
            leftButton.setEnabled(buttonInfo.buttonStatus == 0);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads response.data.resolved again at click time, because the local
                    // buttonInfo is reassigned to the unresolved button below.
                    emitEvents(message, response.data.resolved, callback);
                }
            });
        }

        buttonInfo = response.data.unresolved;
        if (buttonInfo != null) {
            GlideUtils.with(itemView.getContext()).load(buttonInfo.icon).centerCrop().into(rightImage);
            NullSafeOps.safeSetText(rightText, buttonInfo.text);
            rightText.setTextColor(buttonInfo.buttonStatus == 1 ? 0xFFE53B43 : (buttonInfo.buttonStatus == 2 ? 0xFFC6C5C6 : 0xCC000000));
            rightButton.setEnabled(buttonInfo.buttonStatus == 0);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitEvents(message, response.data.unresolved, callback);
                }
            });
        }

        // Tips are joined into one spannable with no separator. Null items and items with empty
        // text are dropped, and only tips that have a link get a click span.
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
                            // Navigation runs on every tap; the track action is sent only when the
                            // tip carries tracking data.
                            RouteNavigator.getInstance().navigateByUrl(itemView.getContext(), tipItem.linkUrl);
                            if (tipItem.trackInfo != null) {
                                ChatAction action = new ChatAction("track");
                                action.trackInfo = new HashMap<>();
                                action.trackInfo.putAll(tipItem.trackInfo);
                                action.handled = true;
                                if (callback != null) {
                                    callback.accept(action);
                                }
                            }
                        }
                    };
                    TextSpanUtils.LinkSpan linkSpan = new TextSpanUtils.LinkSpan(itemView.getContext(), "#FF5676E2", onClickListener);
                    // The span covers the whole tip text. SPAN_EXCLUSIVE_EXCLUSIVE keeps it from
                    // growing over text appended after it, so the next tip stays unlinked unless
                    // it has its own span.
                    spannableString.setSpan(linkSpan, 0, NullSafeOps.safeStringLength(tipItem.text),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(spannableString);
            }
            NullSafeOps.safeSetText(contentText, builder);
        }
    }
}
