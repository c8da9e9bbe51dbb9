package com.valdanor.station.rural.foundation.Filter.filter_more;

/**
 * Callback that receives a section key and the selected code string.
 */
public interface FilterSelectListener {
    void onSelected(String keyName, String selectedCode);
}
