/*
 * Decorates another VitaComp, forwarding every call to it unchanged, except that file lookups are
 * also reported. When getFile2 or getFileForPath returns a non-null file, the component id and
 * requested path go to CompIndexHelper and to CompResourceVisitHelper's asynchronous visit update.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;

import java.io.File;
import java.util.List;

public class LoggingComponent implements VitaComp {
  /**
   * Wrapped component; it supplies every result, including the id used in the reports.
   */
  private final VitaComp delegate;

  public LoggingComponent(VitaComp delegate) {
    this.delegate = delegate;
  }

  @Override
  public String getVersion2() {
    return delegate.getVersion2();
  }

  @Override
  public String getSoVirtualVersion2() {
    return delegate.getSoVirtualVersion2();
  }

  @Override
  public String getCompId() {
    return delegate.getCompId();
  }

  @Override
  public List<String> listFiles2() {
    return delegate.listFiles2();
  }

  @Override
  public File getFile2(String path) {
    File file = delegate.getFile2(path);
    // Only successful lookups are reported, so a path that resolves to null leaves no visit
    // record.
    if (file != null) {
      CompIndexHelper.getInstance().reportResourceInfoByCompId(getCompId(), path);
      CompResourceVisitHelper.getInstance()
          .updateVisitDataAsync(getCompId(), path);
    }
    return file;
  }

  @Override
  public File getFileForPath(String path) {
    File file = delegate.getFileForPath(path);
    if (file != null) {
      CompIndexHelper.getInstance().reportResourceInfoByCompId(getCompId(), path);
      CompResourceVisitHelper.getInstance()
          .updateVisitDataAsync(getCompId(), path);
    }
    return file;
  }

  @Override
  public boolean isPacked() {
    return delegate.isPacked();
  }

  @Override
  public File getRootDir2() {
    return delegate.getRootDir2();
  }

  @Override
  public void release() {
    delegate.release();
  }
}
