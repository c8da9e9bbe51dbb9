/*
 * Declares one action that takes no arguments and returns nothing.
 */
package com.valdanor.station.appinit.service;

public interface XlogTask {
     void execute();
}
