/*
 * Holds four long time-cost values (io, lock, verify and rename) and passes a fixed code to
 * KVInfo. The values can be set through the setters or through the nested builder. The builder
 * wraps one instance and changes it in place. Any field that is never set stays zero.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoComponentUpdateTimecostInfo extends KVInfo {
  private long io;

  private long lock;

  private long verify;

  private long rename;

  public MecoComponentUpdateTimecostInfo() {
    // Passes the fixed code 10142 to KVInfo. The sibling classes in this package each pass their
    // own code, from 10140 to 10144.
    super(10142);
  }

  public long getIo() {
    return io;
  }

  public long getLock() {
    return lock;
  }

  public long getRename() {
    return rename;
  }

  public long getVerify() {
    return verify;
  }

  public void setIo(long io) {
    this.io = io;
  }

  public void setLock(long lock) {
    this.lock = lock;
  }

  public void setRename(long rename) {
    this.rename = rename;
  }

  public void setVerify(long verify) {
    this.verify = verify;
  }

  /**
   * Creates its target once, in the private constructor. Each with-method changes that same object
   * and returns the builder so calls can chain, for example
   * aMecoComponentUpdateTimecostInfo().withIo(12).withLock(3).build().
   */
  public static final class MecoComponentUpdateTimecostInfoBuilder {
    private final MecoComponentUpdateTimecostInfo mecoComponentUpdateTimecostInfo;

    private MecoComponentUpdateTimecostInfoBuilder() {
      mecoComponentUpdateTimecostInfo = new MecoComponentUpdateTimecostInfo();
    }

    public static MecoComponentUpdateTimecostInfoBuilder aMecoComponentUpdateTimecostInfo() {
      return new MecoComponentUpdateTimecostInfoBuilder();
    }

    /**
     * Returns the wrapped instance itself, not a copy. Calling build twice yields the same object,
     * and a with-method called after build still changes the object already handed out.
     */
    public MecoComponentUpdateTimecostInfo build() {
      return mecoComponentUpdateTimecostInfo;
    }

    public MecoComponentUpdateTimecostInfoBuilder withIo(long io) {
      mecoComponentUpdateTimecostInfo.setIo(io);
      return this;
    }

    public MecoComponentUpdateTimecostInfoBuilder withLock(long lock) {
      mecoComponentUpdateTimecostInfo.setLock(lock);
      return this;
    }

    public MecoComponentUpdateTimecostInfoBuilder withRename(long rename) {
      mecoComponentUpdateTimecostInfo.setRename(rename);
      return this;
    }

    public MecoComponentUpdateTimecostInfoBuilder withVerify(long verify) {
      mecoComponentUpdateTimecostInfo.setVerify(verify);
      return this;
    }
  }
}
