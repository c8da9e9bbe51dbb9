/*
 * Carries one long WebView init time cost under KVInfo code 10141. It can be filled through its
 * setter or through a builder that changes one shared instance in place.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoWebViewInitTimecostInfo extends KVInfo {
  private long webviewInitTimecost;

  public MecoWebViewInitTimecostInfo() {
    // Code 10141 is passed to KVInfo, distinct from the codes used by the other timecost classes.
    super(10141);
  }

  public long getWebviewInitTimecost() {
    return webviewInitTimecost;
  }

  public void setWebviewInitTimecost(long webviewInitTimecost) {
    this.webviewInitTimecost = webviewInitTimecost;
  }

  public static final class MecoWebViewInitTimecostInfoBuilder {
    private final MecoWebViewInitTimecostInfo mecoWebViewInitTimecostInfo;

    private MecoWebViewInitTimecostInfoBuilder() {
      mecoWebViewInitTimecostInfo = new MecoWebViewInitTimecostInfo();
    }

    public static MecoWebViewInitTimecostInfoBuilder aMecoWebViewInitTimecostInfo() {
      return new MecoWebViewInitTimecostInfoBuilder();
    }

    /**
     * Returns the single instance built up so far, not a copy. Repeated calls give the same
     * object.
     */
    public MecoWebViewInitTimecostInfo build() {
      return mecoWebViewInitTimecostInfo;
    }

    /**
     * Writes webviewInitTimecost. The generic name matches the other one-field builders, and
     * calling it again overwrites the earlier value.
     */
    public MecoWebViewInitTimecostInfoBuilder withTimecost(long webviewInitTimecost) {
      mecoWebViewInitTimecostInfo.setWebviewInitTimecost(webviewInitTimecost);
      return this;
    }
  }
}
