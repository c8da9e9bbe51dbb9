/*
 * Single-method contract for running one update pass through execute.
 */
package com.valdanor.pinduoduo.arch.vita.module;

/**
 * 更新器
 */
public interface VitaUpdater {
    void execute();
}
