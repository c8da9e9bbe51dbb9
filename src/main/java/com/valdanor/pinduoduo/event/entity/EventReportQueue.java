/*
 * Keeps report items in a doubly linked list, indexed by log id in a HashMap, so removal by id
 * takes constant time instead of a scan. Every add or remove updates both the links and the index,
 * and size is read from the index, so the two must stay in step. A null item, an empty log id or a
 * log id already present is silently dropped, which keeps ids unique. Iteration runs from head to
 * tail, starting at the head as it stands when iterator() is called.
 */
package com.valdanor.pinduoduo.event.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventReportQueue implements Iterable<EventReportItem> {

    private Node head;
    private Node tail;

    /**
     * Maps each log id to the node that holds the item with that id.
     */
    private Map<String, Node> nodeIndex;

    class EventReportIterator implements Iterator<EventReportItem> {

        Node cursor = head;

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        /**
         * Advances before returning, so the cursor already points past the item handed out.
         */
        @Override
        public EventReportItem next() {
            Node current = cursor;
            cursor = current.next;
            return current.event;
        }
    }

    public EventReportQueue() {
        nodeIndex = new HashMap<>();
    }

    private static class Node {

        EventReportItem event;
        Node next;
        Node prev;

        Node(Node prev, EventReportItem event, Node next) {
            this.event = event;
            this.next = next;
            this.prev = prev;
        }
    }

    public void removeAll(List<String> requestIds) {

        Iterator iterator = NullSafeOps.safeListIterator(requestIds);
        while (iterator.hasNext()) {
            remove((String) iterator.next());
        }
    }

    /**
     * Unlinks the node by patching its neighbours: with no previous node the head moves, and with
     * no next node the tail moves. Removing the only node therefore leaves both null.
     */
    public void remove(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        Node node = NullSafeOps.safeMapGet(this.nodeIndex, requestId);
        if (node == null) {
            return;
        }

        if (node.prev != null) {
            node.prev.next = node.next;
        } else {
            head = node.next;
        }


        if (node.next != null) {
            node.next.prev = node.prev;
        } else {
            tail = node.prev;
        }

        nodeIndex.remove(requestId);

    }

    public void addFirst(EventReportItem e) {
        if (e == null) {
            return;
        }

        String requestId = e.getLogId();
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        if (nodeIndex.containsKey(requestId)) {
            return;
        }

        // Links the new node in front of the old head; on an empty queue it also becomes the tail.
        Node newNode = new Node(null, e, this.head);
        Node temp = this.head;

        if (temp != null) {
            temp.prev = newNode;
        }

        head = newNode;
        if (tail == null) {
            tail = newNode;
        }

        NullSafeOps.safeMapPut(nodeIndex, requestId, newNode);
    }

    public void addLast(EventReportItem e) {
        if (e == null) {
            return;
        }

        String requestId = e.getLogId();
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        if (nodeIndex.containsKey(requestId)) {
            return;
        }

        Node newNode = new Node(tail, e, null);
        Node temp = tail;

        if (temp != null) {
            temp.next = newNode;
        }
        tail = newNode;
        if (head == null) {
            head = newNode;
        }
        NullSafeOps.safeMapPut(nodeIndex, requestId, newNode);
    }

    public int size() {
        return NullSafeOps.safeMapSize(nodeIndex);
    }

    /**
     * Walks count nodes from the head, dropping their index entries, then makes the first
     * surviving node the new head. Example: A,B,C with count 2 leaves C as both head and tail. A
     * count beyond the size empties the queue, and zero or a negative count leaves it unchanged.
     */
    public void removeFirst(int count) {
        Node node = head;
        while (count > 0 && node != null) {
            String requestId = node.event.getLogId();
            nodeIndex.remove(requestId);
            Node temp = node.next;

            node = temp;
            count--;
        }

        if (node != null) {
            node.prev = null;
        } else {
            tail = null;
        }

        head = node;
    }

    /**
     * Mirror of removeFirst, working from the tail: A,B,C with count 1 leaves A,B, and B.next is
     * cleared.
     */
    public void removeLast(int count) {
        Node node = tail;
        while (count > 0 && node != null) {
            String requestId = node.event.getLogId();
            nodeIndex.remove(requestId);

            Node temp = node.prev;

            node = temp;
            count--;
        }

        if (node != null) {
            node.next = null;
        } else {
            head = null;
        }

        tail = node;
    }

    public boolean contains(EventReportItem e) {
        if (e == null) {
            return false;
        }

        String requestId = e.getLogId();
        if (TextUtils.isEmpty(requestId)) {
            return false;
        }

        return nodeIndex.containsKey(requestId);
    }

    public void clear() {
        nodeIndex.clear();
        head = null;
        tail = null;
    }

    @Override
    public Iterator<EventReportItem> iterator() {
        return new EventReportIterator();
    }
}
