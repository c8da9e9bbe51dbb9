/*
 * Backs the LeveledLogger contract with android.util.Log: getLogger returns an object whose
 * methods pick a Log priority method and pass the tag straight through. A null tag makes any call
 * return without logging. The plain-message methods also return on a null message, and the format
 * methods return on a null format. Format methods build their text with SafeCalls.formatSafely
 * before handing it to Log. Throwable methods put an empty string in place of an absent or null
 * message, so Log never gets a null message from them. No state is kept between calls.
 */
package com.valdanor.core.log.impl;

import android.util.Log;

import com.valdanor.core.log.api.LeveledLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

/**
 * Serves as a LoggerProvider wherever one is expected; it has no fields and no constructor logic.
 */
public class AndroidLogImpl implements LoggerProvider {

  @Override
  public LeveledLogger getLogger() {
    // A new anonymous logger is built on every call. It captures nothing and holds no fields, so
    // all instances behave the same and callers may keep one or call getLogger each time.
    return new LeveledLogger() {
      @Override
      public void warnArgs(String tag, String format, Object... args) {
        // Both checks run before any formatting, so a null tag or format returns at once and the
        // varargs are never read.
        if (null == tag || null == format) return;
        Log.w(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void warnWithSubTag(String tag, String format, String subTag, Object... args) {
        if (null == tag || null == format) return;
        Log.w(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void warnThrowable(String tag, Throwable throwable) {
        if (null == tag) return;
        // An empty string fills the message slot because this shape has no message of its own; Log
        // still gets the throwable.
        Log.w(tag, "", throwable);
      }

      @Override
      public void warnThrowableWithMsg(String tag, Throwable throwable, String msg) {
        if (null == tag) return;
        Log.w(tag, "", throwable);
      }

      @Override
      public void warnMessageThrowable(String tag, String msg, Throwable throwable) {
        if (null == tag) return;
        // A null msg is replaced with an empty string rather than ending the call, so the
        // throwable is still logged. Compare warnMessage, which drops a call with a null msg.
        Log.w(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void warnMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra) {
        if (null == tag) return;
        Log.w(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void errorMessage(String tag, String msg) {
        // Without a throwable, a call with no message has nothing left to log, so a null msg ends
        // it here.
        if (null == tag || null == msg) return;
        Log.e(tag, msg);
      }

      @Override
      public void errorMessageWithSubTag(String tag, String msg, String subTag) {
        if (null == tag || null == msg) return;
        Log.e(tag, msg);
      }

      @Override
      public void errorArgs(String tag, String format, Object... args) {
        if (null == tag || null == format) return;
        Log.e(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void errorArgsWithSubTag(String tag, String format, String subTag, Object... args) {
        if (null == tag || null == format) return;
        Log.e(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void errorThrowable(String tag, Throwable throwable) {
        if (null == tag) return;
        Log.e(tag, "", throwable);
      }

      @Override
      public void errorThrowableWithMsg(String tag, Throwable throwable, String msg) {
        if (null == tag) return;
        Log.e(tag, "", throwable);
      }

      @Override
      public void errorMessageThrowable(String tag, String msg, Throwable throwable) {
        if (null == tag) return;
        // The null-message substitution is the same as in the other message-with-throwable
        // methods, so a caller can pass a null msg and still get the throwable logged at error
        // priority.
        Log.e(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void errorMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra) {
        if (null == tag) return;
        Log.e(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void verboseMessage(String tag, String msg) {
        if (null == tag || null == msg) return;
        Log.v(tag, msg);
      }

      @Override
      public void verboseMessageWithSubTag(String tag, String msg, String subTag) {
        if (null == tag || null == msg) return;
        Log.v(tag, msg);
      }

      @Override
      public void verboseArgs(String tag, String format, Object... args) {
        if (null == tag || null == format) return;
        Log.v(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void verboseArgsWithSubTag(String tag, String format, String subTag, Object... args) {
        if (null == tag || null == format) return;
        Log.v(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void verboseThrowable(String tag, Throwable throwable) {
        if (null == tag) return;
        Log.v(tag, "", throwable);
      }

      @Override
      public void verboseThrowableWithMsg(String tag, Throwable throwable, String msg) {
        if (null == tag) return;
        Log.v(tag, "", throwable);
      }

      @Override
      public void verboseMessageThrowable(String tag, String msg, Throwable throwable) {
        if (null == tag) return;
        Log.d(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void verboseMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra) {
        if (null == tag) return;
        Log.d(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void debugMessage(String tag, String msg) {
        if (null == tag || null == msg) return;
        Log.d(tag, msg);
      }

      @Override
      public void debugMessageWithSubTag(String tag, String msg, String subTag) {
        if (null == tag || null == msg) return;
        Log.d(tag, msg);
      }

      @Override
      public void debugArgs(String tag, String format, Object... args) {
        if (null == tag || null == format) return;
        // args may be empty, and the format still goes through formatSafely before reaching Log.
        Log.d(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void debugArgsWithSubTag(String tag, String format, String subTag, Object... args) {
        if (null == tag || null == format) return;
        Log.d(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void debugThrowable(String tag, Throwable throwable) {
        if (null == tag) return;
        Log.d(tag, "", throwable);
      }

      @Override
      public void debugThrowableWithMsg(String tag, Throwable throwable, String msg) {
        if (null == tag) return;
        Log.d(tag, "", throwable);
      }

      @Override
      public void debugMessageThrowable(String tag, String msg, Throwable throwable) {
        if (null == tag) return;
        Log.d(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void debugMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra) {
        if (null == tag) return;
        Log.d(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void infoMessage(String tag, String msg) {
        if (null == tag || null == msg) return;
        Log.i(tag, msg);
      }

      @Override
      public void infoMessageWithSubTag(String tag, String msg, String subTag) {
        if (null == tag || null == msg) return;
        Log.i(tag, msg);
      }

      @Override
      public void infoArgs(String tag, String format, Object... args) {
        if (null == tag || null == format) return;
        Log.i(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void infoArgsWithSubTag(String tag, String format, String subTag, Object... args) {
        if (null == tag || null == format) return;
        Log.i(tag, SafeCalls.formatSafely(format, args));
      }

      @Override
      public void infoThrowable(String tag, Throwable throwable) {
        if (null == tag) return;
        // Only the tag is checked; the throwable is passed on to Log as it is, even when null.
        Log.i(tag, "", throwable);
      }

      @Override
      public void infoThrowableWithMsg(String tag, Throwable throwable, String msg) {
        if (null == tag) return;
        Log.i(tag, "", throwable);
      }

      @Override
      public void infoMessageThrowable(String tag, String msg, Throwable throwable) {
        if (null == tag) return;
        Log.i(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void infoMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra) {
        if (null == tag) return;
        Log.i(tag, null == msg ? "" : msg, throwable);
      }

      @Override
      public void warnMessage(String tag, String msg) {
        if (null == tag || null == msg) return;
        // This follows the same rule as the other plain-message methods: both tag and msg must be
        // non-null, or nothing is logged.
        Log.w(tag, msg);
      }

      @Override
      public void warnMessageWithSubTag(String tag, String msg, String subTag) {
        if (null == tag || null == msg) return;
        Log.w(tag, msg);
      }
    };
  }
}
