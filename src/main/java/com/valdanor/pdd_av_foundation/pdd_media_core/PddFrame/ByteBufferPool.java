/*
 * Process-wide pool of direct ByteBuffers that lets a released buffer serve a later request of the
 * same size. acquireBuffer reuses a free entry whose limit matches, or allocates a new one, and
 * then records it in the busy map under its key. releaseBuffer moves that key from busy to free.
 * Both maps evict their oldest insertion when over their caps, and one ReentrantLock guards the
 * maps, the caps and the counters.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ByteBufferPool {
    /**
     * Volatile so the double-checked null test in getInstance sees a fully built pool from any
     * thread.
     */
    private static volatile ByteBufferPool instance = null;

    /**
     * Default 1, so at most one released buffer waits for reuse. With 0, releaseBuffer adds the
     * entry and then evicts it as the oldest, so nothing is ever reused.
     */
    private int maxFreePoolSize = 1;

    private ReentrantLock lock = new ReentrantLock();
    private LinkedHashMap<Integer, BufferEntry> freeBufferPool = null;
    private LinkedHashMap<Integer, BufferEntry> busyBufferPool = null;

    private boolean limitBusyPool = false;

    public static class BufferEntry {
        public Integer key;
        public ByteBuffer buffer;
    }

    public static ByteBufferPool getInstance() {
        if (null == instance) {
            synchronized (ByteBufferPool.class) {
                if (null == instance) {
                    instance = new ByteBufferPool();
                }
            }
        }
        return instance;
    }

    public void setMaxFreePoolSize(int maxFreePoolSize) {
        this.lock.lock();
        this.maxFreePoolSize = maxFreePoolSize;
        this.lock.unlock();
    }

    public void setLimitBusyPool(boolean limitBusyPool) {
        this.lock.lock();
        this.limitBusyPool = limitBusyPool;
        this.lock.unlock();
    }

    /**
     * Forgets every entry, busy ones included, so keys handed out before clear are only logged as
     * unknown when released later.
     */
    public void clear() {
        this.lock.lock();
        if (null != this.freeBufferPool) {
            Logger.i("ByteBufferPool", "clear freeBufferPoolSize: " + freeBufferPool.size() );
            this.freeBufferPool.clear();
            this.freeBufferPool = null;
        }
        if (null != this.busyBufferPool) {
            Logger.i("ByteBufferPool", "clear busyBufferPoolSize: " + busyBufferPool.size());
            this.busyBufferPool.clear();
            this.busyBufferPool = null;
        }

        Logger.i("ByteBufferPool", "clear saveAllocateTimes: " + saveAllocateTimes + "  needAllocateTimes: " + needAllocateTimes);
        saveAllocateTimes = 0;
        needAllocateTimes = 0;
        this.lock.unlock();
    }

    /**
     * Reuse and allocation counters, logged and reset to zero by clear.
     */
    private long saveAllocateTimes = 0;
    private long needAllocateTimes = 0;
    /**
     * Matches on the buffer's exact limit, so a request for 4096 skips a free 8192 buffer and
     * allocates. A reused buffer comes back with whatever position and contents it had when
     * released.
     */
    public BufferEntry acquireBuffer(int size) {
        this.lock.lock();
        BufferEntry byteBuffer = null;
        Integer hashKey = null;
        if (null != this.freeBufferPool && this.freeBufferPool.size() > 0) {
            Iterator<Integer> iterator = this.freeBufferPool.keySet().iterator();
            while (iterator.hasNext()) {
                hashKey = iterator.next();
                byteBuffer = this.freeBufferPool.get(hashKey);
                if (null != byteBuffer) {
                    if (byteBuffer.buffer.limit() == size) {
                        iterator.remove();
                        saveAllocateTimes++;
                        break;
                    }
                }
                // Reset so that a non-matching last entry is not taken as a hit when the loop
                // ends.
                byteBuffer = null;
            }
        }

        if (null == byteBuffer) {
            byteBuffer = new BufferEntry();
            // The key is the handle callers later pass to releaseBuffer.
            byteBuffer.key = NullSafeOps.safeObjectHashCode(byteBuffer);
            byteBuffer.buffer = ByteBuffer.allocateDirect(size);
            needAllocateTimes++;
        }

        if (null == this.busyBufferPool) {
            this.busyBufferPool = new LinkedHashMap<Integer, BufferEntry>();
        }
        if (null != this.busyBufferPool) {
            this.busyBufferPool.put(byteBuffer.key, byteBuffer);
            // Over the cap (10 when limitBusyPool is set, 5 otherwise), the oldest busy entry is
            // forgotten: its holder keeps the buffer, but releasing that key later only logs a
            // warning.
            if (limitBusyPool) {
                if (this.busyBufferPool.size() > 10) {
                    Logger.e("ByteBufferPool", "busyBufferPool too large");
                    Iterator<Integer> iterator = this.busyBufferPool.keySet().iterator();
                    this.busyBufferPool.remove(iterator.next());
                }
            }
            else {
                if (this.busyBufferPool.size() > 5) {
                    Logger.w("ByteBufferPool", "busyBufferPool get max size !");
                    Iterator<Integer> iterator = this.busyBufferPool.keySet().iterator();
                    this.busyBufferPool.remove(iterator.next());
                }
            }
        }
        this.lock.unlock();

        return byteBuffer;
    }

    public void releaseBuffer(Integer hand) {
        // Checked before taking the lock; the check is repeated under the lock below.
        if (null == this.busyBufferPool) {
            return;
        }
        if (null == hand) {
            return;
        }

        this.lock.lock();
        if (null != this.busyBufferPool
                && this.busyBufferPool.size() > 0
                && this.busyBufferPool.containsKey(hand)) {
            BufferEntry byteBuffer = this.busyBufferPool.get(hand);
                if (null == this.freeBufferPool) {
                    this.freeBufferPool = new LinkedHashMap<Integer, BufferEntry>();
                }
                if (null != this.freeBufferPool) {
                    this.freeBufferPool.put(hand, byteBuffer);
                    // With the default cap of 1, releasing a second buffer evicts the first one
                    // released, leaving only the newest.
                    if (this.freeBufferPool.size() > maxFreePoolSize) {
                        Logger.w("ByteBufferPool", "freeBufferPool get max size !");
                        Iterator<Integer> iterator = this.freeBufferPool.keySet().iterator();
                        this.freeBufferPool.remove(iterator.next());
                    }
                }
                this.busyBufferPool.remove(hand);
        }
        else {
            // Reached for a key that is not busy, including one already released or evicted from
            // the busy map.
            Logger.w("ByteBufferPool", "setByteBufferFree fail hash: " + hand);
        }

        this.lock.unlock();
    }
}
