/*
 * Plain mutable holder that HomeAppearStat turns into one report: three presence flags, six
 * counters starting at zero, an error code and message, and a success flag.
 */
package com.valdanor.station.biztools.utils.stat;

public class HomeAppearData {
    public boolean hasRealDataItem;
    public boolean hasRealOpItem;
    public boolean hasRealWaitOpItem;
    public long dataItemCount = 0;
    public long realDataItemCount = 0;
    public long opItemCount = 0;
    public long realOpItemCount = 0;
    public long waitOpItemCount = 0;
    public long realWaitOpItemCount = 0;
    public String errorCode;
    public String errorMsg;
    public boolean success;

}
