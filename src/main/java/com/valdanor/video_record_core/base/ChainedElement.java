/*
 * Links an element to its upstreams: addUpstream subscribes it to each upstream's listener
 * notifications, and connect registers a frame sink on a source.
 */
package com.valdanor.video_record_core.base;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ChainedElement extends BaseElement {

    protected ReentrantLock chainLock = new ReentrantLock();
    protected ArrayList<BaseElement> upstreams = new ArrayList<>();

    public void addUpstream(BaseElement upstream) {
        chainLock.lock();
        // Calling again with the same upstream neither duplicates the entry nor subscribes twice.
        if (!upstreams.contains(upstream)) {
            upstreams.add(upstream);
            upstream.addListener(this);
        }
        chainLock.unlock();
    }

    public void connect(SinkRegistry source, FrameSink sink) {
        source.addSink(sink);
    }
}
