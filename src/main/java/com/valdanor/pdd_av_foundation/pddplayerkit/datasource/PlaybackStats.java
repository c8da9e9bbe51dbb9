/*
 * Holds a timestamp and a FixedLinkedList history of Long values; both are set only through
 * setters, and the class exposes no getters.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.datasource;

import com.valdanor.pdd_av_fundation.pddplayer.util.FixedLinkedList;

public class PlaybackStats {
    private long timestamp;
    private FixedLinkedList<Long> history;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setHistory(FixedLinkedList<Long> history) {
        this.history = history;
    }
}
