/*
 * Adapter that leaves request configs untouched and accepts every URL, returning true with an
 * empty message.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.util.Pair;

public class NoOpNetAdapter extends NetAdapterBase {

    @Override
    public void prepareRequest(RequestConfig requestConfig) {
    }

    @Override
    public Pair<Boolean, String> checkUrl(String urlStr) {
        return new Pair<>(true, "");
    }
}
