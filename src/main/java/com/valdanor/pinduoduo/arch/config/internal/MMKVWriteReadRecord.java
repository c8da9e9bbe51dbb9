/*
 * Counts read and write outcomes for one module's key-value store and sends them to ReportUtils,
 * along with one-off load and error events, all under event 91576. Three fixed instances exist,
 * one per module id, created when the class loads. Write counters accumulate through
 * updateWriteRecord and are reported and reset only when reportWrite is called. Read counters
 * flush themselves inside updateReadRecord once their total passes reportThreshold. Each update
 * and report method first checks a provider flag, readEnabled for reads and reportEnabled for the
 * rest, and returns at once when it is off.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MMKVWriteReadRecord {

   /**
    * Read once at class load; later changes to the report frequency do not affect running
    * instances.
    */
   private static final int reportThreshold = ReportConfig.getReportFrequency();

   public static MMKVWriteReadRecord getAbInstance() {
      return abInstance;
   }

   public static MMKVWriteReadRecord getConfigKvInstance() {
      return configKvInstance;
   }

   public static MMKVWriteReadRecord getAbExpInstance() {
      return abExpInstance;
   }

   private static final MMKVWriteReadRecord abInstance = new MMKVWriteReadRecord("mango_ab");
   private static final MMKVWriteReadRecord configKvInstance = new MMKVWriteReadRecord("mango-config-kv");
   private static final MMKVWriteReadRecord abExpInstance = new MMKVWriteReadRecord("mango_ab_exp");

   private final String moduleId;
   /**
    * All counters are per instance, so each module id accumulates and reports independently.
    */
   private final AtomicInteger readSuccessCount = new AtomicInteger(0);
   private final AtomicInteger writeSuccessCount = new AtomicInteger(0);
   private final AtomicInteger readErrorCount = new AtomicInteger(0);
   private final AtomicInteger writeErrorCount = new AtomicInteger(0);
   /**
    * Counts failed reads flagged isReadError, a subset of readErrorCount.
    */
   private final AtomicInteger readErrorWhenLoadCount = new AtomicInteger(0);
   /**
    * Counts failed writes made with isFilePut, a subset of writeErrorCount.
    */
   private final AtomicInteger writeRetryErrorCount = new AtomicInteger(0);
   /**
    * Counts read errors where the file was not empty, a subset of readErrorWhenLoadCount.
    */
   private final AtomicInteger readErrorLoadFailedCount = new AtomicInteger(0);

   /**
    * Separate monitors let read and write bookkeeping run without blocking each other, while
    * keeping each group's report and reset atomic against its increments.
    */
   private final Object readMonitor = new Object();
   private final Object writeMonitor = new Object();

   /**
    * Takes snapshot values rather than reading the counters, so the caller's reset right after
    * cannot change what is sent.
    */
   private void reportRead(long readSuccess, long readError, long readErrorWhenLoad,
                                       long readErrorLoadFailed) {
      HashMap<String, String> tagMap = new HashMap<>();
      NullSafeOps.safePut(tagMap, "module_id", moduleId);
      NullSafeOps.safePut(tagMap, "type", "read");
      HashMap<String, Long> longMap = new HashMap<>();
      NullSafeOps.safePut(longMap, "read_error_num", readError);
      NullSafeOps.safePut(longMap, "read_success_num", readSuccess);
      NullSafeOps.safePut(longMap, "read_error_num_when_load", readErrorWhenLoad);
      NullSafeOps.safePut(longMap, "read_error_num_loaded_failed", readErrorLoadFailed);
      ReportUtils.immediatelyReport(91576L, tagMap, null, longMap);
   }

   private MMKVWriteReadRecord(String moduleId) {
      this.moduleId = moduleId;
   }

   private void resetWriteCounts() {
      writeSuccessCount.set(0);
      writeErrorCount.set(0);
      writeRetryErrorCount.set(0);
   }

   private void resetReadCounts() {
      readSuccessCount.set(0);
      readErrorCount.set(0);
      readErrorWhenLoadCount.set(0);
      readErrorLoadFailedCount.set(0);
   }

   /**
    * valueBox.isFlag() true counts as a success; any other result counts as an error, and also as
    * a retry error when isFilePut is set.
    */
   public void updateWriteRecord(ValueBox valueBox, boolean isFilePut) {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      if (valueBox == null) {
         Logger.w("PinRC.MMKVWriteReadRecord", "[updateWriteRecord] dataWithCode is null");
         return;
      }

      synchronized (writeMonitor) {
         if (valueBox.isFlag()) writeSuccessCount.getAndIncrement();
         else {
            writeErrorCount.getAndIncrement();
            if (isFilePut) {
               writeRetryErrorCount.getAndIncrement();
            }
         }
      }
   }

   public void updateReadRecord(boolean isReadSuccess, boolean isReadError, boolean isFileEmpty) {
      if (!RemoteConfig.getProvider().getFlags().readEnabled) return;
      // The threshold check runs before this call's increment, so the current outcome starts the
      // next batch. Example: threshold 2 with three reads counted; the fourth call reports 3,
      // resets, then counts itself as 1.
      synchronized (readMonitor) {
         // Flush accumulated read counters once they exceed the threshold and a host provider
         // is set to take the report
         if (RemoteConfig.isCustomProvider()
             && readSuccessCount.get() + readErrorCount.get() > reportThreshold) {
            reportRead(readSuccessCount.get(), readErrorCount.get(),
                readErrorWhenLoadCount.get(), readErrorLoadFailedCount.get());
            resetReadCounts();
         }
         if (isReadSuccess) readSuccessCount.getAndIncrement();
         else {
            readErrorCount.getAndIncrement();
            if (isReadError) {
               readErrorWhenLoadCount.getAndIncrement();
               if (!isFileEmpty) readErrorLoadFailedCount.getAndIncrement();
            }
         }
      }
   }

   public void reportWrite() {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      synchronized (writeMonitor) {
         // An all-zero batch is skipped, so periods with no writes produce no event.
         if (writeErrorCount.get() + writeSuccessCount.get() + writeRetryErrorCount.get() == 0) {
            Logger.w("PinRC.MMKVWriteReadRecord",
                "[reportWrite] count is 0, moduleId: %s, return", moduleId);
            return;
         }
         HashMap<String, String> tagMap = new HashMap<>();
         NullSafeOps.safePut(tagMap, "module_id", moduleId);
         NullSafeOps.safePut(tagMap, "type", "write");
         HashMap<String, Long> longMap = new HashMap<>();
         NullSafeOps.safePut(longMap, "write_error_num", writeErrorCount.longValue());
         NullSafeOps.safePut(longMap, "write_success_num", writeSuccessCount.longValue());
         NullSafeOps.safePut(longMap, "write_retry_error_num", writeRetryErrorCount.longValue());
         Logger.i("PinRC.MMKVWriteReadRecord",
             "[reportWrite] tagMap: " + tagMap + " longMap: " + longMap);
         ReportUtils.immediatelyReport(91576L, tagMap, null, longMap);
         // The reset happens under writeMonitor together with the report, so no increment between
         // them is lost.
         resetWriteCounts();
      }
   }

   /**
    * Sends one tag-only event per non-empty code; empty or null entries are skipped and no
    * counters change.
    */
   public void reportWriteErrorCode(Set<String> errorCodeSet) {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      if (errorCodeSet == null || errorCodeSet.isEmpty()) {
         Logger.w("PinRC.MMKVWriteReadRecord", "[reportWriteErrorCode] errorCodes is null");
         return;
      }
      for (String errorCode : errorCodeSet) {
         if (TextUtils.isEmpty(errorCode)) continue;
         HashMap<String, String> tagMap = new HashMap<>();
         NullSafeOps.safePut(tagMap, "module_id", moduleId);
         NullSafeOps.safePut(tagMap, "type", "writeErrorCode");
         NullSafeOps.safePut(tagMap, "error_code", errorCode);
         ReportUtils.immediatelyReport(91576L, tagMap, null, null);
         Logger.i("PinRC.MMKVWriteReadRecord", "[reportWriteErrorCode] tagMap: " + tagMap);
      }
   }

   public void reportLoadData(boolean loadLocalDataStatus, String loadLocalDataFailMsg,
                                              boolean isLoadLocalIsReadError, boolean isLoadLocalIsFileEmpty,
                                              long loadLocalStartTime, long threadStartCostTimeMillis) {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      HashMap<String, String> tagMap = new HashMap<>();
      NullSafeOps.safePut(tagMap, "module_id", moduleId);
      NullSafeOps.safePut(tagMap, "type", "loadData");
      NullSafeOps.safePut(tagMap, "load_local_data_status", String.valueOf(loadLocalDataStatus));
      NullSafeOps.safePut(tagMap, "load_local_is_read_error", String.valueOf(isLoadLocalIsReadError));
      NullSafeOps.safePut(tagMap, "load_local_is_file_empty", String.valueOf(isLoadLocalIsFileEmpty));
      Map<String, String> map =
          MapBuilder.of("load_local_data_fail_msg", loadLocalDataFailMsg).getMap();
      // costTime is wall-clock elapsed time, so loadLocalStartTime must come from
      // System.currentTimeMillis(); threadCostTime is CPU time, valid only if its start was taken
      // with SystemClock.currentThreadTimeMillis on this same thread. Example: start 1000 and now
      // 1250 give a costTime of 250.
      Map<String, Long> longMap =
          MapBuilder.of("costTime", System.currentTimeMillis() - loadLocalStartTime)
              .put("threadCostTime", SystemClock.currentThreadTimeMillis() - threadStartCostTimeMillis)
              .getMap();
      Logger.i("PinRC.MMKVWriteReadRecord",
          "[reportLoadData] tagMap: " + tagMap + " stringMap: " + map + " longMap: " + longMap);
      ReportUtils.immediatelyReport(91576L, tagMap, map, longMap);
   }

   /**
    * Sends a single event carrying the given message as the failure text; no counters are touched.
    */
   public void reportGetLocalDataError(String throwable) {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      HashMap<String, String> tagMap = new HashMap<>();
      NullSafeOps.safePut(tagMap, "module_id", moduleId);
      NullSafeOps.safePut(tagMap, "type", "getLocalDataError");
      Map<String, String> map = MapBuilder.of("load_local_data_fail_msg", throwable).getMap();
      Logger.i("PinRC.MMKVWriteReadRecord",
          "[reportGetLocalDataError] tagMap: " + tagMap + " stringMap: " + map);
      ReportUtils.immediatelyReport(91576L, tagMap, map, null);
   }

   /**
    * Same shape as reportGetLocalDataError but tagged saveFileFailed, with the message under
    * save_file_failed.
    */
   public void reportSaveFileFailed(String throwable) {
      if (!RemoteConfig.getProvider().getFlags().reportEnabled) return;
      HashMap<String, String> tagMap = new HashMap<>();
      NullSafeOps.safePut(tagMap, "module_id", moduleId);
      NullSafeOps.safePut(tagMap, "type", "saveFileFailed");
      Map<String, String> map = MapBuilder.of("save_file_failed", throwable).getMap();
      Logger.i("PinRC.MMKVWriteReadRecord",
          "[reportSaveFileFailed] tagMap: " + tagMap + " stringMap: " + map);
      ReportUtils.immediatelyReport(91576L, tagMap, map, null);
   }

}
