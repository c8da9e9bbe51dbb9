/*
 * Mutable event that a holder hands to a ResultCallback. The constructor sets type, such as
 * "resend", and the holder fills only the fields that action needs.
 */
package com.valdanor.station.personal.chat.Message.bean;

import com.valdanor.pinduoduo.datasdk.model.Message;

import java.util.Map;

public class ChatAction {
    public Map<String, String> trackInfo;
    public String type;
    public String imageUrl;
    public String videoUrl;
    public Message message;
    public Map<String, Object> extras;
    public boolean handled;

    public ChatAction(String type) {
        this.type = type;
    }
}
