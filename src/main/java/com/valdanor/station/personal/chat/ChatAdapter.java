/*
 * Backs the chat RecyclerView with a list of Message objects, showing each one at an adapter
 * position one past its list index because position 0 is left to the LoadMoreAdapter base.
 * getItemViewType picks a numeric view type from the message type, the template key in its info
 * JSON and the sender. onCreateViewHolder turns that number into a holder, and onBindViewHolder
 * parses the info into the bean that holder expects and binds it. The prepend, append, update and
 * remove methods change the list, hand it to setItems and send the matching notify calls.
 * appendMessages also reports card exposures through trackConsumer, mostly only for msgIds that
 * MessageEventListener placed in trackedMsgIds, so setCallbacks must run before any append.
 */
package com.valdanor.station.personal.chat;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.ButtonResponse;
import com.valdanor.station.personal.chat.Message.bean.CommentCard;
import com.valdanor.station.personal.chat.Message.bean.CourseCardResponse;
import com.valdanor.station.personal.chat.Message.bean.FaqResponse;
import com.valdanor.station.personal.chat.Message.bean.HelpResponse;
import com.valdanor.station.personal.chat.Message.bean.LegoResponse;
import com.valdanor.station.personal.chat.holder.CourseCardHolder;
import com.valdanor.station.personal.chat.holder.ContactHolder;
import com.valdanor.station.personal.chat.holder.AnswerReplyHolder;
import com.valdanor.station.personal.chat.holder.CommonButtonHolder;
import com.valdanor.station.personal.chat.holder.ImageSummaryHolder;
import com.valdanor.station.personal.chat.holder.LegoHolder;
import com.valdanor.station.personal.chat.holder.MediaHolder;
import com.valdanor.station.personal.chat.holder.MediaMessageViewHolder;
import com.valdanor.station.personal.chat.holder.RateViewHolder;
import com.valdanor.station.personal.chat.holder.SummaryViewHolder;
import com.valdanor.station.personal.chat.holder.TimeHolder;
import com.valdanor.station.personal.chat.holder.WaiterQuestionViewHolder;
import com.valdanor.station.personal.chat.util.ChatMediaUtils;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 聊天适配器
 */
public class ChatAdapter extends LoadMoreAdapter<Message> {
    /**
     * Backing list in display order, where index i is shown at adapter position i + 1; it is
     * passed to setItems after every change so the base class sees the same contents.
     */
    private List<Message> messages;
    private Runnable refreshCallback;
    /**
     * Receives the ChatActions that holders raise as well as the exposure reports built in
     * appendMessages.
     */
    private ResultCallback<ChatAction> trackConsumer;
    /**
     * Hash blacklist for Lego templates, loaded from ChatMediaUtils the first time a template
     * needs it and then reused for as long as the adapter lives.
     */
    private List<String> templateHashes;
    /**
     * Chat configuration passed to most holder bind calls; it stays null until setChatInfo is
     * called.
     */
    private ChatConfig chatInfo;
    /**
     * Message ids still waiting for an exposure report: MessageEventListener adds each newly
     * arrived id, and appendMessages removes an id once its card has been reported, so the same
     * card is not reported twice.
     */
    public Set<String> trackedMsgIds;

    public ChatAdapter() {
        messages = new ArrayList<>();
        trackedMsgIds = new HashSet<>();
    }

