/*
 * Wraps one collection card: an id, a type code, its GoodsCollectionData and raw p_rec JSON.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.JsonElement;

public class GoodsCollectionEntity {
  public String id;
  public int type;
  public GoodsCollectionData data;
  public JsonElement p_rec;
}
