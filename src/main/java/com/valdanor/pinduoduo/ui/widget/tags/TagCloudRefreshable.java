/*
 * Callback the data observer invokes; TagCloudLayout implements it to rebuild its children.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

public interface TagCloudRefreshable {
    void refresh();
}
