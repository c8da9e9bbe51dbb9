/*
 * Contract for keeping config bytes on disk together with a version record, and for reading or
 * clearing both.
 */
package com.valdanor.pinduoduo.arch.config.mango.storage;

import com.valdanor.pinduoduo.arch.config.mango.bean.LocalConfigVer;

import java.io.IOException;

public interface ILocalConfigProvider {
    LocalConfigVer getLocalVersion();

    boolean clear();

    byte[] loadData(boolean dec);

    void saveData(byte[] rawData, boolean compress, String version, String servedTime) throws IOException;
}
