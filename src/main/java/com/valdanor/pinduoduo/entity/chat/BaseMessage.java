package com.valdanor.pinduoduo.entity.chat;

import java.io.Serializable;

/**
 * Base of the chat message entities (LstMessage): it holds no fields of its own in this app.
 */
public class BaseMessage implements Serializable {
    private static final long serialVersionUID = 1L;
}
