/*
 * Scenarios that key beginTrackTasks, endTrackTasks and stopTracks.
 */
package com.valdanor.pinduoduo.threadpool;

public enum ThreadScenario {
    Scenerio_Startup, Scenerio_Power, Scenerio_Global, Scenerio_Concurrency
}
