package com.valdanor.pinduoduo.lego.v8.view.bridge;

import org.json.JSONObject;

/**
 * Contract for a view the Lego engine can resize, refresh, flush and read data and style from.
 */
public interface LegoViewBridge {
    void setSize(int w, int h);
    void refresh();
    String getTag();
    boolean isEnabled();
    void flush();
    JSONObject getData();
    JSONObject getStyle();

    /** Disables (true) or enables (false) the input. */
    void setProperty(boolean disabled);
}
