/*
 * Reports component coverage under GROUP_ID_COMP_COVER, with type and channel sent as String tags
 * by the reflective collection in KVInfo. The builder sets both on one wrapped instance and logs
 * the type at verbose level when it is set.
 */
package meco.statistic.kv.info;

import static meco.statistic.kv.KVReportConstants.GROUP_ID_COMP_COVER;

import meco.logger.MLog;
import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

/**
 * This class is designed to report meco coverage details.
 */
@ReportType(ReportEnum.TAGS)
public class MecoCoverInfo extends KVInfo {

    /**
     * TAG is a declared static field, so getDeclaredFields sees it; NONE matches neither TAGS nor
     * FIELDS, which keeps it out of the tag map.
     */
    @ReportType(ReportEnum.NONE)
    private final static String TAG = "MecoCoverInfo";
    private String type;
    private String channel;

    public MecoCoverInfo() {
        super(GROUP_ID_COMP_COVER);
    }

    public String getType() {
        return type;
    }

    public void setChannel(final String channel) {
        this.channel = channel;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * MecoCoverInfo Builder class
     */
    public static final class MecoCoverInfoBuilder {
        private final MecoCoverInfo mecoCoverInfo;

        private MecoCoverInfoBuilder() {
            mecoCoverInfo = new MecoCoverInfo();
        }

        public static MecoCoverInfoBuilder aMecoCoverInfo() {
            return new MecoCoverInfoBuilder();
        }

        /**
         * Returns the same instance on every call, so later with* calls still change it.
         */
        public MecoCoverInfo build() {
            return mecoCoverInfo;
        }

        public MecoCoverInfoBuilder withChannel(final String channel) {
            mecoCoverInfo.setChannel(channel);
            return this;
        }

        public MecoCoverInfoBuilder withType(final String type) {
            mecoCoverInfo.setType(type);
            MLog.v(TAG, "meco download : %s", type);
            return this;
        }
    }
}
