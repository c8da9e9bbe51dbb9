package com.valdanor.station.rural.foundation.Filter.filter_more;

/**
 * The "more" filter sheet's confirmed choices, one code per filter; "-1" means no choice.
 */
public class FilterSelection {
    public final String retentionDays;
    public final String trackOrderType;
    public final String printTag;
    public final String pickCodeType;
    public final String receiverMobileIsEmpty;
    public final String packageProperty;
    public final String smsTransferTag;
    public final String mixedScan;

    public FilterSelection(String printTag, String retentionDays, String trackOrderType, String pickCodeType,
                           String receiverMobileIsEmpty, String packageProperty, String smsTransferTag, String mixedScan) {
        this.printTag = printTag;
        this.retentionDays = retentionDays;
        this.trackOrderType = trackOrderType;
        this.pickCodeType = pickCodeType;
        this.receiverMobileIsEmpty = receiverMobileIsEmpty;
        this.packageProperty = packageProperty;
        this.smsTransferTag = smsTransferTag;
        this.mixedScan = mixedScan;
    }
}
