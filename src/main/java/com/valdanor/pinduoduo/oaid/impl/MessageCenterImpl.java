/*
 * Accepts messages without delivering them: send ignores both the message and the sync flag and
 * returns at once.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.message.IMessageCenter;
import com.valdanor.pinduoduo.oaid.interfaces.message.Message;

public class MessageCenterImpl implements IMessageCenter {
    @Override
    public void send(Message msgType, boolean sync) {

    }
}
