package com.valdanor.pinduoduo.entity.chat;

/**
 * The "info" of a chat message read for its placeholder: the text shown in place of a message
 * this app cannot display (LstMessage.getPlaceHolder).
 */
public class PlaceHolderInfo {
    private String place_holder;

    public String getPlaceHolder() {
        return place_holder;
    }
}
