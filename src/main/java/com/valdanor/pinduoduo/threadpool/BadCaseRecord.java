/*
 * Empty marker type; ThreadPoolManager.consumeBadCaseRecord returns it, null by default.
 */
package com.valdanor.pinduoduo.threadpool;

public interface BadCaseRecord {
}
