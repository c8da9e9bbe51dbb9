/*
 * Holds one heap-dump file with its extra key/value info and a type code that stays -1 until
 * setType assigns one; HprofFileUtil reads that type to choose upload and crop rules.
 */
package com.valdanor.pinduoduo.apm.leak;

import java.io.File;
import java.util.Map;

public class HprofFile {
    // 默认-1
    private int type = -1;
    private final File hprofFile;
    private final Map<String, String> extraInfo;

    public HprofFile(File hprofFile, Map<String, String> extraInfo) {
        this.hprofFile = hprofFile;
        this.extraInfo = extraInfo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public File getHprofFile() {
        return hprofFile;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
