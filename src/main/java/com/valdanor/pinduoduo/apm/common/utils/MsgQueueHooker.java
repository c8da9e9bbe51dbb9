/*
 * Reads the main thread's pending message list through reflection on hidden framework fields and
 * renders it as text. The singleton looks up the three fields once when it is created.
 * dumpMessageQueue gets the head message, then follows each message's next link, writing one
 * message per line until the list ends or 50 messages are written.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.lang.reflect.Field;

public class MsgQueueHooker {

  // hidden framework fields, read via reflection
  private Field looperQueueField, messagesField, nextField;
  private static MsgQueueHooker instance = new MsgQueueHooker();

  private MsgQueueHooker() {
    this.looperQueueField = findField(Looper.class, "mQueue");
    this.messagesField = findField(MessageQueue.class, "mMessages");
    this.nextField = findField(Message.class, "next");
  }

  public static MsgQueueHooker getInstance() {
    return instance;
  }

  /**
   * Recurses once per message, so depth is limited to 50. An error formatting one message is
   * logged, and traversal still moves on to the next one.
   */
  private void appendMessages(Message msg, StringBuilder msgs, int count) {
    if (msg == null) {
      Log2.debug("Papm.MsgQueueHooker", "traversalMsgInMsgQueue msg == null");
      return;
    }
    if (count == 50) {
      Log2.debug("Papm.MsgQueueHooker", "traversalMsgInMsgQueue too many msg.");
      return;
    }

    try {
      msgs.append(msg.toString());
      msgs.append("\n");
    }catch (Throwable e){
      Log2.error("Papm.MsgQueueHooker", "traversalMsgInMsgQueue append msg info error.", e);
    }

    try {
      Message next = (Message) nextField.get(msg);
      appendMessages(next, msgs, count + 1);
    } catch (IllegalAccessException e) {
      Log2.error("Papm.MsgQueueHooker", "traversalMsgInMsgQueue error.", e);
    }
  }

  /**
   * Returns null when the field cannot be found or made accessible; the cause is only logged.
   */
  private static Field findField(Class clz, String fieldName) {
    Field field = null;
    try {
      field = clz.getDeclaredField(fieldName);
      if (!field.isAccessible()) {
        field.setAccessible(true);
      }
    } catch (Throwable e) {
      Log2.infoFormat("Papm.MsgQueueHooker", "findField error.", NullSafeOps.safeThrowableMessage(e));
    }
    return field;
  }

  public String dumpMessageQueue() {
    StringBuilder msgs = new StringBuilder();
    Message msg = getMainThreadMessages();
    appendMessages(msg, msgs, 0);
    return msgs.toString();
  }

  /**
   * Returns the head of the main looper's pending list, or null when the queue is empty or the
   * read fails.
   */
  public Message getMainThreadMessages() {
    MessageQueue messageQueue;
    Message msg = null;
    try {
      messageQueue = (MessageQueue) looperQueueField.get(Looper.getMainLooper());
      msg = (Message) messagesField.get(messageQueue);
      Log2.debug("Papm.MsgQueueHooker", "hookMainThreadMsgQueue success");
    } catch (IllegalAccessException e) {
      Log2.error("Papm.MsgQueueHooker", "hookMainThreadMsgQueue error.", e);
    }
    return msg;
  }

  public Field getNextField() {
    return nextField;
  }

}
