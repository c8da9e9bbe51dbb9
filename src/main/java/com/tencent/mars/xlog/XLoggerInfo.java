/*
 * Holds one log entry's fields; string fields start empty and numeric ones start at zero.
 */
package com.tencent.mars.xlog;

public class XLoggerInfo {
    public int level;
    public long time;
    public String biz = "";
    public String tag = "";
    public String filename = "";
    public String funcname = "";
    public int line;
    public int pid;
    public long tid;
    public long maintid;
    public String log = "";
}
