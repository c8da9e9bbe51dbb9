package com.valdanor.station.station_packet.filter_more;

/**
 * What the "more filters" panel hands back on confirm: one chosen value per filter group, the
 * in-station date range and the index of the chosen time type. The list screens put each value
 * into their search parameters under the backend's names.
 */
public class FilterMoreResult {
    public final String onlineSettlement;
    public final String stayDaysList;
    public final String type;
    public final String wpCode;
    public final String inCabinetTime;
    public final String startInCabinetDate;
    public final String endInCabinetDate;
    public final int timeType;
    public final String sortField;
    public final String temporaryMobileStatus;
    public final String imageStatus;
    public final String mobileType;
    public final String smsTransferType;
    public final String chaos;

    public FilterMoreResult(String onlineSettlement, String stayDaysList, String type, String wpCode,
                            String inCabinetTime, String startInCabinetDate, String endInCabinetDate,
                            int timeType, String sortField, String temporaryMobileStatus, String imageStatus,
                            String mobileType, String smsTransferType, String chaos) {
        this.onlineSettlement = onlineSettlement;
        this.stayDaysList = stayDaysList;
        this.type = type;
        this.wpCode = wpCode;
        this.inCabinetTime = inCabinetTime;
        this.startInCabinetDate = startInCabinetDate;
        this.endInCabinetDate = endInCabinetDate;
        this.timeType = timeType;
        this.sortField = sortField;
        this.temporaryMobileStatus = temporaryMobileStatus;
        this.imageStatus = imageStatus;
        this.mobileType = mobileType;
        this.smsTransferType = smsTransferType;
        this.chaos = chaos;
    }
}
