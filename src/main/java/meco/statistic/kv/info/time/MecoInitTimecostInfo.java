/*
 * Carries one long init time cost under KVInfo code 10140. It can be filled through its setter or
 * through a chaining builder that changes a single instance.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoInitTimecostInfo extends KVInfo {
  private long initTimecost;

  public MecoInitTimecostInfo() {
    // Code 10140 is the lowest of the codes passed by the timecost classes in this package.
    super(10140);
  }

  public long getInitTimecost() {
    return initTimecost;
  }

  public void setInitTimecost(long initTimecost) {
    this.initTimecost = initTimecost;
  }

  public static final class MecoInitTimecostInfoBuilder {
    private final MecoInitTimecostInfo mecoInitTimecostInfo;

    private MecoInitTimecostInfoBuilder() {
      mecoInitTimecostInfo = new MecoInitTimecostInfo();
    }

    public static MecoInitTimecostInfoBuilder aMecoInitTimecostInfo() {
      return new MecoInitTimecostInfoBuilder();
    }

    public MecoInitTimecostInfo build() {
      return mecoInitTimecostInfo;
    }

    /**
     * Named withTimecost rather than withInitTimecost, yet it sets initTimecost. The same name is
     * used by the other single-value builders.
     */
    public MecoInitTimecostInfoBuilder withTimecost(long initTimecost) {
      mecoInitTimecostInfo.setInitTimecost(initTimecost);
      return this;
    }
  }
}
