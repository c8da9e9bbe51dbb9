/*
 * Holds the sequence counter that each subclass pre-increments per report.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

public class PDDPlayerBaseReporter {
    protected int mSequenceId;
}
