/*
 * Receives one command report: the reporting method name, the caller label and the command text.
 */
package com.valdanor.pinduoduo.exec.control;

public interface MonitorDelegate {

    void report(String methodName,String caller, String command);

}
