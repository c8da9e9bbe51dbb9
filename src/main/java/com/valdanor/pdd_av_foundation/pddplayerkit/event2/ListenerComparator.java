/*
 * Orders components ascending by StateListener state; any other listener counts as state 0, so
 * states 3 and -1 sort as -1, non-state, 3.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.StateListener;

import java.util.Comparator;

public class ListenerComparator implements Comparator<PlayerListener> {
    @Override
    public int compare(PlayerListener left, PlayerListener right) {
        int value1 = 0;
        int value2 = 0;
        if (left instanceof StateListener) {
            value1 = ((StateListener) left).getState();
        }
        if (right instanceof StateListener) {
            value2 = ((StateListener) right).getState();
        }
        // Integer.compare avoids the overflow that subtracting two extreme states could cause.
        return Integer.compare(value1, value2);
    }
}
