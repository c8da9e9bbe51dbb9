/*
 * Models one rich-text entry parsed by Gson: a type, texts, colour, icon, click action, comment
 * options, an enrich block, and timing and state fields. The text and enrich_block getters fill in
 * defaults, and getList drops null comment entries in place before returning the list. isValid
 * checks content against the type, and isSupportType tests a type against a static whitelist.
 */
package com.valdanor.pinduoduo.entity.chat;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RichTextItem {
    /**
     * Whitelist used by isSupportType; robot_comment_item passes it, but isValid applies no
     * content rule to that type.
     */
    private static List<String> types = new ArrayList<String>(3) {{
        if (null != this) {
            add("text");
            add("menu_item");
            add("comment_item");
            add("robot_comment_item");
        }
    }};

    private String type;

    private String text;

    private String sub_text;

    private String text_color;

    private String icon;

    private ClickAction click_action;

    private PlaceHolder place_holder;

    private int hide;

    /**
     * Defaults to -1 when the JSON omits expire_time.
     */
    @SerializedName("expire_time")
    private long expireTime = -1;

    @SerializedName("comment_result")
    private int commentResult;

    @SerializedName("auto_exec")
    private int autoExec;

    /**
     * Starts at -1 unless the JSON or setCommentSelected sets it.
     */
    private int commentSelected = -1;

    private boolean complex_ver;

    private int version;
    private List<CommentItem> list;

    private EnrichBlock enrich_block;

    public EnrichBlock getEnrich_block() {
        if (enrich_block == null) {
            enrich_block = new EnrichBlock();
        }
        return enrich_block;
    }

    public String getText_color() {
        return text_color;
    }

    public String getIcon() {
        return icon;
    }

    public int getAutoExec() {
        return autoExec;
    }

    public void setAutoExec(int autoExec) {
        this.autoExec = autoExec;
    }

    public boolean getComplex_ver() {
        return complex_ver;
    }

    public String getSub_text() {
        return sub_text;
    }

    public RichTextItem() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces a null text with an empty string and keeps it, so later calls and isValid see a
     * non-null value.
     */
    public String getText() {
        if (text == null) {
            text = "";
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ClickAction getClick_action() {
        return click_action;
    }

    public void setClick_action(ClickAction click_action) {
        this.click_action = click_action;
    }

    public PlaceHolder getPlaceHolder() {
        return place_holder;
    }

    public void setPlaceHolder(PlaceHolder place_holder) {
        this.place_holder = place_holder;
    }

    /**
     * True when hide is 1 or version is 1 or 2; for example, hide 0 with version 3 returns false.
     */
    public boolean isHide() {
        return hide == 1 || version == 1 || version == 2;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public static class PlaceHolder {

    }


    /**
     * Removes null elements through the iterator, changing the stored list, and returns null when
     * no list was parsed.
     */
    public List<CommentItem> getList() {
        if(list != null && SafeCalls.size(list)> 0){
            Iterator<CommentItem> it = SafeCalls.iterator(list);
            while (it.hasNext()){
                if(it.next() == null){
                    it.remove();
                }
            }
        }
        return list;
    }

    public void setList(List<CommentItem> list) {
        this.list = list;
    }



    public int getCommentSelected() {
        return commentSelected;
    }

    public void setCommentSelected(int commentSelected) {
        this.commentSelected = commentSelected;
    }

    public int getCommentResult() {
        return commentResult;
    }

    public void setCommentResult(int commentResult) {
        this.commentResult = commentResult;
    }

    /**
     * text and menu_item need non-empty text, comment_item needs at least one non-null comment,
     * and any other type is valid; for example, a comment_item whose list is [null] is empty after
     * getList and fails.
     */
    public boolean isValid() {
        boolean result = true;
        if (SafeCalls.equals("text", (Object) type) || SafeCalls.equals("menu_item", (Object) type)) {
            if (TextUtils.isEmpty(getText())) {
                result = false;
            }
        } else if (SafeCalls.equals("comment_item", (Object) type)) {
            if (getList() == null || SafeCalls.size(getList()) <= 0) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isSupportType(String type) {
        if (types != null) {
            return types.contains(type);
        }
        return false;
    }

}
