package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

/**
 * Plain holder for one report entry; type starts as 1.
 */
public class PlayerReportParams {
    public int type = 1;
    public String name;
    public String value;
    public String extra;
    // the session a report belongs to: its log tag, play scenario (mode) and business (PlayerSession fills them)
    public String tag;
    public int mode;
    public String businessId;
    public String subBusinessId;
}
