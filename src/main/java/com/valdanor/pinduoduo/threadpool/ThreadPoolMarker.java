/*
 * Empty type that getCurrentThreadTask returns, null by default.
 */
package com.valdanor.pinduoduo.threadpool;

public class ThreadPoolMarker {
}
