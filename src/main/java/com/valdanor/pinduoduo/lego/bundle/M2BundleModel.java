/*
 * Holds one bundle's values as public strings plus an enabled flag. setByKey fills one field per
 * call, chosen by a numeric key, so the reader can fill the model as it walks key/start/end
 * triplets.
 */
package com.valdanor.pinduoduo.lego.bundle;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;

public class M2BundleModel {
    public boolean enabled;
    public String name;
    public String version;

    public String fileType;
    public String path;
    public String content;
    public String checksum;
    public String signature;

    public void setByKey(int k, String val) {
        switch (k) {
            case 0:
                this.name = val;
                break;
            case 1:
                this.version = val;
                break;
            case 2:
                this.checksum = val;
                break;
            case 3:
                this.path = val;
                break;
            case 4:
                this.content = val;
                break;
            case 5:
                this.fileType = val;
                break;
            case 6:
                // Only the exact string "1" makes the bundle enabled; any other value sets it to
                // false.
                this.enabled = NullSafeOps.safeStringEquals("1",val);
                break;
            case 7:
                this.signature = val;
                break;
            default:
                // Unknown keys are only logged, so the other fields keep their earlier values.
                LegoLog.error("M2Bundle", "unknown key" + k);
                break;

        }
    }
}
