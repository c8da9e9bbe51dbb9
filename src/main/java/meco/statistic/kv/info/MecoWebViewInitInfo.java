/*
 * Reports WebView initialization under GROUP_ID_WEBVIEW_INIT_TIMECOST, with coldStart and
 * webviewType sent as String tags keyed by field name. The builder fills one instance that KVInfo
 * reads by reflection when report() runs.
 */
package meco.statistic.kv.info;

import static meco.statistic.kv.KVReportConstants.GROUP_ID_WEBVIEW_INIT_TIMECOST;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

/**
 * 耗时
 * WebView 初始化上报
 */
@ReportType(ReportEnum.TAGS)
public class MecoWebViewInitInfo extends KVInfo {

    /**
     * The setters accept any string, and nothing here checks the value against a fixed set of
     * codes.
     */
    private String coldStart;
    private String webviewType;

    public MecoWebViewInitInfo() {
        super(GROUP_ID_WEBVIEW_INIT_TIMECOST);
    }

    public String getColdStart() {
        return coldStart;
    }

    public String getWebviewType() {
        return webviewType;
    }

    public void setColdStart(String coldStart) {
        this.coldStart = coldStart;
    }

    public void setWebviewType(String webviewType) {
        this.webviewType = webviewType;
    }

    public static final class MecoWebViewInitInfoBuilder {
        private final MecoWebViewInitInfo mecoWebViewInitInfo;

        private MecoWebViewInitInfoBuilder() {
            mecoWebViewInitInfo = new MecoWebViewInitInfo();
        }

        public static MecoWebViewInitInfoBuilder aMecoWebViewInitInfo() {
            return new MecoWebViewInitInfoBuilder();
        }

        /**
         * Returns the same instance on every call, so later with* calls still change it.
         */
        public MecoWebViewInitInfo build() {
            return mecoWebViewInitInfo;
        }

        public MecoWebViewInitInfoBuilder withColdStart(String coldStart) {
            mecoWebViewInitInfo.setColdStart(coldStart);
            return this;
        }

        public MecoWebViewInitInfoBuilder withWebviewType(String webviewType) {
            mecoWebViewInitInfo.setWebviewType(webviewType);
            return this;
        }
    }
}
