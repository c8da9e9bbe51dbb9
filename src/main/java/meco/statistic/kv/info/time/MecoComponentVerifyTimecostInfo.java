/*
 * Holds eight long time-cost values measured during a component check, covering API level, two MD5
 * variants, size, config IO, SDK support version, signature and .so checks, and passes a fixed
 * code to KVInfo. As in the other timecost classes, the values come in through plain setters or a
 * builder that changes one shared instance. Unset fields stay zero.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoComponentVerifyTimecostInfo extends KVInfo {
  /**
   * Each of these fields is a plain long with no unit or range check. The setters and with-methods
   * store any value, including negative ones.
   */
  private long apiLevel;

  private long apkMd5;

  private long apkQuickMd5;

  private long apkSize;

  private long configIo;

  private long sdkSupportVersion;

  private long signatureVerify;

  private long soVerify;

  public MecoComponentVerifyTimecostInfo() {
    // Code 10143 is passed to KVInfo. It is distinct from the codes used by the other timecost
    // classes in this package.
    super(10143);
  }

  public long getApiLevel() {
    return apiLevel;
  }

  public long getApkMd5() {
    return apkMd5;
  }

  public long getApkQuickMd5() {
    return apkQuickMd5;
  }

  public long getApkSize() {
    return apkSize;
  }

  public long getConfigIo() {
    return configIo;
  }

  public long getSdkSupportVersion() {
    return sdkSupportVersion;
  }

  public long getSignatureVerify() {
    return signatureVerify;
  }

  public long getSoVerify() {
    return soVerify;
  }

  public void setApiLevel(long apiLevel) {
    this.apiLevel = apiLevel;
  }

  public void setApkMd5(long apkMd5) {
    this.apkMd5 = apkMd5;
  }

  public void setApkQuickMd5(long apkQuickMd5) {
    this.apkQuickMd5 = apkQuickMd5;
  }

  public void setApkSize(long apkSize) {
    this.apkSize = apkSize;
  }

  public void setConfigIo(long configIo) {
    this.configIo = configIo;
  }

  public void setSdkSupportVersion(long sdkSupportVersion) {
    this.sdkSupportVersion = sdkSupportVersion;
  }

  public void setSignatureVerify(long signatureVerify) {
    this.signatureVerify = signatureVerify;
  }

  public void setSoVerify(long soVerify) {
    this.soVerify = soVerify;
  }

  /**
   * Wraps a single instance created in the private constructor. The with-methods may be called in
   * any order and any number of times, and the last value written to a field wins.
   */
  public static final class MecoComponentVerifyTimecostInfoBuilder {
    private final MecoComponentVerifyTimecostInfo mecoComponentVerifyTimecostInfo;

    private MecoComponentVerifyTimecostInfoBuilder() {
      mecoComponentVerifyTimecostInfo = new MecoComponentVerifyTimecostInfo();
    }

    public static MecoComponentVerifyTimecostInfoBuilder aMecoComponentVerifyTimecostInfo() {
      return new MecoComponentVerifyTimecostInfoBuilder();
    }

    /**
     * Hands back the same object the builder keeps changing. To get two independent records, start
     * a new builder from aMecoComponentVerifyTimecostInfo for each one.
     */
    public MecoComponentVerifyTimecostInfo build() {
      return mecoComponentVerifyTimecostInfo;
    }

    public MecoComponentVerifyTimecostInfoBuilder withApiLevel(long apiLevel) {
      mecoComponentVerifyTimecostInfo.setApiLevel(apiLevel);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withApkMd5(long apkMd5) {
      mecoComponentVerifyTimecostInfo.setApkMd5(apkMd5);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withApkQuickMd5(long apkQuickMd5) {
      mecoComponentVerifyTimecostInfo.setApkQuickMd5(apkQuickMd5);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withApkSize(long apkSize) {
      mecoComponentVerifyTimecostInfo.setApkSize(apkSize);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withConfigIo(long configIo) {
      mecoComponentVerifyTimecostInfo.setConfigIo(configIo);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withSdkSupportVersion(long sdkSupportVersion) {
      mecoComponentVerifyTimecostInfo.setSdkSupportVersion(sdkSupportVersion);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withSignatureVerify(long signatureVerify) {
      mecoComponentVerifyTimecostInfo.setSignatureVerify(signatureVerify);
      return this;
    }

    public MecoComponentVerifyTimecostInfoBuilder withSoVerify(long soVerify) {
      mecoComponentVerifyTimecostInfo.setSoVerify(soVerify);
      return this;
    }
  }
}
