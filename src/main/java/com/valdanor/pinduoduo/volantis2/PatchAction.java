/*
 * Patch lifecycle actions, each with a fixed numeric code that reporters log and store.
 */
package com.valdanor.pinduoduo.volantis2;

public enum PatchAction {
  DownloadBegin(3),
  DownloadFail(4),
  DownloadOk(5),
  InstallBegin(6),
  InstallFail(7),
  InstallOk(8),
  LoadFail(9),
  LoadOk(10),
  PatchClear(14),
  LoadStart(15);

  public final int code;

  PatchAction(int code) {
    this.code = code;
  }
}
