/*
 * Declares a single boolean query about the kind of process currently running.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IRuntimeInfo {
    boolean isTitanProcess();
}
