/*
 * Contract for keeping the full config payload locally: loading it, optionally decrypted, and
 * saving it with its cv and version. Implementations also clear the stored version info and report
 * the stored version.
 */
package com.valdanor.pinduoduo.arch.config.storage;

import com.valdanor.pinduoduo.arch.config.bean.LocalConfigVer;

import java.io.IOException;

/**
 * 外部假如通过其他方式保存配置, 实现这个接口
 */
public interface ILocalConfigProvider {
  byte[] loadData(boolean decrypt);

  /**
   * 将全量数据保存到本地
   * @param decrypt 为true时数据已加密, 不再加密
   */
  void saveData(byte[] data, boolean decrypt, String cv, String version) throws IOException;

  /**
   * 清除本地的配置版本信息
   */
  boolean clear();

  LocalConfigVer getLocalVersion();
}
