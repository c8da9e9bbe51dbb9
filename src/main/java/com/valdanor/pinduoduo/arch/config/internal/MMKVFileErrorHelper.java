/*
 * Keeps a set of module ids flagged with storage errors and shares it between the app's processes
 * through a JSON file in the app's files directory. Construction loads that file and, on a
 * background thread, registers a receiver for a package-scoped broadcast. When another process
 * sends that broadcast, the set is reloaded from the file. Adding or removing an id changes the
 * in-memory set under its monitor, then queues an IO task. That task takes the write lock and
 * errorInfoWriter's lock, writes the whole set to the file, and broadcasts the update tagged with
 * the sender's process name so the sender ignores it.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MMKVFileErrorHelper {
   /**
    * Volatile so the double-checked null test in getInstance sees a fully constructed object from
    * another thread.
    */
   private static volatile MMKVFileErrorHelper instance;

   /**
    * Mutations and snapshots happen under this set's own monitor; the JSON written follows HashSet
    * iteration order, not insertion order.
    */
   private final Set<String> errorModuleIds = new HashSet<>();

   /**
    * Read side is held while loading the file and write side while writing it, so one thread in
    * this process can't parse the file while another rewrites it; it has no effect across
    * processes.
    */
   private final ReentrantReadWriteLock errorLock = new ReentrantReadWriteLock();
   private final ReentrantReadWriteLock.ReadLock readLock = errorLock.readLock();
   private final ReentrantReadWriteLock.WriteLock writeLock = errorLock.writeLock();

   /**
    * Lock failures are logged and swallowed, so callers continue even when the lock was not taken.
    */
   private void lockRead() {
       try {
           readLock.lock();
       } catch (Exception e) {
           Logger.e("PinRC.MMKVFileErrorHelper", "readLock exception: ", e);
       }
   }

   /**
    * Unlocking a lock this thread does not hold throws IllegalMonitorStateException, which is
    * logged here instead of propagating.
    */
   private void unlockRead() {
      try {
          readLock.unlock();
      } catch (Exception e) {
          Logger.e("PinRC.MMKVFileErrorHelper", "unReadLock exception: ", e);
      }
  }

   private void lockWrite() {
      try {
          writeLock.lock();
      } catch (Exception e) {
          Logger.e("PinRC.MMKVFileErrorHelper", "writeLock exception: ", e);
      }
  }

   private void unlockWrite() {
      try {
          writeLock.unlock();
      } catch (Exception e) {
          Logger.e("PinRC.MMKVFileErrorHelper", "unWriteLock exception: ", e);
      }
  }


   private FileLockHelper errorInfoWriter;
   private File filesDir;
   private File errorInfoFile;

   /**
    * errorInfoFile must be set before reloadErrorInfo reads it; the initial load runs
    * synchronously on whichever thread first calls getInstance.
    */
   private MMKVFileErrorHelper() {
      errorInfoWriter = new FileLockHelper("write_error_info");
      filesDir = PddActivityThread.getApplication().getFilesDir();
      errorInfoFile = new File(filesDir, "error_mmkv_file_info.json");

      reloadErrorInfo();
      registerBroadcast();
   }

   /**
    * The membership check is repeated under the monitor so that concurrent callers produce a
    * single removal and a single scheduled write.
    */
   public void removeErrorInfo(String moduleId) {
      if (!errorModuleIds.contains(moduleId)) return;
      synchronized (errorModuleIds) {
         if (errorModuleIds.contains(moduleId)) {
            Logger.i("PinRC.MMKVFileErrorHelper", "removeErrorInfo: " + moduleId);
            errorModuleIds.remove(moduleId);
            notifyErrorUpdate(moduleId);
         }
      }
   }

   /**
    * errorType is only logged; an id already present returns at once, so repeated errors cause no
    * extra writes or broadcasts.
    */
   public void updateErrorInfo(String moduleId, int errorType) {
      if (errorModuleIds.contains(moduleId)) return;
      Logger.i("PinRC.MMKVFileErrorHelper",
          "updateErrorInfo moduleId: " + moduleId + " errorType: " + errorType);
      synchronized (errorModuleIds) {
         if (errorModuleIds.contains(moduleId)) return;
         errorModuleIds.add(moduleId);
         notifyErrorUpdate(moduleId);
      }
   }

   /**
    * The set is serialized under its monitor so the file receives one consistent snapshot even if
    * ids change while the write runs.
    */
   private void writeErrorInfo(String moduleId,
                                          Pair<FileChannel, FileLock> writeFileLockPair) throws IOException {
      final String errorModuleInfoStr;
      synchronized (errorModuleIds) {
         errorModuleInfoStr = GsonUtil2.toJson(errorModuleIds);
      }
      Logger.i("PinRC.MMKVFileErrorHelper", "writeErrorInfo errorModuleInfoStr: " + errorModuleInfoStr);
      // With no JSON or no files directory, nothing is written and no broadcast is sent, so other
      // processes keep their current view.
      if (errorModuleInfoStr == null) {
         Logger.w("PinRC.MMKVFileErrorHelper", "writeErrorInfo is null");
         errorInfoWriter.releaseLock();
         return;
      }
      if (filesDir == null) {
         Logger.w("PinRC.MMKVFileErrorHelper", "writeErrorInfo file dir is null");
         errorInfoWriter.releaseLock();
         return;
      }
      // The file is rewritten with the full set each time, not appended to.
      ConfigUtils.safelyWriteToFile(errorModuleInfoStr.getBytes(), filesDir.getAbsolutePath(),
          errorInfoFile.getName());
      Logger.i("PinRC.MMKVFileErrorHelper",
          "sendBroadcast update error info, moduleId: " + moduleId);
      // The broadcast goes out only after the file write returns, so a receiving process reloads
      // contents that already include this change.
      sendUpdateBroadcast();
   }


   /**
    * Lazy singleton with double-checked locking on the class.
    */
   public static MMKVFileErrorHelper getInstance() {
      if (instance == null) {
         synchronized (MMKVFileErrorHelper.class) {
            if (instance == null) {
               instance = new MMKVFileErrorHelper();
            }
         }
      }
      return instance;
   }

   private void registerBroadcast() {
      ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#asyncRegisterBroadcast", new Runnable() {
         @Override
         public void run() {
            final IntentFilter filter = new IntentFilter();
            // This action string must match the one built in sendUpdateBroadcast, or updates from
            // other processes are never received.
            filter.addAction(PddActivityThread.currentPackageName() + ".mmkv_error_update");
            BroadcastUtils.registerReceiver2(new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                  final String sendProcessName = intent.getStringExtra("send_broadcast_process_name");
                  final String currentProcessName = PddActivityThread.currentProcessName();
                  // Ignore broadcasts sent by this same process
                  if (TextUtils.equals(sendProcessName, currentProcessName)) {
                     Logger.w("PinRC.MMKVFileErrorHelper", "registerBroadcast processName equal");
                     return;
                  }
                  Logger.i("PinRC.MMKVFileErrorHelper", "receive mmkv error update");
                  // Reloading replaces this process's set with the file's list.
                  reloadErrorInfo();
               }
            }, filter);
         }
      });
   }

   private void reloadErrorInfo() {
      loadErrorInfo();
   }

   /**
    * A missing file, as on first start, leaves the set as it was, empty after construction.
    */
   private void loadErrorInfo() {
      try {
         lockRead();
         if (NullSafeOps.safeFileExists(errorInfoFile)) parseErrorInfo();
         else Logger.w("PinRC.MMKVFileErrorHelper", "readErrorInfo mErrorInfoFile is not exist");
      } catch (IOException e) {
         Logger.e("PinRC.MMKVFileErrorHelper", "readErrorInfo exception: ", e);
      } finally {
          unlockRead();
      }
   }

   private void parseErrorInfo() throws IOException {
      byte[] bytes = ConfigUtils.readFileBytes(errorInfoFile);
      // Bytes are decoded with the platform default charset, which matches the default used by
      // getBytes in writeErrorInfo.
      String errorInfoStr = new String(bytes);
      Logger.i("PinRC.MMKVFileErrorHelper", "readErrorInfo errorInfoStr: " + errorInfoStr);
      List<String> errorModuleList = GsonUtil2.fromJsonType(errorInfoStr, new TypeToken<List<String>>() {
      }.getType());
      // If parsing yields null the current set is kept; otherwise it is cleared and refilled, so
      // the file's list fully replaces it.
      if (errorModuleList != null) {
         synchronized (errorModuleIds) {
            errorModuleIds.clear();
            errorModuleIds.addAll(errorModuleList);
         }
      }
   }

   private void notifyErrorUpdate(String moduleId) {
      updateErrorInfoAsync(moduleId);
   }

   private void sendUpdateBroadcast() {
      final String action = PddActivityThread.currentPackageName() + ".mmkv_error_update";
      Intent intent = new Intent();
      intent.putExtra("send_broadcast_process_name", PddActivityThread.currentProcessName());
      // setPackage limits delivery to receivers in this same app package.
      Intent finalIntent = intent.setAction(action)
          .setPackage(PddActivityThread.currentPackageName());
      BroadcastUtils.sendBroadcast(finalIntent);
   }

   /**
    * Lock order is the in-process write lock, then createProcessLock; the finally block releases
    * them in reverse so neither stays held after an IOException.
    */
   private void updateErrorInfoAsync(final String moduleId) {
      ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#updateErrorInfo",
          new Runnable() {
             @Override
             public void run() {
                lockWrite();
                errorInfoWriter.createProcessLock();
                try {
                   writeErrorInfo(moduleId, null);
                } catch (IOException e) {
                   Logger.e("PinRC.MMKVFileErrorHelper", "writeErrorInfo exception: ", e);
                } finally {
                   errorInfoWriter.releaseLock();
                    unlockWrite();
                }
             }
          });
   }

   /**
    * Reads the set under the monitor.
    */
   public boolean hasErrorInfo(String moduleId) {
      synchronized (errorModuleIds) {
         return errorModuleIds.contains(moduleId);
      }
   }
}
