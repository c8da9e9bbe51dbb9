/*
 * Synchronized FIFO singly linked through PendingPost.next with head and tail pointers; enqueue
 * appends and wakes waiters, and poll removes the head.
 */
package com.valdanor.pinduoduo.basekit.message.c;

import com.valdanor.core.log.Logger;

/**
 * @ClassName: PendingPostQueue
 */
final class PendingPostQueue {

    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            Logger.e("PendingPostQueue", "null cannot be enqueued");
            return;
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            head = tail = pendingPost;
        } else {
            // A head without a tail is an inconsistent state, so the post is logged and not added.
            Logger.e("PendingPostQueue", "Head present, but no tail");
            return;
        }
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }


    synchronized PendingPost pollWithTimeout(int maxMillisToWait) throws InterruptedException {
        // Waits only once and only if the queue is empty; a timeout, a spurious wake or another
        // consumer winning can still yield null.
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }
}
