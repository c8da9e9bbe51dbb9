/*
 * Reports the verification outcome of one native library under GROUP_ID_SO_VERIFY_INFO. libName
 * and result fall under the class TAGS default and go out as String tags named after the fields.
 */
package meco.statistic.kv.info;

import static meco.statistic.kv.KVReportConstants.GROUP_ID_SO_VERIFY_INFO;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

/**
 * SO 校验结果上报
 */
@ReportType(ReportEnum.TAGS)
public class MecoSoLibVerifyInfo extends KVInfo {
    /**
     * Both fields stay Strings because the TAGS path casts each value to String; a field left
     * unset is put into the tag map as null.
     */
    private String libName;
    private String result;

    public MecoSoLibVerifyInfo() {
        super(GROUP_ID_SO_VERIFY_INFO);
    }

    public String getLibName() {
        return libName;
    }

    public String getResult() {
        return result;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public static final class MecoSoLibVerifyInfoBuilder {
        private final MecoSoLibVerifyInfo mecoSoLibVerifyInfo;

        private MecoSoLibVerifyInfoBuilder() {
            mecoSoLibVerifyInfo = new MecoSoLibVerifyInfo();
        }

        public static MecoSoLibVerifyInfoBuilder aMecoSoLibVerifyInfo() {
            return new MecoSoLibVerifyInfoBuilder();
        }

        /**
         * Returns the same instance on every call, so later with* calls still change it.
         */
        public MecoSoLibVerifyInfo build() {
            return mecoSoLibVerifyInfo;
        }

        public MecoSoLibVerifyInfoBuilder withLibName(String libName) {
            mecoSoLibVerifyInfo.setLibName(libName);
            return this;
        }

        public MecoSoLibVerifyInfoBuilder withResult(String result) {
            mecoSoLibVerifyInfo.setResult(result);
            return this;
        }
    }
}
