/*
 * Callbacks for a load's status, its record and its end, keyed by load id and load type.
 */
package com.bumptech.glide.monitor;

import com.bumptech.glide.load.loader.LoadRecord;

public interface DecodeListener {

    /**
     * A shared listener whose callbacks do nothing, for callers that need a listener but want no
     * events.
     */
    DecodeListener EMPTY = new DecodeListener() {
        @Override
        public void onLoadStatus(int status) {

        }

        @Override
        public void onLoadRecord(String bizId, long loadId, LoadRecord record, int loadType) {

        }

        @Override
        public void onLoadEnd(long loadId, LoadRecord record, int loadType) {

        }
    };

    void onLoadStatus(int status);

    void onLoadRecord(String bizId, long loadId, LoadRecord record, int loadType);

    void onLoadEnd(long loadId, LoadRecord record, int loadType);

}
