/*
 * Keeps result as a raw Gson JsonElement, so callers inspect its shape themselves.
 */
package com.valdanor.station.personal.entity;

import com.google.gson.JsonElement;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ContactBdResponse extends StationBaseHttpEntity {
    public JsonElement result;
}