    @Override
    public int getItemViewType(int position) {
        // A nonzero type from the base class means the position belongs to it, such as the
        // load-more row, so it is returned unchanged.
        int superType = super.getItemViewType(position);
        if (superType != 0) return superType;

        // The list index is one less than the position; safeListGet gives null when that index is
        // out of range, which ends in the default type 5.
        Message message = NullSafeOps.safeListGet(messages,position -1);
        if (message != null) {
            // 64: 模板卡片, 50: 评价, 0/1/14: 文本/图片/视频
            if (message.getType() == 64) {
                // The template key picks the card layout: the link template gives 1, contact 2,
                // course answer 8 and feedback answer 9.
                String type = JsonHelper.getString(message.getInfo(), "key");
                if (NullSafeOps.safeStringEquals("mdkd_custom_service_link_template", type)) {
                    return 1;
                } else if (NullSafeOps.safeStringEquals("mdkd_contact_custom_service_template", type)) {
                    return 2;
                } else if (NullSafeOps.safeStringEquals("mdkd_course_answer_template", type)) {
                    return 8;
                } else if(NullSafeOps.safeStringEquals("mdkd-feed-back-answer-template", type)) {
                    return 9;
                } else if (AbUtils.isChatLegoEnabled()) {
                    JsonObject template = JsonHelper.getJsonObject(message.getInfo(), "template");
                    // 版本和黑名单不满足条件，采用解析失败
                    String version = JsonHelper.getString(template, "min_version");
                    String main = JsonHelper.getString(template, "main");
                    String hash = JsonHelper.getString(template, "hash");
                    if (templateHashes == null) {
                        templateHashes = ChatMediaUtils.getMsgBlackList();
                    }
                    if (!TextUtils.isEmpty(main) && !VersionUtils.versionCompare(VersionUtils.getVersionName(), version)
                            && !templateHashes.contains(hash)) {
                        return 99;
                    }
                }

                // Checked after the Lego branch, so this key yields 10 only when the template did
                // not already qualify as a Lego card.
                if(NullSafeOps.safeStringEquals("dsd-reception-preclose-card", type)) {
                    return 10;
                }
            } else if (message.getType() == 50) {
                return 7;
            } else if (message.getType() == 0
                    || message.getType() == 1
                    || message.getType() == 14) {
                // Text, image and video are split by sender: own text gives 3 and own media 4,
                // while text from a sender with host id "9" gives 5 and media from such a sender
                // 6. For example, the user's own image (type 1) gives 4, which builds a
                // MediaHolder.
                User user = User.decodeToUser(message.getFromUniqueId());
                String currentUid = ImClient.getPddUid();
                if (!TextUtils.isEmpty(currentUid)) {
                    if (NullSafeOps.safeStringEquals(currentUid, user.getUid())) {
                        // 用户自己发出去的消息
                        return
                                message.getType() == 0 ?
                                3
                                : 4;
                    }
                    if (NullSafeOps.safeStringEquals("9", user.getHostId())) {
                        if (message.getType() == 0) {
                            return 5;
                        }
                        return 6;
                    }
                }
            }

            // Anything not matched above, including template messages with an unknown key, ends
            // here and is typed by sender alone: own messages get 3 and the rest get 5.
            Logger.i("ChatAdapter", "unknown type" + message);
            User user = User.decodeToUser(message.getFromUniqueId());
            String currentUid = ImClient.getPddUid();
            if (!TextUtils.isEmpty(currentUid)) {
                if (NullSafeOps.safeStringEquals(currentUid, user.getUid())) {
                    return 3;
                }

                if (NullSafeOps.safeStringEquals("9", user.getHostId())) {
                    return 5;
                }
            }
        }

        // A null message, or an empty current uid, also lands on 5, the waiter text layout.
        return 5;
    }

    /**
     * Must be called before appendMessages, which calls both callbacks.
     */
    public void setCallbacks(ResultCallback<ChatAction> trackConsumer, Runnable refreshCallback) {
        this.trackConsumer = trackConsumer;
        this.refreshCallback = refreshCallback;
    }

    public void setChatInfo(ChatConfig chatInfo) {
        this.chatInfo = chatInfo;
    }

    /**
     * Inserts older messages at the head; the inserted range starts at adapter position 1, just
     * past the base row, so the existing rows shift down without a full rebind.
     */
    public void prependMessages(List<Message> messageList) {
        if (messageList == null || messageList.isEmpty()) return;


        messages.addAll(0, messageList);
        this.setItems(messages);

        notifyItemRangeInserted(1, NullSafeOps.safeListSize(messageList));
    }

