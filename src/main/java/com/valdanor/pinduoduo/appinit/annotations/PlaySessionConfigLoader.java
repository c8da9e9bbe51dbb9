package com.valdanor.pinduoduo.appinit.annotations;

/**
 * Priority of a task in the init annotations (taskPriority()); UNKNOWN when a task gives none.
 */
public enum PlaySessionConfigLoader {
    UNKNOWN
}
