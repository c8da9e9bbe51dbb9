/*
 * Feature switches that Gson reads from the keys named in each SerializedName. Every switch
 * defaults to false, so a missing key leaves that feature off. The anr cause switch is checked
 * before the three per-source switches.
 */
package com.valdanor.pinduoduo.apm.anr.cause;

import com.google.gson.annotations.SerializedName;

public class AnrCauseConfig {
    @SerializedName("enable_anr_cause_parse")
    public boolean anrCauseParse = false;

    @SerializedName("enable_msg_log_cause_parse")
    public boolean msgLogCauseParse = false;

    @SerializedName("enable_pending_message_cause_parse")
    public boolean pendingMessageCauseParse = false;

    @SerializedName("enable_thread_stack_cause_parse")
    public boolean threadStackCauseParse = false;

    @SerializedName("enable_main_thread_stack_replace")
    public boolean mainThreadStackReplace = false;

}
