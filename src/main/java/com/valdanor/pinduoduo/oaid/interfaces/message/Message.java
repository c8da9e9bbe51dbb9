/*
 * A named message that carries a JSON payload built up through put, which prints any JSONException
 * and swallows it instead of passing it to the caller.
 */
package com.valdanor.pinduoduo.oaid.interfaces.message;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
  public String name;
  public final JSONObject payload = new JSONObject();

  public Message() {}

  public Message(String name) {
    this.name = name;
  }

  public void put(String key, Object value) {
    try {
      payload.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
