/*
 * Carries the basic-info report for GROUP_ID_BASIC_INFO: the builder fills one instance through
 * its setters, and KVInfo.report() later reads the fields by reflection. Under the class-level
 * TAGS default the seven unannotated String fields become tags, while mecoUA and systemUA are
 * marked FIELDS and go into the string-field map instead.
 */
package meco.statistic.kv.info;

import static meco.statistic.kv.KVReportConstants.GROUP_ID_BASIC_INFO;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

/**
 * 基本信息上报
 */

@ReportType(ReportEnum.TAGS)
public class MecoBasicInfo extends KVInfo {
    /**
     * Every tag field must stay a String, because the TAGS path casts each value to String; that
     * is why apiLevel is a String rather than a number. A field left unset is put into the tag map
     * as a null value under its name.
     */
    private String mecoSdkVersion;
    private String mecoCoreVersion;
    private String mecoChromiumVersion;
    private String systemChromiumVersion;
    private String apiLevel;

    private String cpuAbi;
    private String greyChannel;

    /**
     * Overrides the class default so the two user-agent strings travel as string fields rather
     * than tags.
     */
    @ReportType(ReportEnum.FIELDS)
    private String mecoUA;
    @ReportType(ReportEnum.FIELDS)
    private String systemUA;

    public MecoBasicInfo() {
        super(GROUP_ID_BASIC_INFO);
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public String getGreyChannel() {
        return greyChannel;
    }

    public String getMecoChromiumVersion() {
        return mecoChromiumVersion;
    }

    public String getMecoCoreVersion() {
        return mecoCoreVersion;
    }

    public String getMecoSdkVersion() {
        return mecoSdkVersion;
    }

    public String getMecoUA() {
        return mecoUA;
    }

    public String getSystemChromiumVersion() {
        return systemChromiumVersion;
    }

    public String getSystemUA() {
        return systemUA;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public void setGreyChannel(String greyChannel) {
        this.greyChannel = greyChannel;
    }

    public void setMecoChromiumVersion(String mecoChromiumVersion) {
        this.mecoChromiumVersion = mecoChromiumVersion;
    }

    public void setMecoCoreVersion(String mecoCoreVersion) {
        this.mecoCoreVersion = mecoCoreVersion;
    }

    public void setMecoSdkVersion(String mecoSdkVersion) {
        this.mecoSdkVersion = mecoSdkVersion;
    }

    public void setMecoUA(String mecoUA) {
        this.mecoUA = mecoUA;
    }

    public void setSystemChromiumVersion(String systemChromiumVersion) {
        this.systemChromiumVersion = systemChromiumVersion;
    }

    public void setSystemUA(String systemUA) {
        this.systemUA = systemUA;
    }

    /**
     * Wraps one instance created up front, and each with* call writes straight into it through the
     * matching setter.
     */
    public static final class MecoBasicInfoBuilder {
        private final MecoBasicInfo mecoBasicInfo;

        /**
         * The private constructor leaves aMecoBasicInfo() as the only way to get a builder.
         */
        private MecoBasicInfoBuilder() {
            mecoBasicInfo = new MecoBasicInfo();
        }

        public static MecoBasicInfoBuilder aMecoBasicInfo() {
            return new MecoBasicInfoBuilder();
        }

        /**
         * Returns the same instance on every call, so with* calls made after build() still change
         * the object already handed out.
         */
        public MecoBasicInfo build() {
            return mecoBasicInfo;
        }

        public MecoBasicInfoBuilder withApiLevel(String apiLevel) {
            mecoBasicInfo.setApiLevel(apiLevel);
            return this;
        }

        public MecoBasicInfoBuilder withCpuAbi(String cpuAbi) {
            mecoBasicInfo.setCpuAbi(cpuAbi);
            return this;
        }

        public MecoBasicInfoBuilder withGreyChannel(String greyChannel) {
            mecoBasicInfo.setGreyChannel(greyChannel);
            return this;
        }

        public MecoBasicInfoBuilder withMecoChromiumVersion(String mecoChromiumVersion) {
            mecoBasicInfo.setMecoChromiumVersion(mecoChromiumVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoCoreVersion(String mecoCoreVersion) {
            mecoBasicInfo.setMecoCoreVersion(mecoCoreVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoSdkVersion(String mecoSdkVersion) {
            mecoBasicInfo.setMecoSdkVersion(mecoSdkVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoUA(String mecoUA) {
            mecoBasicInfo.setMecoUA(mecoUA);
            return this;
        }

        public MecoBasicInfoBuilder withSystemChromiumVersion(String systemChromiumVersion) {
            mecoBasicInfo.setSystemChromiumVersion(systemChromiumVersion);
            return this;
        }

        public MecoBasicInfoBuilder withSystemUA(String systemUA) {
            mecoBasicInfo.setSystemUA(systemUA);
            return this;
        }
    }

}
