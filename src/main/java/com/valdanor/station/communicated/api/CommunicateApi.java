/*
 * Static helpers that send the contact page's requests: each builds its parameters, passes them
 * with the typed JsonCallback to RequestUtil, and returns at once, so results arrive only through
 * the callback. The calls use four RequestUtil methods. postForm and postWithParams take a map of
 * strings, postRaw takes a JSON string body, and postJsonMap takes a map of objects.
 * submitCommunicatedIn is the only caller of buildParams, which puts together the id, id list,
 * printer and device fields before the type is added. The class keeps no fields, so calls share no
 * state and may run in any order.
 */
package com.valdanor.station.communicated.api;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.communicated.entities.CallInfoResponse;
import com.valdanor.station.communicated.entities.CommunicateModel;
import com.valdanor.station.communicated.entities.ContractListResponse;
import com.valdanor.station.communicated.entities.ContractOperateResponse;
import com.valdanor.station.communicated.entities.VirtualPhoneResponse;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系页面api
 */
public class CommunicateApi {

    /**
     * 查询通话信息
     *
     * @param index    index
     * @param pageSize pageSize
     * @param offset   offset
     * @param callback callback
     */
    public static void queryIntelligent(final int index, int pageSize, final int offset, final JsonCallback<CallInfoResponse> callback) {
        // Numbers become strings through "" + value, so index 2 is sent as "2"; every value in
        // this map is a String.
        HashMap map = new HashMap<>(3);
        NullSafeOps.safeHashMapPut(map, "page_index", "" + index);
        NullSafeOps.safeHashMapPut(map, "page_size", "" + pageSize);
        NullSafeOps.safeHashMapPut(map, "offset", "" + offset);
        RequestUtil.postForm("/api/orion/op/delivery/intelligent/query", null, map, callback);
    }

    public static void queryCommunicatedInfo(String mobile, final int selectedType, int pageSize, String errorTrackingNumber, final JsonCallback<ContractListResponse> callback) {
        HashMap map = new HashMap<>(3);
        NullSafeOps.safeHashMapPut(map, "size", "" + pageSize);
        // The tracking number is sent under the key "id", and the selected type goes out as a
        // decimal string under "optional_type".
        NullSafeOps.safeHashMapPut(map, "id", errorTrackingNumber);
        NullSafeOps.safeHashMapPut(map, "optional_type", String.valueOf(selectedType));
        NullSafeOps.safeHashMapPut(map, "mobile", mobile);
        RequestUtil.postWithParams("/api/orion/op/communicated/info", null, map, callback);
    }

    public static void queryCallCommunicatedInfo(String id, int pageIndex, int pageSize, JsonCallback<ContractListResponse> jsonCallback) {
        HashMap map = new HashMap<>(3);
        NullSafeOps.safeHashMapPut(map, "size", "" + pageSize);
        NullSafeOps.safeHashMapPut(map, "id", id);
        NullSafeOps.safeHashMapPut(map, "page_index", "" + pageIndex);
        RequestUtil.postWithParams("/api/orion/op/call/communicated/info", null, map, jsonCallback);
    }

    /**
     * Sends a JSON body rather than form fields, with the ids as a JSON array under "id_list".
     */
    public static void callCommunicated(boolean isMuilt, ArrayList<String> arrayList, JsonCallback<StationBaseHttpEntity> jsonCallback) {
        JSONObject body = new JSONObject();
        JSONArray idList = new JSONArray(arrayList);
        try {
            body.put("id_list", idList);
            // When isMuilt is true, "confirm_send" carries the string "true"; when it is false the
            // key is left out entirely rather than sent as "false".
            if (isMuilt) {
                body.put("confirm_send", String.valueOf(isMuilt));
            }
        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever the body held at that point.
            e.printStackTrace();
        }
        RequestUtil.postRaw("/api/orion/op/communicated/call", null, body.toString(), jsonCallback);
    }

    /**
     * 获取通话文案
     *
     * @param scene    scene
     * @param callback callback
     */
    public static void queryCallInstruction(int scene, final JsonCallback<CommunicateModel> callback) {
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeHashMapPut(map, "scene", String.valueOf(scene));
        RequestUtil.postWithParams("/api/orion/op/call/instruction/v2", null, map, callback);
    }

    public static void submitCommunicatedIn(boolean confirmSend, int type, String trackingNumber, List<String> list, String printer, String printDevice, JsonCallback<ContractOperateResponse> jsonCallback) {
        // Unlike the string maps above, this map keeps "type" as an Integer, while confirm_send is
        // still the string "true" and is added only when confirmSend is set.
        HashMap<String, Object> buildParams = buildParams(trackingNumber, list, printer, printDevice);
        NullSafeOps.safeHashMapPut(buildParams, "type", type);
        if (confirmSend) {
            NullSafeOps.safeHashMapPut(buildParams, "confirm_send", String.valueOf(confirmSend));
        }
        // The printer is passed to RequestUtil as its second argument and is also carried in the
        // body under "printer"; every other call here passes null in that position.
        RequestUtil.postJsonMap("/api/orion/op/communicated/in", printer, buildParams, jsonCallback);
    }

    public static void queryVirtualPhone(String id, JsonCallback<VirtualPhoneResponse> jsonCallback) {
        HashMap<String, String> map = new HashMap<>();
        NullSafeOps.safeHashMapPut(map, "id", id);
        RequestUtil.postWithParams("/api/orion/op/communicated/virtual/phone", null, map, jsonCallback);
    }

    public static void queryCommunicateTemplate(JsonCallback<CommunicateModel> jsonCallback) {
        // Takes no parameters, so both the header argument and the map are null.
        RequestUtil.postWithParams("/api/orion/op/status/communicated/template", null, null, jsonCallback);
    }

    /**
     * A null or empty list leaves "id_list" out of the map. Otherwise each element is cast to
     * String and copied in order into a new JSONArray.
     */
    private static HashMap<String, Object> buildParams(String trackingNumber, List<String> list, String printer, String printDevice) {
        HashMap<String, Object> hashMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(hashMap, "id", trackingNumber);
        if (list != null && !list.isEmpty()) {
            JSONArray idList = new JSONArray();
            Iterator it = NullSafeOps.safeListIterator(list);
            while (it.hasNext()) {
                idList.put((String) it.next());
            }
            NullSafeOps.safeHashMapPut(hashMap, "id_list", idList);
        }
        NullSafeOps.safeHashMapPut(hashMap, "printer", printer);
        NullSafeOps.safeHashMapPut(hashMap, "device", printDevice);
        return hashMap;
    }
}
