/*
 * Contract for one patrol pass; ReadTestPatrol and PatrolWrapper implement it.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public interface CompPatrol {
    void runPatrol();
}
