package com.valdanor.pinduoduo.entity.chat;

import java.io.Serializable;

/**
 * One side of a chat message (LstMessage from / to): its role ("user", "mall_cs") and id.
 */
public class ChatParticipant implements Serializable {
    private static final long serialVersionUID = 1L;

    private String role;
    private String id;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
