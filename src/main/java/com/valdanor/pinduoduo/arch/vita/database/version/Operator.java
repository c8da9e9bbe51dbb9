package com.valdanor.pinduoduo.arch.vita.database.version;

/**
 * Values stored in the operator column of VitaVersionInfo rows to mark whether a row records an
 * install or an uninstall.
 */
public interface Operator {
  // 标识 install 操作
  String INSTALL = "install";

  // 标识 uninstall 操作
  String UNINSTALL = "uninstall";

}