    /**
     * Adds messages at the tail, rebinds every row, runs refreshCallback, and then reports
     * exposures only for the template cards in this new batch.
     */
    public void appendMessages(List<Message> messageList) {
        if (messageList == null) return;

        messages.addAll(messageList);
        this.setItems(messages);

        notifyDataSetChanged();
        refreshCallback.run();

        // 上报消息卡片曝光
        Iterator iterator = NullSafeOps.safeListIterator(messageList);
        while (iterator.hasNext()) {
            Message message = (Message) iterator.next();
            if (message == null) continue;
            if (message.getType() == 64) {
                String key = JsonHelper.getString(message.getInfo(), "key");
                // Contact cards are reported on every append regardless of trackedMsgIds, with a
                // fixed element id in imageUrl.
                if (NullSafeOps.safeStringEquals("mdkd_contact_custom_service_template", key)) {
                    ChatAction chatAction = new ChatAction("track");
                    chatAction.imageUrl = "8520005";
                    chatAction.handled = false;
                    trackConsumer.accept(chatAction);
                } else if (NullSafeOps.safeStringEquals("mdkd_custom_service_link_template", key)) {
                    CourseCardResponse info = message.getInfo(CourseCardResponse.class);
                    if (info == null) continue;
                    if (info.data == null || info.data.content == null) continue;
                    // Link cards are reported only while their msgId is still in trackedMsgIds; an
                    // early continue above this line leaves the id in the set.
                    if (!trackedMsgIds.contains(message.getMsgId())) continue;

                    // One report for each icon that has trackInfo, using its page_el_sn as the
                    // element id.
                    if (info.data.content.iconList != null) {
                        Iterator iconIterator = NullSafeOps.safeListIterator(info.data.content.iconList);
                        while (iconIterator.hasNext()) {
                            CourseCardResponse.CourseIcon icon = (CourseCardResponse.CourseIcon) iconIterator.next();
                            ChatAction chatAction = new ChatAction("track");
                            if (icon.trackInfo != null) {
                                chatAction.imageUrl = (String) NullSafeOps.safeMapGet(icon.trackInfo, "page_el_sn");
                                chatAction.handled = false;
                                trackConsumer.accept(chatAction);
                            }
                        }
                    }

                    // One report for each course with a non-empty courseId; course_id is put first
                    // and courseTrackInfo is copied over it afterwards, so a course_id key inside
                    // courseTrackInfo takes precedence.
                    if (info.data.content.courseTrackInfo != null) {
                        if (info.data.content.courseSortList != null) {
                            Iterator sortIterator = NullSafeOps.safeListIterator(info.data.content.courseSortList);
                            while (sortIterator.hasNext()) {
                                CourseCardResponse.CourseSortTab courseSort = (CourseCardResponse.CourseSortTab) sortIterator.next();
                                if (courseSort == null || courseSort.courseList == null) continue;
                                Iterator courseIterator = NullSafeOps.safeListIterator(courseSort.courseList);
                                while (courseIterator.hasNext()) {
                                    CourseCardResponse.CourseItem courseItem = (CourseCardResponse.CourseItem) courseIterator.next();
                                    if (courseItem == null) continue;
                                    if (TextUtils.isEmpty(courseItem.courseId)) continue;

                                    ChatAction chatAction = new ChatAction("track");
                                    chatAction.trackInfo = new HashMap<>();
                                    NullSafeOps.safeMapPut(chatAction.trackInfo, "course_id", courseItem.courseId);
                                    chatAction.trackInfo.putAll(info.data.content.courseTrackInfo);
                                    chatAction.handled = false;
                                    trackConsumer.accept(chatAction);
                                }
                            }
                        }
                    }
                    // Dropping the id after reporting keeps a later append of the same message
                    // from reporting it again.
                    trackedMsgIds.remove(message.getMsgId());
                } else if (NullSafeOps.safeStringEquals("mdkd_course_answer_template", key)) {
                    HelpResponse info = message.getInfo(HelpResponse.class);
                    // The id check comes first, so an untracked message is skipped before its info
                    // is examined.
                    if (!trackedMsgIds.contains(message.getMsgId())) continue;
                    if (info == null) continue;
                    if (info.data == null) continue;
                    if (TextUtils.isEmpty(info.data.courseId)) continue;
                    if (info.data.trackInfo == null) continue;

                    ChatAction chatAction = new ChatAction("track");
                    chatAction.trackInfo = new HashMap<>();
                    // Same order as the link card: course_id first, then the card's own trackInfo,
                    // which overrides any course_id key it contains.
                    NullSafeOps.safeMapPut(chatAction.trackInfo, "course_id", info.data.courseId);
                    chatAction.trackInfo.putAll(info.data.trackInfo);
                    chatAction.handled = false;
                    if (trackConsumer != null) trackConsumer.accept(chatAction);
                    trackedMsgIds.remove(message.getMsgId());
                } else if (NullSafeOps.safeStringEquals("mdkd-feed-back-answer-template", key)) {
                    FaqResponse info = message.getInfo(FaqResponse.class);
                    if (!trackedMsgIds.contains(message.getMsgId())) continue;
                    if (info == null) continue;
                    if (info.data == null) continue;
                    if (info.data.imprTrackInfo == null) continue;

                    ChatAction chatAction = new ChatAction("track");
                    chatAction.trackInfo = new HashMap<>();
                    // Feedback cards carry ready-made impression parameters, which are reported
                    // unchanged.
                    chatAction.trackInfo.putAll(info.data.imprTrackInfo);
                    chatAction.handled = false;
                    if (trackConsumer != null) trackConsumer.accept(chatAction);

                    trackedMsgIds.remove(message.getMsgId());
                }
            }
        }
    }

