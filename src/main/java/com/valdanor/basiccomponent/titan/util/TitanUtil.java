/*
 * Converts data handed over from the native layer into Java header maps and push objects, and maps
 * connection statuses and API exceptions to codes. Headers arrive as one delimited string. Push
 * data arrives as JSON and is parsed into the nested PushResponseItem and TitanPushProfileHelper
 * classes. Their Base64 payloads are then decoded and repackaged as TitanPushBizInfo lists keyed
 * by business type. Parse failures are logged and give a null result instead of an exception.
 * isDebugBuild caches its answer in a static field after the first call.
 */
package com.valdanor.basiccomponent.titan.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.jni.DataStructure.OriginTitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryMessage;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TitanUtil {
    private static final String TAG = "TitanUtil";
    /**
     * Cache for isDebugBuild; null means it has not been computed yet.
     */
    private static Boolean isDebug = null;

    /**
     * Null in gives null out; the payload bytes are passed on unchanged.
     */
    public static TitanPushBinaryMessage TitanPushBizInfo2PushBinaryMessage(int channelType, TitanPushBizInfo titanPushBizInfo) {
        if (titanPushBizInfo == null) {
            return null;
        }
        return new TitanPushBinaryMessage(channelType, titanPushBizInfo.getSubType(), titanPushBizInfo.getMsgId(), titanPushBizInfo.getPayload());
    }

    /**
     * The payload is turned into a String with the platform default charset; a null payload
     * becomes an empty string.
     */
    public static TitanPushMessage TitanPushBizInfo2PushMessage(int channelType, TitanPushBizInfo titanPushBizInfo) {
        if (titanPushBizInfo == null) {
            return null;
        }
        byte[] payload = titanPushBizInfo.getPayload();
        return new TitanPushMessage(channelType, titanPushBizInfo.getSubType(), titanPushBizInfo.getMsgId(), payload == null ? "" : new String(payload));
    }

    /**
     * Input is pairs joined by ';;;;', each pair split on '::::'. For 'a::::1;;;;b::::2' the map
     * is {a=1, b=2}. A piece like 'c' or 'k::::v::::x' does not split into exactly two parts, so
     * it is logged and skipped. Empty input yields an empty map, not null.
     */
    public static HashMap<String, String> convertJniSerializeHeaderStrToMap(String headerStr) {
        HashMap<String, String> headerMap = new HashMap<>();
        if (!TextUtils.isEmpty(headerStr)) {
            for (String str : NullSafeOps.safeStringSplit(headerStr, ";;;;")) {
                String[] keyValue = NullSafeOps.safeStringSplit(str, "::::");
                if (keyValue == null || keyValue.length != 2) {
                    Logger.w(TAG, " header split error, headerStr:%s", headerStr);
                } else {
                    NullSafeOps.safeHashMapPut(headerMap, keyValue[0], keyValue[1]);
                }
            }
        } else {
            Logger.i(TAG, "headerStr is empty");
        }
        return headerMap;
    }

    /**
     * Returns null for empty input, for JSON that parses to nothing, or when any step throws.
     * Otherwise it copies the plain fields and decodes the Base64 ones.
     */
    public static TitanPushProfile convertJniSerializePushProfileStrToPushProfile(String pushProfileStr) {
        if (TextUtils.isEmpty(pushProfileStr)) {
            return null;
        }
        TitanPushProfile titanPushProfile = null;
        try {
            TitanPushProfileHelper profileHelper = (TitanPushProfileHelper) JSONFormatUtils.fromJson(pushProfileStr, TitanPushProfileHelper.class);
            if (profileHelper != null) {
                titanPushProfile = new TitanPushProfile();
                titanPushProfile.cmd = profileHelper.cmd;
                titanPushProfile.err = profileHelper.err;
                titanPushProfile.rawSize = profileHelper.rawSize;
                titanPushProfile.msgCount = profileHelper.msgCount;
                titanPushProfile.uidCount = profileHelper.uidCount;
                titanPushProfile.titanIdCount = profileHelper.titanIdCount;
                titanPushProfile.groupDetailList = profileHelper.groupDetailList;
                titanPushProfile.bizType = profileHelper.bizType;
                if (!TextUtils.isEmpty(profileHelper.metaInfo)) {
                    // Flag 2 is Base64.NO_WRAP. The decoded bytes become a String in the default
                    // charset.
                    titanPushProfile.metaInfo = new String(Base64.decode(profileHelper.metaInfo, 2));
                }
                if (!TextUtils.isEmpty(profileHelper.ackMetaInfo)) {
                    titanPushProfile.ackMetaInfo = new String(Base64.decode(profileHelper.ackMetaInfo, 2));
                }
                // When the JSON has no biz_map entries, bizMap is left unset on the result.
                if (profileHelper.bizMap != null && !profileHelper.bizMap.isEmpty()) {
                    HashMap<Integer, TitanPushBizList> bizMap = new HashMap<>();
                    Iterator it = profileHelper.bizMap.iterator();
                    while (it.hasNext()) {

                        PushResponseItem item = (PushResponseItem) it.next();
                        if (!(item == null || item.list == null)) {
                            ArrayList<TitanPushBizInfo> list = new ArrayList<>();
                            Iterator it2 = item.list.iterator();
                            while (it2.hasNext()) {
                                OriginTitanPushBizInfo originTitanPushBizInfo = (OriginTitanPushBizInfo) it2.next();
                                // Entries without a payload are skipped. The length stored
                                // alongside each entry is that of the decoded bytes.
                                if (!(originTitanPushBizInfo == null || originTitanPushBizInfo.getPayload() == null)) {
                                    byte[] payload = Base64.decode(originTitanPushBizInfo.getPayload(), 2);
                                    list.add(new TitanPushBizInfo(originTitanPushBizInfo.getMsgId(), payload != null ? payload.length : 0, payload, originTitanPushBizInfo.getOffset(), originTitanPushBizInfo.getSubType(), originTitanPushBizInfo.getTimestamp()));
                                }
                            }
                            // If two items share a bizType, the later one replaces the earlier in
                            // the map.
                            bizMap.put(item.bizType, new TitanPushBizList(list));
                        }
                    }
                    titanPushProfile.bizMap = bizMap;
                }
                titanPushProfile.costTime = profileHelper.costTime;
            } else {
                Logger.w(TAG, "profileHelper is null");
            }
        } catch (Exception e) {
            Logger.e(TAG, "convertJniSerializePushProfileStrToPushProfile e:%s", e.toString());
        }
        return titanPushProfile;
    }

    /**
     * Parses a JSON array of PushResponseItem into lists keyed by bizType. Empty input, a null
     * parse or any exception gives null. Items with no list are left out, so valid input holding
     * only such items gives an empty map.
     */
    public static HashMap<Integer, TitanPushBizList> convertJniSerializePushToPushResp(String jsonText) {
        if (TextUtils.isEmpty(jsonText)) {
            return null;
        }
        try {
            ArrayList<PushResponseItem> items = (ArrayList) new Gson().fromJson(jsonText, new TypeToken<ArrayList<PushResponseItem>>() {
            }.getType());
            if (items == null) {
                Logger.e(TAG, "json decode error, jsonStr:%s", jsonText);
                return null;
            }
            HashMap<Integer, TitanPushBizList> bizMap = new HashMap();

            Iterator it = items.iterator();
            while (it.hasNext()) {
                PushResponseItem item = (PushResponseItem) it.next();
                if (!(item == null || item.list == null)) {
                    ArrayList<TitanPushBizInfo> list = new ArrayList<>();
                    Iterator it2 = item.list.iterator();
                    while (it2.hasNext()) {
                        OriginTitanPushBizInfo originTitanPushBizInfo = (OriginTitanPushBizInfo) it2.next();
                        // Only null entries are skipped here; the decoded payload and its length
                        // go into the new TitanPushBizInfo.
                        if (originTitanPushBizInfo != null) {
                            byte[] payload = Base64.decode(originTitanPushBizInfo.getPayload(), 2);
                            list.add(new TitanPushBizInfo(originTitanPushBizInfo.getMsgId(), payload != null ? payload.length : 0, payload, originTitanPushBizInfo.getOffset(), originTitanPushBizInfo.getSubType(), originTitanPushBizInfo.getTimestamp()));
                        }
                    }
                    bizMap.put(item.bizType, new TitanPushBizList(list));
                }
            }
            return bizMap;
        } catch (Exception e) {
            Logger.e(TAG, "convertJniSerializePushToPushResp e:%s", e.toString());
            return null;
        }
    }

    /**
     * Reads the DEBUG field of the BuildConfig class in the app's package by reflection. A null
     * context or any failure, such as the class not existing, caches false. The cached value is
     * then returned on every later call, whatever context is passed.
     */
    public static boolean isDebugBuild(Context context) {
        if (isDebug == null) {
            try {
                if (context != null) {
                    Field field = Class.forName(context.getPackageName() + ".BuildConfig").getField("DEBUG");
                    field.setAccessible(true);
                    isDebug = field.getBoolean(null);
                } else {
                    isDebug = false;
                }
            } catch (Throwable th) {
                isDebug = false;
            }
        }
        if (isDebug != null) {
            return UnboxGuard.unboxBoolean(isDebug);
        }
        return false;
    }

    /**
     * Several raw statuses collapse to 6: -1, 0, 2, 3, 5 and 6 all return 6. The value 4 returns
     * 4, and any other value, for example 1 or 7, is returned as is.
     */
    public static int parseConnectStatus(int status) {
        switch (status) {
            case -1:
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
                return 6;
            case 4:
                return 4;
            default:
                return status;
        }
    }

    /**
     * Tests the exception against four known subclasses in order and returns the first matching
     * code value. Anything else, including null, is logged (with its stack trace when non-null)
     * and mapped to the unrecognized-exception code.
     */
    public static int titanApiExceptionToErrorCode(TitanApiException titanApiException) {
        if (titanApiException instanceof InvalidParamException) {
            return TitanApiErrorCode.TITAN_INVALID_REQ_PARAM.getValue();
        }
        if (titanApiException instanceof TitanServiceNotReadyException) {
            return TitanApiErrorCode.TITAN_SERVICE_NOT_READY.getValue();
        }
        if (titanApiException instanceof TitanServiceRemoteExeption) {
            return TitanApiErrorCode.TITAN_SERVICE_REMOTE_EXCEPTION.getValue();
        }
        if (titanApiException instanceof TitanHasNotInitException) {
            return TitanApiErrorCode.TITAN_API_TITAN_HAS_NOT_INIT.getValue();
        }
        Logger.e(TAG, "unrecongnized TitanApiException ex:%s", titanApiException == null ? "null" : Log.getStackTraceString(titanApiException));
        return TitanApiErrorCode.TITAN_UNRECONGNIZED_EXCEPTION.getValue();
    }


    /**
     * JSON binding for a push profile. metaInfo, ackMetaInfo and the payloads inside bizMap are
     * still Base64 text here and are decoded during conversion.
     */
    public static class TitanPushProfileHelper {
        @SerializedName("cmd")
        public int cmd;
        @SerializedName("err")
        public int err;
        @SerializedName("raw_size")
        public int rawSize;
        @SerializedName("msg_count")
        public int msgCount;
        @SerializedName("uid_count")
        public int uidCount;
        @SerializedName("titanid_count")
        public int titanIdCount;
        @SerializedName("group_detail_list")
        public ArrayList<TitanPushProfile.TitanPushGroupDetailItem> groupDetailList;
        @SerializedName("biz_type")
        public int bizType;
        @SerializedName("metainfo")
        public String metaInfo;
        @SerializedName("ack_meta_info")
        public String ackMetaInfo;
        @SerializedName("biz_map")
        public ArrayList<PushResponseItem> bizMap;
        @SerializedName("cost_time")
        public long costTime;

    }

    /**
     * Entries for one business type as read from JSON, with payloads still Base64-encoded.
     */
    public static class PushResponseItem {
        @SerializedName("biz_type")
        public int bizType;
        @SerializedName("list")
        public ArrayList<OriginTitanPushBizInfo> list;
    }

}
