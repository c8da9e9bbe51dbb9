/*
 * Runnable returned by the post*WithView methods and accepted by removeCallbacksWithView.
 */
package com.valdanor.pinduoduo.threadpool;

public interface ViewRunnable extends Runnable {
}
