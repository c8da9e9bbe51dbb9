/*
 * Search history entry; Gson writes the keys str and type, and also reads b and a.
 */
package com.valdanor.station.biztools.search.history;

import com.google.gson.annotations.SerializedName;

/**
 * 历史记录
 */
public class HistoryItem {
    @SerializedName(value = "str", alternate = "b")
    public String text;

    @SerializedName(value = "type", alternate = "a")
    public int type = 0;

}
