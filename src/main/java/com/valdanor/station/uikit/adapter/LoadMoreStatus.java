/*
 * Footer states (hidden, loading, no more data, network error), used as int status codes.
 */
package com.valdanor.station.uikit.adapter;

public @interface LoadMoreStatus {
    int LOADMORE_STATUS_GONE = 0;
    int LOADMORE_STATUS_LOADING = 1;
    int LOADMORE_STATUS_NOMORE = 2;
    int LOADMORE_STATUS_ERROR = 3;
}
