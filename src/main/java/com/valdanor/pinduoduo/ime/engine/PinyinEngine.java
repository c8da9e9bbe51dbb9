/*
 * Wraps a native pinyin decoder behind IEngine, turning each interface call into a call to a
 * matching static native method. Most wrappers follow the same three steps: log the arguments,
 * time the native call, then pass the elapsed milliseconds and a result summary to logTiming.
 * loadLibraries must have succeeded before any native method runs; otherwise the JVM throws
 * UnsatisfiedLinkError on the first call. Because every native method is static, no Java field
 * ties decoder state to a particular instance. A session opens a decoder (directory, file
 * descriptor or asset), feeds input, reads choices and predictions, commits a choice and closes.
 * The sync methods merge user dictionary lemmas, and syncUserDict and syncBegin first turn the
 * path into a byte buffer through getUsrDictFileName.
 */
package com.valdanor.pinduoduo.ime.engine;

import android.content.res.AssetManager;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.base.AppContextProvider;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Holds no per-instance state: the only field is the static load flag, and every native entry
 * point is static.
 */
public class PinyinEngine implements IEngine {
  /**
   * Set to true only after both libraries load, and never reset, so once a load has succeeded
   * later calls return true even if a repeated load fails.
   */
  private static boolean libraryLoaded = false;

  /**
   * Package-private, so only code in this package can create an engine.
   */
  PinyinEngine() {}

  /**
   * Loads c++_shared before pddime so the shared C++ runtime is in place when pddime links against
   * it. Throwable is caught because a failed native load raises an Error such as
   * UnsatisfiedLinkError, which a catch of Exception would miss. Callers should check the returned
   * flag before using any engine method.
   */
  public static boolean loadLibraries() {
    try {
      PddSoLoader.loadLibrary(AppContextProvider.getContext(), "c++_shared");
      PddSoLoader.loadLibrary(AppContextProvider.getContext(), "pddime");
      libraryLoaded = true;
    } catch (Throwable e) {
      Logger.e("PinyinEngine", "Fatal: Could not load pddime library" + SafeCalls.getMessage(e));
    }
    return libraryLoaded;
  }

  @Override
  public boolean imOpenDecoderDir(String fn_sys_dict, String fn_usr_dict, String version) {
    Logger.i(
        "PinyinEngine",
        "imOpenDecoderDir(fn_sys_dict:"
            + fn_sys_dict
            + ", fn_usr_dict:"
            + fn_usr_dict
            + ", version:"
            + version);
    // The timing wraps only the native call, so the cost of building the log string above is left
    // out of the measurement.
    long startTime = System.currentTimeMillis();
    boolean ret = nativeImOpenDecoderDir(fn_sys_dict, fn_usr_dict, version);
    // The summary begins with ") =>", which closes the parenthesis left open in the entry log
    // line, so the two lines read as one call and its result.
    logTiming(System.currentTimeMillis() - startTime, ") => " + ret);
    return ret;
  }

  // Calls slower than 50 ms are logged at error level
  private static void logTiming(long time, String message) {
    // The test is strictly greater than 50, so a 50 ms call logs at info level and a 51 ms call
    // logs at error level.
    if (time > 50) {
      Logger.e("PinyinEngine", "[" + time + "ms]" + message);
    } else {
      Logger.i("PinyinEngine", "[" + time + "ms]" + message);
    }
  }