    /**
     * Replaces each existing entry whose id equals that of a listed message and notifies its
     * position i + 1. The nested scan costs the list size times the update size; entries with a
     * null id are never replaced, and updates with no match are ignored.
     */
    public void updateMessages(List<Message> messageList) {
        if (messageList == null) return;
        for (int i = 0; i < NullSafeOps.safeListSize(messages); i++) {
            Message self = NullSafeOps.safeListGet(messages, i);
            if (self == null) continue;
            Iterator iterator = NullSafeOps.safeListIterator(messageList);
            while (iterator.hasNext()) {
                Message message = (Message) iterator.next();
                if (message == null) continue;
                if (self.getId() == null) continue;
                if (self.getId().equals(message.getId())) {
                    // The break keeps the first matching update, so if messageList holds
                    // duplicates, the earlier one wins.
                    messages.set(i, message);
                    notifyItemChanged(i+1);
                    break;
                }
            }
        }
        this.setItems(messages);
    }

    public void removeMessages(List<Message> messageList) {
        if (messageList == null) return;
        // pos follows the adapter position of the current entry: it starts at 0 and gains 1 on
        // each step, which gives the one-row offset.
        int pos = 0;
        for (Iterator iterator = NullSafeOps.safeListIterator(messages); iterator.hasNext(); ) {
            pos += 1;
            Message self = (Message) iterator.next();
            if (self == null) continue;

            Iterator removeIterator = NullSafeOps.safeListIterator(messageList);
            while (removeIterator.hasNext()) {
                Message m = (Message) removeIterator.next();
                if (m == null) continue;

                if (self.getId() == null) continue;
                if (self.getId().equals(m.getId())) {
                    // Removing through the iterator lets the list shrink while it is being walked.
                    iterator.remove();
                    // With a list of [A, B, C] and A removed, pos is 1 when A goes and then drops
                    // to 0, so B, now first, is counted as 1 again, which is its new position.
                    notifyItemRemoved(pos);
                    // the next message moves up into this position
                    pos -= 1;
                    break;
                }
            }
        }
        this.setItems(messages);
    }

    public Message findMessageByMsgId(String msgId) {
        // Linear scan that returns the first message with an equal msgId, or null when the id is
        // empty or nothing matches.
        if (TextUtils.isEmpty(msgId)) return null;

        for (int i = 0; i < NullSafeOps.safeListSize(messages); i++) {
            Message m = NullSafeOps.safeListGet(messages, i);
            if (m == null) continue;

            if (NullSafeOps.safeStringEquals(msgId, m.getMsgId())) {
                return m;
            }
        }

        return null;
    }

