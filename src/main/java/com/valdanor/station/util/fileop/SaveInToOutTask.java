/*
 * Copies a list of files into an external directory chosen by ImageSource, one IO-pool task per
 * file, and reports each outcome on the UI thread through SaveCallback. Each report carries the
 * total and a shared counter, so currentIndex counts finished files in completion order, not list
 * order. Successful copies are announced to the media scanner, and hasPendingSaves compares the
 * counter with the total.
 */
package com.valdanor.station.util.fileop;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.util.FileOperateUtil;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.ImageSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveInToOutTask {
    private final List<String> filePaths;
    private final int fileCount;
    /**
     * Incremented in c or d when a file's callback runs, and read by hasPendingSaves.
     */
    private AtomicInteger completedCount = new AtomicInteger(0);
    private final ImageSource targetDir;
    private final SaveCallback callback;

    public SaveInToOutTask(List<String> filePaths, ImageSource targetDir, SaveCallback callback) {
        if (filePaths == null) {
            filePaths = new ArrayList<>();
        }
        // A null list becomes empty, so fileCount is 0 and hasPendingSaves returns false.
        this.fileCount = NullSafeOps.safeListSize(filePaths);
        this.filePaths = filePaths;
        this.targetDir = targetDir;
        this.callback = callback;
    }

    public void saveFiles() {
        PLog.i("SaveInToOutTask", "doSave: " + filePaths);
        for (int i = 0; i < NullSafeOps.safeListSize(filePaths); i++) {
            // Each Runnable gets its own copy of the index, which also goes into the target name.
            int finalI = i;
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SaveInToOutTask", new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    File externalFile;
                    try {
                        File internalFile = new File(filePaths.get(finalI));
                        // The name is a timestamp plus the index with a .jpg suffix, e.g. index 2
                        // ends in _2.jpg, whatever the source format.
                        externalFile = new File(ExternalStorage.getSourceDir(targetDir), TimeStamp.getRealLocalTimeV2() + "_" + finalI + ".jpg");
                        // When the target already exists and the AbTest check passes, nothing is
                        // copied and d reports the file as failed.
                        if (externalFile.exists() && AbTest.isTrue("ab_pro_file_exist_50200", true)){
                            PLog.w("SaveInToOutTask", "externalFile has exist: " + externalFile);
                            ConsumerUtil.acceptOnUiThread(callback, (data)->{
                                d(data);
                            });
                            return;
                        }

                        result = FileOperateUtil.copyFile(internalFile, externalFile);
                        if (result) {
                            // The scanner broadcast goes out only after a successful copy.
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(externalFile));
                            IntentSender.sendBroadcastSafe(NewBaseApplication.getContext(), scanIntent, "com.valdanor.station.util.fileop.SaveInToOutTask$1", "run");
                        }
                        PLog.i("SaveInToOutTask", "doSave succeed: " + result + ", internalFile: " + internalFile + ", externalFile: " + externalFile);
                    } catch (Exception e) {
                        PLog.e("SaveInToOutTask", Log.getStackTraceString(e));
                    }
                    // result stays false when copyFile fails or anything throws, and the callback
                    // is still sent, so the counter advances for this file.
                    boolean finalResult = result;
                    ConsumerUtil.acceptOnUiThread(callback, (data)-> {
                        c(finalResult, data);
                    });
                }

                private void c(boolean finalResult, SaveCallback callback) {
                    // incrementAndGet gives this file's completion position, e.g. the third file
                    // to finish out of 5 reports (5, 3, result).
                    callback.onSaveResult(fileCount, completedCount.incrementAndGet(), finalResult);
                }

                private void d(SaveCallback callback) {
                    callback.onSaveResult(fileCount, completedCount.incrementAndGet(), false);
                }
            });
        }
    }

    public boolean hasPendingSaves() {
        // Returns true only while some files given at construction have not yet reported back.
        return fileCount != 0 && fileCount != completedCount.get();
    }

    public interface SaveCallback {
        void onSaveResult(int wholeCount, int currentIndex, boolean result);
    }
}
