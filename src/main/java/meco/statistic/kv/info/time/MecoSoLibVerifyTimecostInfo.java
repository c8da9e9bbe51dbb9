/*
 * Carries one long time cost for .so library checking under KVInfo code 10144. It can be filled
 * through its setter or through a builder that changes one shared instance in place.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoSoLibVerifyTimecostInfo extends KVInfo {
  private long soLibVerifyTimecost;

  public MecoSoLibVerifyTimecostInfo() {
    // Code 10144 is passed to KVInfo, distinct from the sibling classes' 10140 to 10143.
    super(10144);
  }

  public long getSoLibVerifyTimecost() {
    return soLibVerifyTimecost;
  }

  public void setSoLibVerifyTimecost(long soLibVerifyTimecost) {
    this.soLibVerifyTimecost = soLibVerifyTimecost;
  }

  public static final class MecoSoLibVerifyTimecostInfoBuilder {
    private final MecoSoLibVerifyTimecostInfo mecoSoLibVerifyTimecostInfo;

    private MecoSoLibVerifyTimecostInfoBuilder() {
      mecoSoLibVerifyTimecostInfo = new MecoSoLibVerifyTimecostInfo();
    }

    public static MecoSoLibVerifyTimecostInfoBuilder aMecoSoLibVerifyTimecostInfo() {
      return new MecoSoLibVerifyTimecostInfoBuilder();
    }

    /**
     * Returns the builder's own instance rather than a copy. Later withTimecost calls still change
     * the returned object.
     */
    public MecoSoLibVerifyTimecostInfo build() {
      return mecoSoLibVerifyTimecostInfo;
    }

    /**
     * Sets soLibVerifyTimecost despite the generic method name. If it is never called, the field
     * reports zero.
     */
    public MecoSoLibVerifyTimecostInfoBuilder withTimecost(long soLibVerifyTimecost) {
      mecoSoLibVerifyTimecostInfo.setSoLibVerifyTimecost(soLibVerifyTimecost);
      return this;
    }
  }
}
