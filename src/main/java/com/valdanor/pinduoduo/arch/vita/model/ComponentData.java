/*
 * Serializable holder for one component's name, backup flag, validity flag and integer backup
 * type. Each field is read and written through a plain getter and setter, and none of them checks
 * its input.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

/**
 * 组件对象
 */
public class ComponentData implements Serializable {

    // 组件名称
    private String compName = "";
    // 是否入签
    private boolean isBackup = false;
    // 组件包是否有效
    private boolean isCompValid = false;
    // 入签组件的备份类型（0：invalid；1：flat；2：compress）
    private int backupType = BackupType.TYPE_INVALID.getValue();

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    public boolean isCompValid() {
        return isCompValid;
    }

    public void setCompValid(boolean compValid) {
        isCompValid = compValid;
    }

    public int getBackupType() {
        return backupType;
    }

    /**
     * Any int is stored as given; nothing checks it against BackupType, so a value outside the
     * enum's range is kept unchanged.
     */
    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    @Override
    public String toString() {
        // Quotes compName and prints the other fields raw, e.g. ComponentData{compName='a',
        // isBackup=true, isCompValid=false, backupType=1}.
        return "ComponentData{" +
                "compName='" + compName + '\'' +
                ", isBackup=" + isBackup +
                ", isCompValid=" + isCompValid +
                ", backupType=" + backupType +
                '}';
    }

    /**
     * The mapping runs one way only: getValue turns a constant into the int kept in backupType,
     * and nothing here turns a stored int back into a constant.
     */
    public enum BackupType {
        // 0-非法类型，1-散列备份模式，2-压缩包备份
        TYPE_INVALID(0), TYPE_FLAT(1), TYPE_COMPRESS(2);

        private int value;

        public int getValue() { return value; }

        BackupType(int value) {
            this.value = value;
        }
    }
}
