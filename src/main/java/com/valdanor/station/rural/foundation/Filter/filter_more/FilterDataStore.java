/*
 * Holds the option lists for each "more filter" section, looked up by a fixed string key. The
 * constructor puts each list field into the map under its key, so the map and the field share one
 * list object. getItems hands back that list, or a new empty list for an unknown key. updateItems
 * refills a registered list in place, so anyone already holding it sees the new contents.
 */
package com.valdanor.station.rural.foundation.Filter.filter_more;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterDataStore {
    /**
     * Each value is the same list object as one of the fields below; changes made through the map
     * show up in the fields.
     */
    private Map<String, List<RuralFilterStringEntity>> dataMap = new HashMap<>();
    private List<RuralFilterStringEntity> retentionDays = new ArrayList<>();;
    private List<RuralFilterStringEntity> trackOrderTypes = new ArrayList<>();
    private List<RuralFilterStringEntity> printTags = new ArrayList<>();
    private List<RuralFilterStringEntity> pickCodeTypes = new ArrayList<>();
    private List<RuralFilterStringEntity> receiverMobileEmptyItems = new ArrayList<>();
    private List<RuralFilterStringEntity> packageProperties = new ArrayList<>();
    private List<RuralFilterStringEntity> smsTransferTags = new ArrayList<>();
    private List<RuralFilterStringEntity> mixedScans = new ArrayList<>();
    private String primaryCode = "-1";
    private String secondaryCode = "-1";

    public FilterDataStore() {

        dataMap.put("retention_days", retentionDays);
        dataMap.put("track_order_type", trackOrderTypes);
        dataMap.put("print_tag", printTags);
        dataMap.put("pick_code_type", pickCodeTypes);
        dataMap.put("receiver_mobile_is_empty", receiverMobileEmptyItems);
        dataMap.put("package_property", packageProperties);
        dataMap.put("sms_transfer_tag", smsTransferTags);
        dataMap.put("mixed_scan", mixedScans);
    }

    /**
     * For a registered key this returns the stored list itself, so caller edits reach the store;
     * an unknown key gets a fresh empty list that is not stored.
     */
    public List<RuralFilterStringEntity> getItems(String key) {
        if (dataMap.containsKey(key)) {
            return (List<RuralFilterStringEntity>) NullSafeOps.safeMapGet(dataMap, key);
        } else {
            List<RuralFilterStringEntity> temp = new ArrayList<>();
            return temp;
        }
    }

    /**
     * Unknown keys are ignored; for known keys the list is cleared and refilled in place instead
     * of replaced, so the map and its field keep pointing at one object.
     */
    public void updateItems(String key, List<RuralFilterStringEntity> items) {
        if (NullSafeOps.safeMapGet(dataMap, key) != null) {
            List<RuralFilterStringEntity> list = (List<RuralFilterStringEntity>) NullSafeOps.safeMapGet(dataMap, key);
            list.clear();
            list.addAll(items);
        }
    }

}
