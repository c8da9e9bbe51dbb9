/*
 * Singleton that collects one ANR's data through setters (time, foreground flag, message log,
 * pending messages, thread stacks). It turns that data into an AnrCause by trying up to three
 * pluggable parsers in a fixed order. Config and parsers come lazily from CrashPlugin's callback
 * on the first parseAnrCause or replaceMainThreadStack call and are kept after that. The expected
 * order is: set the data, parse, then reset. reset drops anrTime to -1, so parseAnrCause returns
 * null until a new time is set.
 */
package com.valdanor.pinduoduo.apm.anr.cause;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.anr.CatonItem;
import com.valdanor.pinduoduo.apm.anr.cause.parser.MsgLogCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.PendingMessageCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.ThreadStackCauseParser;
import com.valdanor.pinduoduo.apm.crash.callback.PluginCallback;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

import java.util.Iterator;
import java.util.List;

public class AnrCauseParseHelper {

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private volatile static AnrCauseParseHelper instance;

    private boolean foreground;
    /**
     * Zero or a negative value means no ANR data is recorded; reset sets it to -1.
     */
    private long anrTime = 0L;
    private String msgLog;
    private String[] pendingMessages;
    private List<CatonItem> threadStacks;

    private AnrCauseConfig config;
    private MsgLogCauseParser msgLogParser;
    private PendingMessageCauseParser pendingMessageParser;
    private ThreadStackCauseParser threadStackParser;


    private AnrCauseParseHelper() {
    }

    public static AnrCauseParseHelper getInstance() {
        if (instance == null) {
            synchronized (AnrCauseParseHelper.class) {
                if (instance == null) {
                    instance = new AnrCauseParseHelper();
                }
            }
        }
        return instance;
    }


    private void setConfig(AnrCauseConfig config) {
        this.config = config;
    }

    private void setMsgLogParser(MsgLogCauseParser msgLogParser) {
        this.msgLogParser = msgLogParser;
    }

    private void setPendingMessageParser(PendingMessageCauseParser pendingMessageParser) {
        this.pendingMessageParser = pendingMessageParser;
    }

    private void setThreadStackParser(ThreadStackCauseParser threadStackParser) {
        this.threadStackParser = threadStackParser;
    }


