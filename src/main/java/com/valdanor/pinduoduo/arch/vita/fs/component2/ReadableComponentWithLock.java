/*
 * A ReadableComponentImpl tied to a read lock held on ComponentManager, with a release lifecycle
 * and access tracking. Most readers are synchronized and check the released flag first; after
 * release they report a RuntimeException to the error reporter and return an empty default instead
 * of reading. Successful getFile2, getFileForPath and getRootDir2 calls record the files touched
 * into accessedFiles. release notifies listeners, marks the component released and calls
 * unlockRead on the manager; later calls return early. If the object is finalized without release,
 * listeners get onUnreleased.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReadableComponentWithLock extends ReadableComponentImpl implements ReadableComponent {
  /**
   * Uptime since boot, not wall-clock time, so it only compares with other uptime values.
   */
  private final long createTime = SystemClock.uptimeMillis();
  private final ComponentManager componentManager;
  /**
   * Volatile because isReleased and finalize read it without taking the object's lock.
   */
  private volatile boolean released = false;
  private final List<ComponentListener> listeners = Collections.synchronizedList(new ArrayList<>());
  /**
   * A set, so repeated access to one file is recorded once.
   */
  private final Set<String> accessedFiles = Collections.synchronizedSet(new HashSet<>());


  public ReadableComponentWithLock(ComponentManager componentManager, LocalComponentInfo info,
      Md5Checker md5Checker) {
    super(info, md5Checker);
    this.componentManager = componentManager;
  }


  /**
   * 获取文件夹下所有的文件
   */
  private List<String> listFilesUnder(String path) {
    // Appending "/" makes "img" match "img/a.png" but not "imgs/b.png".
    if (!path.endsWith("/")) {
      path += "/";
    }
    List<String> res = new ArrayList<>();
    Iterator<String> iterator = NullSafeOps.safeListIterator(listFiles2());
    while (iterator.hasNext()) {
      String file = iterator.next();
      if (file.startsWith(path)) {
        res.add(file);
      }
    }
    return res;
  }


  @Override
  public synchronized String getVersion2() {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
      // Returns "0.0.0" as the placeholder version once released.
      return "0.0.0";
    }
    return super.getVersion2();
  }

  @Override
  public synchronized String getSoVirtualVersion2() {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke getSoVirtualVersion() after released"));
      return null;
    }
    return super.getSoVirtualVersion2();
  }

  @Override
  public synchronized List<String> listFiles2() {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
      return new ArrayList<>();
    }
    return super.listFiles2();
  }

  @Override
  public synchronized File getFile2(String path) {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
      return null;
    }
    File file = super.getFile2(path);
    if (file != null) {
      if (file.isFile()) {
        accessedFiles.add(path);
      } else if (file.isDirectory()) {
        // Accessing a directory marks every listed file beneath it as accessed.
        accessedFiles.addAll(listFilesUnder(path));
      }
    }
    return file;
  }

  @Override
  public synchronized File getFileForPath(String path) {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke getFileWithoutMoved() after released"));
      return null;
    }
    File file = super.getFileForPath(path);
    if (file != null) {
      if (file.isFile()) {
        accessedFiles.add(path);
      } else if (file.isDirectory()) {
        accessedFiles.addAll(listFilesUnder(path));
      }
    }
    return file;
  }

  @Override
  protected void finalize() throws Throwable {
    // Runs only for components never released; released ones finalize silently.
    if (!isReleased()) {
      Logger.e("Vita.ReadableVitaCompWithLock", "detect compKey: %s unRelease when finalize",
          getCompId());
      // Listeners iterate over a copy so one can add listeners while being notified.
      List<ComponentListener> tmpList = new ArrayList<>(listeners);
      for (ComponentListener componentListener : tmpList) {
        componentListener.onUnreleased(this);
      }
    }
    super.finalize();
  }

  @Override
  public synchronized boolean isPacked() {
    return super.isPacked();
  }

  @Override
  public List<String> getAccessedFiles() {
    return new ArrayList<>(accessedFiles);
  }

  @Override
  public synchronized File getRootDir2() {
    if (isReleased()) {
      VitaContext.getErrorReporter()
          .onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
      return null;
    }
    File root = super.getRootDir2();
    if (root != null) {
      // Handing out the whole root marks every listed file as accessed.
      List<String> all = listFiles2();
      accessedFiles.addAll(all);
    }
    return root;
  }

  @Override
  public synchronized void release() {
    if (isReleased()) {
      return;
    }
    // Listeners run before the flag is set, so they can still call this component's getters during
    // onRelease.
    List<ComponentListener> tmpList = new ArrayList<>(listeners);
    Iterator<ComponentListener> iterator = NullSafeOps.safeListIterator(tmpList);
    while (iterator.hasNext()) {
      iterator.next().onRelease(this);
    }
    // The flag is set before the read lock is returned, so no reader proceeds after unlockRead.
    released = true;
    // 释放对应的 component
    componentManager.unlockRead("getReadableComponent");
  }

  @Override
  public String getMcmGroupEnName() {
    return info.mcmGroupEnName;
  }

  @Override
  public boolean isDirNamedByCompId() {
    // True when dirName starts with compId, e.g. dirName "abc_2" with compId "abc".
    return getDirName().startsWith(getCompId());
  }

  @Override
  public long getCreateTime() {
    return createTime;
  }

  @Override
  public boolean isUseNewDir() {
    return info.useNewDir;
  }

  @Override
  public boolean isReleased() {
    return released;
  }

  /**
   * Replaces the checker used by getSizeBytes and by listFiles2; once packFiles is filled,
   * listFiles2 keeps returning the cached list.
   */
  public void setMd5Checker(Md5Checker md5Checker) {
    this.md5Checker = md5Checker;
  }

  /**
   * A listener added after release never receives onRelease.
   */
  public void addListener(ComponentListener componentListener) {
    listeners.add(componentListener);
  }
}
