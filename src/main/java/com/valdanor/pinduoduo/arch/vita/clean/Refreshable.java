/*
 * Contract for objects that can reload their state on demand.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public interface Refreshable {
    void refresh();
}
