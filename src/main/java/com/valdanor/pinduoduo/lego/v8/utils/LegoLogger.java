/*
 * Adapts TaggedLogger calls to the shared LegoLog logger. Each level method (d, e, i, w) forwards
 * the current tag, the caller's subTag and the message, prefixed with this logger's name, to the
 * matching dd, ee, ii or ww call. Any throwable or format arguments are passed on unchanged. The
 * tag is mutable state set by setTag and read on every call, so messages logged before setTag
 * carry the initial value.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

import com.valdanor.pinduoduo.lego.log.LegoLog;

public class LegoLogger implements TaggedLogger {

    /**
     * Read on every log call; setTag replaces it for all later messages from this instance.
     */
    private String tag = "";
    private final String name;
    private final String prefix;

    /**
     * Builds the prefix once, e.g. name "Render" turns message "text" into "[Render], text".
     */
    public LegoLogger(String name) {
        this.name = name;
        prefix = "[" + name + "], ";
    }

    @Override
    public void d(String subTag, String message) {
        LegoLog.getLogger().dd(getTag(), subTag, prefixMessage(message));
    }

    @Override
    public void d(String subTag, String message, Throwable throwable) {
        LegoLog.getLogger().dd(getTag(), subTag, prefixMessage(message), throwable);
    }

    @Override
    public void d(String subTag, String message, Object... args) {
        LegoLog.getLogger().dd(getTag(), subTag, prefixMessage(message), args);
    }

    @Override
    public void e(String subTag, String message) {
        LegoLog.getLogger().ee(getTag(), subTag, prefixMessage(message));
    }

    @Override
    public void e(String subTag, String message, Throwable throwable) {
        LegoLog.getLogger().ee(getTag(), subTag, prefixMessage(message), throwable);
    }

    @Override
    public void e(String subTag, String message, Object... args) {
        LegoLog.getLogger().ee(getTag(), subTag, prefixMessage(message), args);
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The prefix is added before the message reaches LegoLog, so in the varargs overloads it
     * becomes part of the format string.
     */
    public String prefixMessage(String message) {
        return prefix + message;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void i(String subTag, String message) {
        LegoLog.getLogger().ii(getTag(), subTag, prefixMessage(message));
    }

    @Override
    public void i(String subTag, String message, Throwable throwable) {
        LegoLog.getLogger().ii(getTag(), subTag, prefixMessage(message), throwable);
    }

    @Override
    public void i(String subTag, String message, Object... args) {
        LegoLog.getLogger().ii(getTag(), subTag, prefixMessage(message), args);
    }

    @Override
    public void w(String subTag, String message) {
        LegoLog.getLogger().ww(getTag(), subTag, prefixMessage(message));
    }

    @Override
    public void w(String subTag, String message, Throwable throwable) {
        LegoLog.getLogger().ww(getTag(), subTag, prefixMessage(message), throwable);
    }

    @Override
    public void w(String subTag, String message, Object... args) {
        LegoLog.getLogger().ww(getTag(), subTag, prefixMessage(message), args);
    }

}
