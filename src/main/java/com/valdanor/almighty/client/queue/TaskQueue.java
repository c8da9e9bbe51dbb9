/*
 * Contract for a queue of named tasks. execute enqueues a runnable with a label, clear drops
 * pending ones, and TaskEntry pairs the two.
 */
package com.valdanor.almighty.client.queue;

public interface TaskQueue {
    void clear();

    void execute(Runnable runnable, String name);

    public static class TaskEntry {
        public String name;
        public Runnable task;

        public TaskEntry(Runnable runnable, String name) {
            this.task = runnable;
            this.name = name;
        }
    }
}
