/*
 * Declares a single no-argument run() callback for tasks without results.
 */
package com.valdanor.pinduoduo.lego;

public interface LegoTask {

    void run();

}
