/*
 * Pooled registration record for one MessageReceiver, held weakly or strongly, plus the ThreadMode
 * to deliver on. Callers take an entry with obtain, fill it with init, read it through getReceiver
 * and getThreadMode, and return it with recycle. recycle clears both references and restores the
 * weak-reference and MAIN_ORDERED defaults.
 */
package com.valdanor.pinduoduo.basekit.message.d;

import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.message.b.ObjectPool;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;

import java.lang.ref.WeakReference;

/**
 * @Description: 接收器注册信息
 * @ClassName: ReceiverEntry
 */
public class ReceiverEntry {

    public static final ThreadMode DEFAULT_THREAD_MODE = ThreadMode.MAIN_ORDERED;

    private static final ObjectPool<ReceiverEntry> POOL = new ObjectPool<ReceiverEntry>() {
        @Override
        public ReceiverEntry create() {
            return newEntry();
        }

        @Override
        public void reset(ReceiverEntry item) {
            resetEntry(item);
        }

        public ReceiverEntry newEntry() {
            return new ReceiverEntry();
        }

        public void resetEntry(ReceiverEntry entry) {
            entry.strongReceiver = null;
            entry.weakReceiver = null;
            entry.threadMode = DEFAULT_THREAD_MODE;
            entry.weakRef = true;
        }
    };

    private MessageReceiver strongReceiver;

    private WeakReference<MessageReceiver> weakReceiver;

    /**
     * Selects which of the two reference fields getReceiver reads.
     */
    private boolean weakRef = true;

    private ThreadMode threadMode = DEFAULT_THREAD_MODE;

    public String tag;

    ReceiverEntry() {

    }

    public static ReceiverEntry obtain() {
        return POOL.obtain();
    }

    /**
     * Sets only the field that matches needWeakRef; the other stays as reset left it.
     */
    public void init(MessageReceiver receiver, boolean needWeakRef, ThreadMode mode) {
        weakRef = needWeakRef;
        if (needWeakRef) {
            weakReceiver = new WeakReference<>(receiver);
        } else {
            strongReceiver = receiver;
        }
        this.threadMode = mode;
    }

    public MessageReceiver getReceiver() {
        if (weakRef) {
            // Returns null once the receiver has been garbage-collected, or when a weak entry was
            // never given a receiver.
            return weakReceiver != null ? weakReceiver.get() : null;
        }
        return strongReceiver;
    }

    public ThreadMode getThreadMode() {

        return threadMode;
    }

    public void recycle() {
        POOL.recycle(this);
    }
}
