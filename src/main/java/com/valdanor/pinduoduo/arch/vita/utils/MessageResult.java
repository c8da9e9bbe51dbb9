/*
 * Carries a success flag and a message as public mutable fields, with a helper that appends
 * further text after a comma separator.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

public class MessageResult {
  public boolean success;
  public String message;

  private MessageResult(boolean success, String message) {
    this.success = success;
    this.message = message;
  }

  public static MessageResult of(boolean success, String message) {
    return new MessageResult(success, message);
  }

  public void appendMessage(String moreMessage) {
    // Example: message "a" followed by appendMessage("b") gives "a, b"; a null message becomes
    // "null, b" through Java string concatenation.
    message += ", " + moreMessage;
  }
}
