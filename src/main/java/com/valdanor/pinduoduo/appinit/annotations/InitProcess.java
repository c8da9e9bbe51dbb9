package com.valdanor.pinduoduo.appinit.annotations;

/**
 * Processes named by the init annotations' process(); no annotated task names one yet, so no
 * process is listed.
 */
public enum InitProcess {
}