    /**
     * Asks the callback for the config only while config is still null. A null result becomes a
     * default config with every switch false, so parsing stays off instead of failing. An
     * exception leaves config null, so the next call tries again.
     */
    private void initConfig(PluginCallback callback) {
        if (callback != null && config == null) {
            try {
                AnrCauseConfig config = callback.createReportBean();
                if (config == null) {
                    Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "not get anr cause parse config!");
                    config = new AnrCauseConfig();
                }
                setConfig(config);
            } catch (Exception exception) {
                Log2.warnWithCause("Papm.CrashPlugin.AnrCauseParseHelper", "init anr cause parser error!", exception);
            }
        }

    }

    /**
     * The config == null guard makes this a one-time setup. config is assigned before the parsers,
     * so if a parser getter throws, later calls skip this block and that parser stays null; the
     * null checks in parseAnrCause allow for this.
     */
    private void initParsers(PluginCallback callback) {
        if (callback != null && config == null) {
            try {
                initConfig(callback);
                setMsgLogParser(callback.getFilterConfig());
                setPendingMessageParser(callback.getUploadConfig());
                setThreadStackParser(callback.isCrashReportDisabledConfig());
            } catch (Exception exception) {
                Log2.warnWithCause("Papm.CrashPlugin.AnrCauseParseHelper", "init anr cause parser error!", exception);
            }
        }
    }

    public void setAnrTime(long anrTime) {
        this.anrTime = anrTime;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setMsgLog(String msgLog) {
        this.msgLog = msgLog;
    }

    public void setThreadStacks(List<CatonItem> threadStacks) {
        this.threadStacks = threadStacks;
    }

    public void setPendingMessages(String[] pendingMessages) {
        this.pendingMessages = pendingMessages;
    }

    /**
     * Returns null when no ANR time is set or parsing is disabled; otherwise it always returns a
     * cause. Sources are tried in this order: message log, pending messages, thread stacks. Each
     * is tried only if its switch is on, its data is present and its parser exists, and the first
     * parser that returns true ends the search. If none returns true, or one throws, the cause is
     * returned as the parsers left it, which by default is ANR_CAUSE_UNKNOWN.
     */
    public AnrCause parseAnrCause() {

        if (anrTime <= 0) {
            Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "not init anr data!");
            return null;
        }

        PluginCallback callback = CrashPlugin.getInstance().getConfig();
        initParsers(callback);
        if (config == null || !config.anrCauseParse) {
            Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "not enable anr cause parse!");
            return null;
        }

        AnrCause cause = new AnrCause();

        try {
            // msgLog must be non-empty, but pendingMessages and threadStacks below only need to be
            // non-null, so an empty array or list still reaches its parser.
            if (config.msgLogCauseParse && !TextUtils.isEmpty(msgLog) && msgLogParser != null) {
                Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "parse anr cause from msg log start!");
                boolean ret = msgLogParser.parse(msgLog, anrTime, foreground, cause);
                if (ret) {
                    return cause;
                }
            }

            if (config.pendingMessageCauseParse && pendingMessages != null && pendingMessageParser != null) {
                Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "parse anr cause from pending msg start!");
                boolean ret = pendingMessageParser.parse(pendingMessages, cause);
                if (ret) {
                    return cause;
                }
            }

            if (config.threadStackCauseParse && threadStacks != null && threadStackParser != null) {
                Log2.debug("Papm.CrashPlugin.AnrCauseParseHelper", "parse anr cause from thread stacks start!");
                boolean ret = threadStackParser.parse(threadStacks, cause);
                if (ret) {
                    return cause;
                }
            }
        } catch (Exception exception) {
            Log2.warnWithCause("Papm.CrashPlugin.AnrCauseParseHelper", "Anr Cause Parse Error:", exception);
        }

        return cause;
    }

    /**
     * Returns null when replacement is disabled and an empty string when there is nothing usable.
     * Otherwise it returns the main thread's stack as rebuilt by CatonItem.parseStack from the
     * cause text. Only HUGE_MESSAGE and HUGE_TASK causes qualify, and only the first main-thread
     * item in the list is used.
     */
    public String replaceMainThreadStack(AnrCause anrCause, List<CatonItem> nativeThreadStacks) {
        PluginCallback callback = CrashPlugin.getInstance().getConfig();
        initParsers(callback);
        if (config == null || !config.mainThreadStackReplace) {
            Log2.verbose("Papm.CrashPlugin.AnrCauseParseHelper", "not enable main thread stack replace!");
            return null;
        }

        if (anrCause == null || TextUtils.isEmpty(anrCause.getCause()) || NullSafeOps.safeListSize(nativeThreadStacks) == 0) {
            Log2.verbose("Papm.CrashPlugin.AnrCauseParseHelper", "empty date to replace stack!");
            return "";
        }

        AnrCause.CauseType type = anrCause.getType();
        if (type == AnrCause.CauseType.HUGE_MESSAGE || type == AnrCause.CauseType.HUGE_TASK) {
            Iterator<CatonItem> it = NullSafeOps.safeListIterator(nativeThreadStacks);
            while (it.hasNext()) {
                CatonItem item = it.next();
                if (item.isMainThread()) {
                    return item.parseStack(anrCause.getCause());
                }
            }
        }
        return "";
    }

    /**
     * Config and parsers are not cleared, so they carry over between ANRs; only the per-ANR inputs
     * are dropped.
     */
    public void reset() {
        setAnrTime(-1);
        setMsgLog(null);
        setForeground(false);
        setPendingMessages(null);
        setThreadStacks(null);
    }

}