    public Message getFirstMessage() {
        // Null when the list is empty; prependMessages puts batches at index 0, so this is the
        // head of the most recently prepended batch.
        return NullSafeOps.safeListSize(messages) > 0 ? NullSafeOps.safeListGet(messages, 0) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Position 0 belongs to the base class, which has already bound it above.
        if (position < 1) return;

        Message curMessage = NullSafeOps.safeListGet(messages, position -1);
        if (curMessage == null) {
            Logger.e("ChatAdapter", "onBindViewHolder message null"+ position);
            return;
        }
        Message lastMessage = null;
        // The previous message's time is passed to TimeHolder together with the current message;
        // for the first message, or when the previous entry is null, it stays 0.
        if (position >= 2)  lastMessage = NullSafeOps.safeListGet(messages, position -2);

        long lastTime = 0;
        if (lastMessage != null) lastTime = lastMessage.getTime();

        // This check stands apart from the chain below, so a holder that is a TimeHolder still
        // gets its type-specific bind.
        if (holder instanceof TimeHolder) {
            ((TimeHolder)holder).bindTime(curMessage, lastTime);
        }
        // The first matching instanceof wins, and each branch parses the info into the bean its
        // holder expects; for example, both welcome and contact cards read a CourseCardResponse.
        if (holder instanceof WaiterQuestionViewHolder) {
            CourseCardResponse info = curMessage.getInfo(CourseCardResponse.class);
            ((WaiterQuestionViewHolder)holder).bind(chatInfo, info, curMessage, trackConsumer);
        } else if (holder instanceof ContactHolder) {
            CourseCardResponse info = curMessage.getInfo(CourseCardResponse.class);
            ((ContactHolder)holder).bind(chatInfo, info, trackConsumer);
        }
        else if (holder instanceof LegoHolder) {
            LegoResponse info = curMessage.getInfo(LegoResponse.class);
            ((LegoHolder)holder).bind(chatInfo, info, curMessage, trackConsumer);
        }
        else if(holder instanceof CommonButtonHolder) {
            ButtonResponse info = curMessage.getInfo(ButtonResponse.class);
            ((CommonButtonHolder)holder).bind(chatInfo, info, curMessage, trackConsumer);
        }
        else if (holder instanceof ImageSummaryHolder) {
            ((ImageSummaryHolder)holder).bind(chatInfo, curMessage, trackConsumer);
        } else if (holder instanceof SummaryViewHolder) {
            ((SummaryViewHolder)holder).bind(chatInfo, curMessage);
        } else if (holder instanceof RateViewHolder) {
            // Rate cards parse the raw info JSON with JSONFormatUtils instead of
            // Message.getInfo(Class).
            CommentCard card = JSONFormatUtils.fromJson(curMessage.getInfo(), CommentCard.class);
            ((RateViewHolder)holder).bind(card, curMessage.getMsgId(), trackConsumer);
        } else if (holder instanceof MediaMessageViewHolder) {
            ((MediaMessageViewHolder)holder).bind(chatInfo, curMessage, trackConsumer);
        } else if (holder instanceof MediaHolder) {
            ((MediaHolder)holder).bind(chatInfo, curMessage, trackConsumer);
        } else if (holder instanceof CourseCardHolder) {
            HelpResponse helpResponse = curMessage.getInfo(HelpResponse.class);
            ((CourseCardHolder)holder).bind(chatInfo, curMessage, helpResponse, trackConsumer);
        } else if (holder instanceof AnswerReplyHolder) {
            FaqResponse faqResponse = curMessage.getInfo(FaqResponse.class);
            ((AnswerReplyHolder)holder).bind(chatInfo, curMessage, faqResponse, trackConsumer);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder baseHolder = super.onCreateViewHolder(parent, viewType);
        // Types the base class creates are returned before any chat layout is inflated.
        if (baseHolder != null) return baseHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each number here must match the type that getItemViewType returns for the same message
        // kind.
        if (viewType == 1) {
            return new WaiterQuestionViewHolder(inflater.inflate(R.layout.chat_waiter_welcome_holder, parent, false));
        } else if (viewType == 2) {
            return new ContactHolder(inflater.inflate(R.layout.chat_waiter_connect, parent, false));
        } else if (viewType == 3) {
            return new ImageSummaryHolder(inflater.inflate(R.layout.chat_user_text_holder, parent, false));
        } else if (viewType == 5) {
            return new SummaryViewHolder(inflater.inflate(R.layout.chat_waiter_text_holder, parent, false));
        } else if (viewType == 7) {
            return new RateViewHolder(inflater.inflate(R.layout.chat_waiter_rate, parent, false));
        } else if (viewType == 4) {
            return new MediaHolder(inflater.inflate(R.layout.chat_user_image, parent, false));
        } else if (viewType == 6) {
            return new MediaMessageViewHolder(inflater.inflate(R.layout.chat_waiter_image, parent, false));
        } else if (viewType == 8) {
            return new CourseCardHolder(inflater.inflate(R.layout.chat_waiter_answer_holder, parent, false));
        } else if (viewType == 9) {
            return new AnswerReplyHolder(inflater.inflate(R.layout.chat_waiter_answer_reply_holder, parent, false));
        } else if(viewType == 10) {
            return new CommonButtonHolder(inflater.inflate(R.layout.chat_waiter_finish_holder, parent, false));
        } else if(viewType == 99) {
            return new LegoHolder(inflater.inflate(R.layout.chat_waiter_lego_view, parent, false));
        } else  {
            return new ImageSummaryHolder(inflater.inflate(R.layout.chat_user_text_holder, parent, false));
        }
    }
}