  @Override
  public boolean imOpenDecoderFd(
      FileDescriptor fd, long startOffset, long length, byte[] fnUsrDict) {
    // fd.toString() is called directly, so a null descriptor throws NullPointerException before
    // the native call. The user dictionary bytes are not logged.
    Logger.i(
        "PinyinEngine",
        "imOpenDecoderFd(fd:"
            + fd.toString()
            + ", startOffset:"
            + startOffset
            + ", length:"
            + length);
    long time = System.currentTimeMillis();
    boolean ret = nativeImOpenDecoderFd(fd, startOffset, length, fnUsrDict);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public boolean imOpenDecoderAsset(AssetManager assetManager, String name, byte[] fn_usr_dict) {
    // assetManager.toString() is likewise called directly, so a null manager fails here before the
    // native open.
    Logger.i(
        "PinyinEngine",
        "imOpenDecoderAsset(assetManager:" + assetManager.toString() + ", name:" + name);
    long time = System.currentTimeMillis();
    boolean ret = nativeImOpenDecoderAsset(assetManager, name, fn_usr_dict);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public void setMaxLens(int max_sps_len, int max_hzs_len) {
    // Logs only the timing line, with no entry line for the two limits.
    long time = System.currentTimeMillis();
    nativeImSetMaxLens(max_sps_len, max_hzs_len);
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int imSearch(byte[] pyBuf, int pyLen) {
    // Only the length is logged, not the contents of the buffer.
    Logger.i("PinyinEngine", "imSearch(pyLen:" + pyLen);
    long time = System.currentTimeMillis();
    int ret = nativeImSearch(pyBuf, pyLen);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public int imDelSearch(int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step) {
    Logger.i(
        "PinyinEngine",
        "imDelSearch(pos:"
            + pos
            + ", is_pos_in_splid:"
            + is_pos_in_splid
            + ", clear_fixed_this_step:"
            + clear_fixed_this_step);
    long time = System.currentTimeMillis();
    int ret = nativeImDelSearch(pos, is_pos_in_splid, clear_fixed_this_step);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public void imResetSearch() {
    Logger.i("PinyinEngine", "imResetSearch() ==> ");
    long time = System.currentTimeMillis();
    nativeImResetSearch();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int imAddLetter(byte ch) {
    // Logs only the timing line, not the letter, so per-key input stays out of the log.
    long time = System.currentTimeMillis();
    int ret = nativeImAddLetter(ch);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public String imGetPyStr(boolean decoded) {
    Logger.i("PinyinEngine", "imGetPyStr(decoded:" + decoded);
    long time = System.currentTimeMillis();
    String ret = nativeImGetPyStr(decoded);
    // Logs the length of the returned string rather than its text, which keeps composed text out
    // of the log.
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public int imGetPyStrLen(boolean decoded) {
    Logger.i("PinyinEngine", "imGetPyStrLen(decoded:" + decoded);
    long time = System.currentTimeMillis();
    int ret = nativeImGetPyStrLen(decoded);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public int[] imGetSplStart() {
    Logger.i("PinyinEngine", "imGetSplStart(");
    long time = System.currentTimeMillis();
    int[] ret = nativeImGetSplStart();
    // Arrays.toString prints "null" for a null array, so a null result can be logged without a
    // separate check.
    logTiming(System.currentTimeMillis() - time, ") => " + Arrays.toString(ret));
    return ret;
  }

  @Override
  public String imGetChoice(int choiceId) {
    Logger.i("PinyinEngine", "imGetChoice(choiceId:" + choiceId);
    long time = System.currentTimeMillis();
    String ret = nativeImGetChoice(choiceId);
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public String imGetChoices(int choicesNum) {
    Logger.i("PinyinEngine", "imGetChoices(choicesNum:" + choicesNum);
    long time = System.currentTimeMillis();
    String ret = null;
    // Joins choices 0 to choicesNum-1 with single spaces, for example three choices become "a b
    // c". If choicesNum is 0 or negative the loop never runs and the method returns null, not an
    // empty string.
    for (int i = 0; i < choicesNum; i++) {
      if (ret == null) {
        ret = nativeImGetChoice(i);
      } else {
        ret += " " + nativeImGetChoice(i);
      }
    }
    logTiming(System.currentTimeMillis() - time, ") => void");
    return ret;
  }

  @Override
  public List<String> imGetChoiceList(int choicesStart, int choicesNum, int sentFixedLen) {
    Logger.i(
        "PinyinEngine",
        "imGetChoiceList(choicesStart:"
            + choicesStart
            + ", choicesNum:"
            + choicesNum
            + ", sentFixedLen:"
            + sentFixedLen);
    long time = System.currentTimeMillis();
    List<String> choiceList = new Vector<>();

    // Reads the half-open range from choicesStart up to choicesStart + choicesNum; for example
    // start 5 and count 3 reads indices 5, 6 and 7. A sum that overflows int makes the bound
    // negative, so the loop does not run.
    for (int i = choicesStart; i < choicesStart + choicesNum; i++) {
      String choice = nativeImGetChoice(i);

      // The first choice is adjusted by the fixed sentence length
      if (i == 0) {
        // Only index 0 goes through SafeCalls.substring with sentFixedLen, so when choicesStart is
        // above 0 no entry in the list is adjusted.
        choice = SafeCalls.substring(choice, sentFixedLen);
      }
      choiceList.add(choice);
    }
    logTiming(System.currentTimeMillis() - time, ") => " + choiceList.size() + " choices");
    return choiceList;
  }

  @Override
  public void imCommitText(String text) {
    Logger.i("PinyinEngine", "imCommitText(text length:" + SafeCalls.length(text) + ") ==>");
    long time = System.currentTimeMillis();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int imChoose(int choiceId) {
    Logger.i("PinyinEngine", "imChoose(choiceId:" + choiceId);
    long time = System.currentTimeMillis();
    int ret = nativeImChoose(choiceId);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public int imCancelLastChoice() {
    long time = System.currentTimeMillis();
    // Returns the native result directly; unlike most wrappers, it writes no log lines.
    return nativeImCancelLastChoice();
  }

  @Override
  public int imChooseCombination(int choiceId) {
    Logger.i("PinyinEngine", "imChooseCombination(choiceId:" + choiceId);
    long time = System.currentTimeMillis();
    int ret = nativeImChooseCombination(choiceId);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public String[] imGetCombination() {
    Logger.i("PinyinEngine", "imGetCombination(");
    long time = System.currentTimeMillis();
    String[] ret = nativeImGetCombination();
    // Null is checked before reading length, so a null native result is logged as "null" rather
    // than throwing.
    logTiming(
        System.currentTimeMillis() - time,
        ") => " + (ret == null ? "null" : ret.length + " combinations"));
    return ret;
  }

  @Override
  public int imGetFixedLen() {
    Logger.i("PinyinEngine", "imGetFixedLen(");
    long time = System.currentTimeMillis();
    int ret = nativeImGetFixedLen();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public int imGetFixedPyLen() {
    Logger.i("PinyinEngine", "imGetFixedPyLen(");
    long time = System.currentTimeMillis();
    int ret = nativeImGetFixedPyLen();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public boolean imCancelInput() {
    long time = System.currentTimeMillis();
    // Returns the native result directly; unlike most wrappers, it writes no log lines.
    return nativeImCancelInput();
  }

  @Override
  public void imFlushCache() {
    Logger.i("PinyinEngine", "imFlushCache() ==> ");
    long time = System.currentTimeMillis();
    // The native flush returns a boolean, which this wrapper discards.
    nativeImFlushCache();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int imGetPredictsNum(String fixedStr) {
    Logger.i("PinyinEngine", "imGetPredictsNum(fixedStr length:" + SafeCalls.length(fixedStr));
    long time = System.currentTimeMillis();
    int ret = nativeImGetPredictsNum(fixedStr);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public void imReset() {
    long time = System.currentTimeMillis();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public String imGetPredictItem(int predictNo) {
    Logger.i("PinyinEngine", "imGetPredictItem(predictNo:" + predictNo);
    long time = System.currentTimeMillis();
    String ret = nativeImGetPredictItem(predictNo);
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public List<String> imGetPredictList(int predictsStart, int predictsNum) {
    Logger.i(
        "PinyinEngine",
        "imGetPredictList(predictsStart:" + predictsStart + ", predictsNum:" + predictsNum);
    long time = System.currentTimeMillis();
    List<String> predictList = new Vector<>();

    // Uses the same half-open range as imGetChoiceList, but no index is trimmed.
    for (int i = predictsStart; i < predictsStart + predictsNum; i++) {
      predictList.add(nativeImGetPredictItem(i));
    }
    logTiming(System.currentTimeMillis() - time, ") => " + predictList.size() + " predicts");
    return predictList;
  }

  @Override
  public String imGetInputSpl() {
    Logger.i("PinyinEngine", "imGetInputSpl(");
    long time = System.currentTimeMillis();
    String ret = nativeImeGetInputSpl();
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public String syncUserDict(String usrdictFilePath, String tomerge) {
    Logger.i(
        "PinyinEngine",
        "syncUserDict(usrDictFilePath:"
            + usrdictFilePath
            + ", tomerge length:"
            + SafeCalls.length(tomerge));
    long time = System.currentTimeMillis();
    String ret = null;
    // A 100-byte buffer holds a path of at most 99 chars plus the zero terminator. For example, a
    // 99-char path fits with the terminator at index 99, while a 100-char path is rejected. In
    // that case the native sync is skipped and null is returned.
    byte[] fileNameBuf = new byte[100];
    if (getUsrDictFileName(fileNameBuf, usrdictFilePath)) {
      ret = nativeSyncUserDict(fileNameBuf, tomerge);
    }
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public boolean syncBegin(String usrdictFilePath) {
    Logger.i("PinyinEngine", "syncBegin(usrDictFilePath:" + usrdictFilePath);
    long time = System.currentTimeMillis();
    boolean ret = false;
    // Uses the same 100-byte limit; a path that does not fit skips nativeSyncBegin and returns
    // false.
    byte[] fileNameBuf = new byte[100];
    if (getUsrDictFileName(fileNameBuf, usrdictFilePath)) {
      ret = nativeSyncBegin(fileNameBuf);
    }
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public void syncFinish() {
    Logger.i("PinyinEngine", "syncFinish() ==> ");
    long time = System.currentTimeMillis();
    // nativeSyncFinish returns a boolean, which is dropped here, so callers cannot see whether
    // finishing succeeded.
    nativeSyncFinish();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int syncPutLemmas(String tomerge) {
    Logger.i("PinyinEngine", "syncPutLemmas(tomerge length:" + SafeCalls.length(tomerge));
    long time = System.currentTimeMillis();
    // Only the length of tomerge is logged, never its lemma text.
    int ret = nativeSyncPutLemmas(tomerge);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public String syncGetLemmas() {
    Logger.i("PinyinEngine", "syncGetLemmas(");
    long time = System.currentTimeMillis();
    // The returned lemmas are summarised by length in the timing line, so their text is not
    // logged.
    String ret = nativeSyncGetLemmas();
    logTiming(System.currentTimeMillis() - time, ") => length " + SafeCalls.length(ret));
    return ret;
  }

  @Override
  public int syncGetLastCount() {
    Logger.i("PinyinEngine", "syncGetLastCount(");
    long time = System.currentTimeMillis();
    // The count is logged as is and returned unchanged.
    int ret = nativeSyncGetLastCount();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public int syncGetTotalCount() {
    Logger.i("PinyinEngine", "syncGetTotalCount(");
    long time = System.currentTimeMillis();
    int ret = nativeSyncGetTotalCount();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public void syncClearLastGot() {
    Logger.i("PinyinEngine", "syncClearLastGot(");
    long time = System.currentTimeMillis();
    // nativeSyncClearLastGot returns a boolean, which this void wrapper discards.
    nativeSyncClearLastGot();
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public int imSyncGetCapacity() {
    Logger.i("PinyinEngine", "imSyncGetCapacity(");
    long time = System.currentTimeMillis();
    // The interface name imSyncGetCapacity maps to nativeSyncGetCapacity, without the im prefix.
    int ret = nativeSyncGetCapacity();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  @Override
  public boolean imCloseDecoder() {
    Logger.i("PinyinEngine", "imCloseDecoder(");
    long time = System.currentTimeMillis();
    // The close result is logged and returned, so callers can tell whether the native decoder shut
    // down.
    boolean ret = nativeImCloseDecoder();
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  /**
   * Copies the path into buf as a zero-terminated byte string for the native side. Each char is
   * narrowed to its low byte, so only characters below 256 pass through unchanged, and the path
   * plus its terminator must fit in buf. Returns false when buf is null or the path does not fit.
   */
  @Override
  public boolean getUsrDictFileName(byte[] buf, String usrdictFilePath) {
    long startTime = System.currentTimeMillis();
    // The >= test keeps one slot free for the terminator: a buffer of length n accepts at most n-1
    // chars.
    if (buf == null || SafeCalls.length(usrdictFilePath) >= buf.length) {
      return false;
    }

    // Copy the path as a zero-terminated byte string
    for (int i = 0; i < SafeCalls.length(usrdictFilePath); i++) {
      // The cast keeps only the low 8 bits of each char. For example, U+00E9 becomes byte 0xE9
      // unchanged, while U+4E2D becomes 0x2D, so non-Latin-1 paths reach the native side altered.
      buf[i] = (byte) usrdictFilePath.charAt(i);
    }
    // Only the single byte after the path is written; bytes past the terminator keep whatever the
    // caller's buffer held.
    buf[SafeCalls.length(usrdictFilePath)] = 0;
    return true;
  }

  @Override
  public void imStateSetT9(boolean isT9) {
    // The log tag names the native method rather than imStateSetT9.
    Logger.i("PinyinEngine", "nativeStateSetT9(isT9:" + isT9);
    long time = System.currentTimeMillis();
    nativeStateSetT9(isT9);
    logTiming(System.currentTimeMillis() - time, ") => void");
  }

  @Override
  public boolean hasFeature(String feature) {
    Logger.i("PinyinEngine", "nativeHasFeature(feature:" + feature);
    long time = System.currentTimeMillis();
    // The feature string is passed to native code as given, and the boolean answer is logged and
    // returned.
    boolean ret = nativeHasFeature(feature);
    logTiming(System.currentTimeMillis() - time, ") => " + ret);
    return ret;
  }

  // JNI functions of the pddime library

  private static native boolean nativeImOpenDecoderDir(
      String fn_sys_dict, String fn_usr_dict, String version);

  /**
   * All natives are bound by JNI name to this class and resolve only after pddime is loaded, so
   * loadLibraries must come first.
   */
  private static native boolean nativeImOpenDecoderFd(
      FileDescriptor fd, long startOffset, long length, byte[] fnUsrDict);

  private static native boolean nativeImOpenDecoderAsset(
      AssetManager assetManager, String name, byte[] fnUsrDict);

  private static native void nativeImSetMaxLens(int max_sps_len, int max_hzs_len);

  private static native int nativeImSearch(byte[] pyBuf, int pyLen);

  private static native int nativeImDelSearch(
      int pos, boolean is_pos_in_splid, boolean clear_fixed_this_step);

  private static native void nativeImResetSearch();

  private static native int nativeImAddLetter(byte ch);

  private static native String nativeImGetPyStr(boolean decoded);

  private static native int nativeImGetPyStrLen(boolean decoded);

  private static native int[] nativeImGetSplStart();

  private static native String nativeImGetChoice(int choiceId);

  private static native int nativeImChoose(int choiceId);

  private static native int nativeImCancelLastChoice();

  private static native int nativeImChooseCombination(int choiceId);

  private static native String[] nativeImGetCombination();

  private static native int nativeImGetFixedLen();

  private static native int nativeImGetFixedPyLen();

  private static native boolean nativeImCancelInput();

  /**
   * Several natives, such as this one, nativeSyncFinish and nativeSyncClearLastGot, return
   * booleans that their void wrappers do not pass on.
   */
  private static native boolean nativeImFlushCache();

  private static native int nativeImGetPredictsNum(String fixedStr);

  private static native String nativeImGetPredictItem(int predictNo);

  private static native String nativeImeGetInputSpl();

  private static native String nativeSyncUserDict(byte[] fileNameBuf, String tomerge);

  private static native boolean nativeSyncBegin(byte[] fileNameBuf);

  private static native boolean nativeSyncFinish();

  private static native int nativeSyncPutLemmas(String tomerge);

  private static native String nativeSyncGetLemmas();

  private static native int nativeSyncGetLastCount();

  private static native int nativeSyncGetTotalCount();

  private static native boolean nativeSyncClearLastGot();

  private static native int nativeSyncGetCapacity();

  private static native boolean nativeImCloseDecoder();

  private static native boolean nativeImOpenDecoder(byte[] fd, byte[] fn_usr_dict);

  private static native void nativeStateSetT9(boolean isT9);

  private static native boolean nativeHasFeature(String feature);
}
