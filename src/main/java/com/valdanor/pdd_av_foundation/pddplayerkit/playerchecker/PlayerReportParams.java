package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

/**
 * Plain holder for one report entry; type starts as 1.
 */
public class PlayerReportParams {
    public int type = 1;
    public String name;
    public String value;
    public String extra;
}
