/*
 * Declares a logging contract of five levels (verbose, debug, info, warn, error). Each level
 * offers the same eight call shapes: a plain message, a format with varargs, a throwable alone,
 * and a message with a throwable. Each of the four also has a variant that takes one more string,
 * which is a sub tag, a message or an extra. LoggerProvider hands out instances, and every method
 * takes the tag first.
 */
package com.valdanor.core.log.api;

public interface LeveledLogger {


  void warnArgs(String tag, String format, Object... args);

  /**
   * subTag sits between the format and the varargs, so the first string after the format binds to
   * subTag and not to the arguments. For example, warnWithSubTag(t, "%s", "a") passes "a" as
   * subTag with an empty args array.
   */
  void warnWithSubTag(String tag, String format, String subTag, Object... args);

  void warnThrowable(String tag, Throwable throwable);

  /**
   * The throwable comes before the message here, which is the reverse of warnMessageThrowable
   * below. The differing parameter types keep a call with the two swapped from compiling.
   */
  void warnThrowableWithMsg(String tag, Throwable throwable, String message);

  void warnMessageThrowable(String tag, String msg, Throwable throwable);

  void warnMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra);

  void errorMessage(String tag, String msg);

  void errorMessageWithSubTag(String tag, String msg, String subTag);

  void errorArgs(String tag, String format, Object... args);

  void errorArgsWithSubTag(String tag, String format, String subTag, Object... args);

  void errorThrowable(String tag, Throwable throwable);

  void errorThrowableWithMsg(String tag, Throwable throwable, String message);

  void errorMessageThrowable(String tag, String msg, Throwable throwable);

  void errorMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra);

  void verboseMessage(String tag, String msg);

  void verboseMessageWithSubTag(String tag, String msg, String subTag);

  void verboseArgs(String tag, String format, Object... args);

  void verboseArgsWithSubTag(String tag, String format, String subTag, Object... args);

  void verboseThrowable(String tag, Throwable throwable);

  void verboseThrowableWithMsg(String tag, Throwable throwable, String message);

  void verboseMessageThrowable(String tag, String msg, Throwable throwable);

  void verboseMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra);

  void debugMessage(String tag, String msg);

  void debugMessageWithSubTag(String tag, String msg, String subTag);

  void debugArgs(String tag, String format, Object... args);

  void debugArgsWithSubTag(String tag, String format, String subTag, Object... args);

  void debugThrowable(String tag, Throwable throwable);

  void debugThrowableWithMsg(String tag, Throwable throwable, String message);

  void debugMessageThrowable(String tag, String msg, Throwable throwable);

  void debugMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra);

  void infoMessage(String tag, String msg);

  void infoMessageWithSubTag(String tag, String msg, String subTag);

  void infoArgs(String tag, String format, Object... args);

  void infoArgsWithSubTag(String tag, String format, String subTag, Object... args);

  void infoThrowable(String tag, Throwable throwable);

  void infoThrowableWithMsg(String tag, Throwable throwable, String message);

  void infoMessageThrowable(String tag, String msg, Throwable throwable);

  void infoMessageThrowableWithExtra(String tag, String msg, Throwable throwable, String extra);

  void warnMessage(String tag, String msg);

  void warnMessageWithSubTag(String tag, String msg, String subTag);

}
