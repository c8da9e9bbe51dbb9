/*
 * Callback contract through which a receiver is handed a Message.
 */
package com.valdanor.pinduoduo.oaid.interfaces.message;

public interface MessageReceiver {
  void onReceive(Message message);
}
