/*
 * Footer list entry whose status, one of the LoadMoreStatus values, picks how the footer looks.
 */
package com.valdanor.station.uikit.adapter;

public class LoadMoreItem {

    public int status;

    public LoadMoreItem(@LoadMoreStatus int status) {
        this.status = status;
    }
}
