/*
 * Contract for sending a Message together with an isUserScene flag.
 */
package com.valdanor.pinduoduo.oaid.interfaces.message;

public interface IMessageCenter {
  void send(Message message, boolean isUserScene);
}
