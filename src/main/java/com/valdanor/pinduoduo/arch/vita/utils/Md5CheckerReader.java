/*
 * Reads an Md5Checker from a JSON file, returning null for a null path, a missing path or a
 * non-file. Read and parse failures, including a null parse result, are reported to the error
 * reporter with a reason and details about the file, then logged. Once the file check passes, the
 * time spent is logged on every exit.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.os.SystemClock;

import com.google.gson.JsonSyntaxException;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.util.Md5Calculator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Md5CheckerReader {

  public static Md5Checker readMd5Checker(String md5CheckerFile) {
    if (md5CheckerFile == null) {
      return null;
    }
    File file = new File(md5CheckerFile);
    // The path must both exist and be a regular file, so a directory is rejected here.
    if (!NullSafeOps.safeFileExists(file) || !file.isFile()) {
      return null;
    }
    long startTime = SystemClock.uptimeMillis();
    // Declared outside the try so the catch can report whatever text was read; it stays null when
    // the read itself threw.
    String md5CheckerJson = null;
    try {
      md5CheckerJson = Md5Calculator.readFile(file);
      Md5Checker md5Checker = JSONFormatUtils.getGson().fromJson(md5CheckerJson, Md5Checker.class);
      if (md5Checker == null) {
        // A null parse is turned into an exception so it takes the same reporting path as read and
        // syntax errors, with the generic reason.
        throw new Exception("empty md5Checker: " + md5CheckerFile);
      }
      return md5Checker;
    } catch (Exception e) {
      // The reason separates I/O failures from JSON syntax errors; anything else, the null-parse
      // case included, keeps the generic reason.
      String reason = "invalidMd5Checker";
      if (e instanceof IOException) {
        reason = "invalidMd5CheckerWithIOE";
      } else if (e instanceof JsonSyntaxException) {
        reason = "invalidMd5CheckerWithJSE";
      }
      HashMap<String, String> params = new HashMap<>();
      NullSafeOps.safeMapPut(params, "parsed_md5_checker", md5CheckerJson);
      NullSafeOps.safeMapPut(params, "exception", e.toString());
      // The file's state at failure time, readability, modification time and length, is attached
      // alongside the text read.
      NullSafeOps.safeMapPut(params, "can_read", String.valueOf(file.canRead()));
      NullSafeOps.safeMapPut(params, "last_modified", String.valueOf(file.lastModified()));
      NullSafeOps.safeMapPut(params, "file_length", String.valueOf(file.length()));
      VitaContext.getErrorReporter().onUnexpected(reason, params);
      Logger.e("Vita.Md5CheckerReader", "parseMd5Checker error", e);
      return null;
    } finally {
      Logger.v("Vita.Md5CheckerReader", "parse md5 checker: %s, cost: %s", md5CheckerFile, SystemClock.uptimeMillis() - startTime);
    }
  }
}
