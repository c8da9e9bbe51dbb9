/*
 * Callback for one message event that carries an event code and an id.
 */
package com.valdanor.station.msg.adapter;

import com.valdanor.station.msg.bean.Message;

public interface MessageEventListener {
    void onItemEvent(Message message, int event, long id);
}
