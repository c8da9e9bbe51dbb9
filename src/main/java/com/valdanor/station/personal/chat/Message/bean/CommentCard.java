/*
 * Gson bean for a comment card: a title, one featured comment and a list of further comments, each
 * with an icon, text and button id; no logic, and missing keys stay null.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentCard {
    @SerializedName("title")
    public String title;
    @SerializedName("comment")
    public CommentItem comment;
    @SerializedName("comment_list")
    public List<CommentItem> commentList;

    public static class CommentItem {
        @SerializedName("icon")
        public String icon;
        @SerializedName("text")
        public String text;
        @SerializedName("button_id")
        public String buttonId;
    }
}
