/*
 * Holds one comment option: its display text and the click action it triggers.
 */
package com.valdanor.pinduoduo.entity.chat;

public class CommentItem {
    private String text;

    private ClickAction click_action;

    public String getText() {
        return text;
    }

    public ClickAction getClick_action() {
        return click_action;
    }
}
