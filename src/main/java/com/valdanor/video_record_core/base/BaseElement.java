/*
 * Base class for a node in a processing graph that passes media frames forward and side data to
 * listeners. Frames come in through consume, which hands them to onFrame, and go out through
 * dispatchFrame to each registered sink. Side data comes in through receiveData into onElementData
 * and goes out through notifyListeners. The sink list and the listener list each have their own
 * fair lock, and status is an atomic integer so that one thread can set it while another reads it.
 * The hook and can* methods here do nothing or return true, so a subclass adds behaviour by
 * overriding them.
 */
package com.valdanor.video_record_core.base;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseElement<T> implements FrameSink, SinkRegistry, ElementListener {

    protected String name = "";
    /**
     * Starts at Default (-1). AtomicInteger makes a set on one thread visible to reads on other
     * threads.
     */
    protected AtomicInteger status = new AtomicInteger(ElementStatus.Default);
    protected ArrayList<FrameSink<MediaFrame>> sinks = new ArrayList<>();
    protected ArrayList<ElementListener<ElementData>> listeners = new ArrayList<>();

    /**
     * Fair locks grant access to the longest-waiting thread, so repeated dispatches do not starve
     * a thread that is adding or removing a sink.
     */
    protected ReentrantLock sinkLock = new ReentrantLock(true);
    protected ReentrantLock listenerLock = new ReentrantLock(true);

    // Status code to readable name, used for logging
    protected HashMap<Integer, String> statusNames = new HashMap<Integer, String>() {{
        put(ElementStatus.Default, "Default");
        put(ElementStatus.Init,    "Init");
        put(ElementStatus.Running, "Running");
        put(ElementStatus.Stop,    "Stop");
        put(ElementStatus.DidStoped,  "DidStoped");
        put(ElementStatus.Error,  "Error");
    }};

    @Override
    public void consume(Object object) {
        // Any argument that is not a MediaFrame fails here with a ClassCastException; null passes
        // the cast and reaches onFrame.
        onFrame((MediaFrame) object);
    }

    @Override
    public int addSink(FrameSink sink) {
        sinkLock.lock();
        // The contains check makes registration idempotent, so a sink added twice still gets each
        // frame once.
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
        sinkLock.unlock();
        return 0;
    }

    /**
     * Removing a sink that was never added does nothing, and like addSink this returns 0 in every
     * case.
     */
    public int removeSink(FrameSink sink) {
        sinkLock.lock();
        if (sinks.contains(sink)) {
            sinks.remove(sink);
        }
        sinkLock.unlock();
        return 0;
    }

    public void addListener(ElementListener listener) {
        listenerLock.lock();
        // Duplicate listeners are ignored, so each notifyListeners call reaches a given listener
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listenerLock.unlock();
    }

    public void removeListener(ElementListener listener) {
        listenerLock.lock();
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        listenerLock.unlock();
    }

    @Override
    public void receiveData(Object object) {
        // Same cast rule as consume, but the argument must be an ElementData.
        onElementData((ElementData) object);
    }

    public void notifyListeners(ElementData data) {
        // Listeners run on the calling thread while listenerLock is held, so an add or remove on
        // another thread waits until every listener has returned; the finally releases the lock
        // even if a listener throws.
        listenerLock.lock();
        try {
            Iterator<ElementListener<ElementData>> iterator = NullSafeOps.safeArrayListIterator(listeners);
            while (iterator.hasNext()) {
                ElementListener<ElementData> item = iterator.next();
                item.receiveData(data);
            }
        } finally {
            listenerLock.unlock();
        }
    }

    public void setStatus(@ElementStatus int status) {
        this.status.set(status);
        // Logs under the element's name, mapping the stored code through statusNames; for example,
        // 1 logs Running.
        Logger.i(name, "setElementStatus: "
                + NullSafeOps.safeHashMapGet(statusNames, this.status.get()));
    }

    /**
     * Sinks are called in the order they were added, synchronously, with sinkLock held; the lock
     * is released even if a sink throws.
     */
    public void dispatchFrame(MediaFrame frame) {
        sinkLock.lock();
        try {
            Iterator<FrameSink<MediaFrame>> iterator = NullSafeOps.safeArrayListIterator(sinks);
            while (iterator.hasNext()) {
                FrameSink<MediaFrame> sink = iterator.next();
                sink.consume(frame);
            }
        } finally {
            sinkLock.unlock();
        }
    }

    /**
     * Does nothing by default, although consume routes every incoming frame here.
     */
    public void onFrame(MediaFrame frame) {
    }

    public void onElementData(ElementData data) {
    }

    /**
     * These validators and can* checks accept everything here, so any caller that relies on them
     * gets true unless a subclass overrides them.
     */
    public boolean isRecordParamsValid(RecordParams params) {
        return true;
    }

    public boolean isIndexedValueValid(IndexedValue indexedValue) {
        return true;
    }

    public boolean canStart() {
        return true;
    }

    public boolean canStop() {
        return true;
    }

    public boolean canSwitch(boolean isPreviewOn) {
        return true;
    }

    public boolean canRelease() {
        return true;
    }

    public void destroy() {
        // Logs at error level only; it does not clear sinks or listeners and does not change
        // status.
        Logger.e(name, "destroy");
    }
}
