/*
 * Response whose result is kept as a raw Gson JsonElement for callers to read.
 */
package com.valdanor.station.printer.enitiy;

import com.google.gson.JsonElement;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ContactBdResponse extends StationBaseHttpEntity {
    public JsonElement result;
}
