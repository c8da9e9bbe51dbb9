package com.valdanor.pinduoduo.kv;

import com.valdanor.pinduoduo.basekit.util.ObjectUtil;

/**
 * Identifies one store: business id, file name, multi-process flag and optional crypt key.
 */
public class ModuleInfo {
    private String businessId;
    private String moduleName;
    private String cryptKey = null;
    private boolean multiProcess;

    public ModuleInfo(String b, String m, boolean multiProcess) {
        businessId = b;
        moduleName = m;
        this.multiProcess = multiProcess;
    }

    /**
     * businessId stays null with this constructor.
     */
    public ModuleInfo(String module, boolean multiProcess) {
        moduleName = module;
        this.multiProcess = multiProcess;
    }

    public ModuleInfo(String businessId, String m, String cryptKey, boolean multiProcess) {
        this.businessId = businessId;
        this.cryptKey = cryptKey;
        this.moduleName = m;
        this.multiProcess = multiProcess;
    }

    public String getCryptKey() {
        return cryptKey;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isMultiProcess() {
        return multiProcess;
    }

    /**
     * cryptKey takes no part in equality. Two infos that differ only by key are equal and hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleInfo that = (ModuleInfo) o;
        return multiProcess == that.multiProcess && ObjectUtil.isEqual(businessId,
                that.businessId) && ObjectUtil.isEqual(moduleName, that.moduleName);
    }


    @Override
    public int hashCode() {

        return ObjectUtil.hash(businessId, moduleName, multiProcess);
    }

    @Override
    public String toString() {
        // The crypt key is left out of this text.
        return "MMKVModuleInfo{" +
                "businessId='" + businessId + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", isSupportMutile=" + multiProcess +
                '}';
    }
}
