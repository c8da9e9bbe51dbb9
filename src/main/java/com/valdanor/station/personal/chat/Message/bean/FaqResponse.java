/*
 * Gson bean for an FAQ card that reuses HelpResponse's TipItem and ButtonInfo, so its tip links
 * and its resolved and unresolved buttons parse in the same shape as the help card's. Answers
 * arrive as question and answer pairs. Two tracking maps are kept apart, one under impr_track_info
 * and one for the view-all feedback.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;

import java.util.List;
import java.util.Map;

/**
 * FAQ card response bean.
 */
public class FaqResponse implements BaseInfo {

    @SerializedName("key")
    public String key;

    @SerializedName("data")
    public FaqData data;

    public static class FaqData {
        @SerializedName("title")
        public String title;
        @SerializedName("tip_list")
        public List<HelpResponse.TipItem> tipList;
        @SerializedName("answer_list")
        public List<QaItem> answerList;
        @SerializedName("resolved")
        public HelpResponse.ButtonInfo resolved;
        @SerializedName("unresolved")
        public HelpResponse.ButtonInfo unresolved;
        @SerializedName("impr_track_info")
        public Map<String, String> imprTrackInfo;
        @SerializedName("feed_back_view_all_track_info")
        public Map<String, String> feedBackViewAllTrackInfo;
    }

    public static class QaItem {
        @SerializedName("question")
        public String question;
        @SerializedName("answer")
        public String answer;
    }
}
