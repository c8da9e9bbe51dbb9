package com.valdanor.pinduoduo.activity.xqc;

import com.valdanor.pinduoduo.activity.base.DurationABConfig;

/**
 * One time window of an oral broadcast: its start and end time and AB key (config JSON
 * "oral_broadcast" entries), valid while its AB key is on and now is inside the window.
 */
public class OralBroadcastTimeModel extends DurationABConfig {
}
