/*
 * Holds the per-instance sequence counter that EventReporter and TimerReporter increment before
 * each upload.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

public class BaseReporter {
    //事件序列
    protected int sequence;
}
