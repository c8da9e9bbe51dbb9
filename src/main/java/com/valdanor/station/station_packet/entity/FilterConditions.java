/*
 * Holds the option lists for each filter, the sort mode, the date range and the time types offered
 * to the filter UI. The constructor registers each list field in filterLists under its key.
 * setFilterList replaces a list's contents in place, so the field and the map entry keep sharing
 * one list object. FilterModel2.isFilterChanged reads these lists, the dates and sortMode to
 * decide whether the user's choices differ from the defaults.
 */
package com.valdanor.station.station_packet.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterConditions {
    /**
     * The constructor puts eleven keys here, and setFilterList never adds new ones.
     */
    private Map<String, List<FilterStringEntity>> filterLists = new HashMap();

    /**
     * An unknown key returns a new empty list that is not stored, so changes to it are lost.
     */
    public List<FilterStringEntity> getFilterList(String key) {
        if (filterLists.containsKey(key)) {
            return (List<FilterStringEntity>) NullSafeOps.safeMapGet(filterLists, key);
        } else {
            return new ArrayList<>();
        }
    }

    public int getFilterCount() {
        return NullSafeOps.safeMapSize(filterLists);
    }

    /**
     * Only keys registered by the constructor are updated, and any other key is silently ignored.
     * The contents are cleared and refilled rather than the list being swapped.
     */
    public void setFilterList(String key, List<FilterStringEntity> list) {
        if (NullSafeOps.safeMapGet(filterLists, key) != null) {
            List<FilterStringEntity> registeredList = (List<FilterStringEntity>) NullSafeOps.safeMapGet(filterLists, key);
            registeredList.clear();
            registeredList.addAll(list);
        }
    }

    private List<FilterStringEntity> stayDaysList = new ArrayList<>();
    public int selectedIndex;
    private List<FilterStringEntity> typeList = new ArrayList<>();
    private List<FilterStringEntity> onlineSettlementList = new ArrayList<>();
    private List<FilterStringEntity> wpCodeList = new ArrayList<>();
    private List<FilterStringEntity> imageStatusList = new ArrayList<>();
    private List<FilterStringEntity> inCabinetTimeList = new ArrayList<>();
    private List<FilterStringEntity> sortFieldList = new ArrayList<>();
    private List<FilterStringEntity> temporaryMobileStatusList = new ArrayList<>();
    private List<FilterStringEntity> mobileTypeList = new ArrayList<>();
    private List<FilterStringEntity> smsTransferTypeList = new ArrayList<>();
    private List<FilterStringEntity> chaosList = new ArrayList<>();
    /**
     * 1 is the default, and any other value makes isFilterChanged report a change.
     */
    public int sortMode = 1;
    public List<FilterEntity.TimeTypeItem> timeTypes;

    public FilterConditions() {
        NullSafeOps.safeMapPut(filterLists, "stay_days_list", stayDaysList);
        NullSafeOps.safeMapPut(filterLists, "type", typeList);
        NullSafeOps.safeMapPut(filterLists, "online_settlement", onlineSettlementList);
        NullSafeOps.safeMapPut(filterLists, "wp_code", wpCodeList);
        NullSafeOps.safeMapPut(filterLists, "image_status", imageStatusList);
        NullSafeOps.safeMapPut(filterLists, "in_cabinet_time", inCabinetTimeList);
        NullSafeOps.safeMapPut(filterLists, "sort_field", sortFieldList);
        NullSafeOps.safeMapPut(
                filterLists,
                "temporary_mobile_status",
                temporaryMobileStatusList
        );
        NullSafeOps.safeMapPut(filterLists, "mobile_type", mobileTypeList);
        NullSafeOps.safeMapPut(filterLists, "sms_transfer_type", smsTransferTypeList);
        NullSafeOps.safeMapPut(filterLists, "chaos", chaosList);
    }

    /**
     * "-1" marks an unset date. The getters also turn an empty or null value into "-1", so
     * setStartDate("") reads back as "-1".
     */
    private String startDate = "-1";
    private String endDate = "-1";

    public String getStartDate() {
        return TextUtils.isEmpty(startDate) ? "-1" : startDate;
    }
    public void setStartDate(String s) {
        startDate = s;
    }
    public String getEndDate() {
        return TextUtils.isEmpty(endDate) ? "-1" : endDate;
    }
    public void setEndDate(String s) {
        endDate = s;
    }
}
