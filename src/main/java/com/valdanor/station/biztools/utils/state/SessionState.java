/*
 * One shared instance holding flag, tag and text; reset clears tag and text, keeping flag.
 */
package com.valdanor.station.biztools.utils.state;

/**
 * 会话级别的状态
 * 生命周期和APP一样
 */
public class SessionState {
    public static final SessionState INSTANCE = new SessionState();

    public boolean flag;
    public String tag;
    public String text;

    public void reset() {
        text = null;
        tag = null;
    }
}
