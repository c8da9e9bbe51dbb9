package com.valdanor.pinduoduo.lego.bundle;

import android.view.View;

import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.LayoutManagerHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps which positions of one section are on screen and tells the listener of each change, from
 * the visible range the layout manager reports after each layout pass and scroll.
 */
class VisibilityTracker {
    private final Set<Integer> visible = new HashSet<>();
    private VisibilityLayoutHelper.VisibilityListener listener;

    void setListener(VisibilityLayoutHelper.VisibilityListener listener) {
        this.listener = listener;
    }

    void update(LayoutHelper section, int firstVisible, int lastVisible, LayoutManagerHelper helper) {
        if (listener == null) {
            return;
        }
        int from = Math.max(firstVisible, section.getRangeStart());
        int to = Math.min(lastVisible, section.getRangeEnd());
        if (firstVisible < 0 || lastVisible < 0) {
            to = from - 1;
        }
        Iterator<Integer> iterator = visible.iterator();
        while (iterator.hasNext()) {
            int position = iterator.next();
            if (position < from || position > to) {
                iterator.remove();
                listener.onItemInvisible(position, helper.findViewByPosition(position));
            }
        }
        for (int position = from; position <= to; position++) {
            if (visible.add(position)) {
                View view = helper.findViewByPosition(position);
                listener.onItemVisible(position, view);
            }
        }
    }
}
