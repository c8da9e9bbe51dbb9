/*
 * Holds one push: an integer type code and its JSON payload object.
 */
package com.valdanor.pinduoduo.datasdk.sync.bean;

import com.google.gson.JsonObject;

public class PushMessage {
  public int push_type;
  public JsonObject push_data;
}
