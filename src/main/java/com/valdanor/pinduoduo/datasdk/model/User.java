/*
 * Encodes and decodes the pipe-separated unique id uid|hostId|userType and holds its three parts
 * as a plain object with Gson name mappings. Decoding splits on a pipe and accepts only exactly
 * three parts. Encoding picks one of two layouts, depending on whether that SdkInstance's
 * open-point service says the identifier is a conversation id.
 */
package com.valdanor.pinduoduo.datasdk.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

public class User {
    /**
     * Compared by isForwardAssistConv with the middle part of a unique id.
     */
    private static final String HOST_ID_FORWARD_ASSIST = "2";
    private String uid;
    /**
     * Gson reads either "hostId" or "host_id" into this field and writes it back as "hostId"; the
     * same pattern applies to userType below.
     */
    @SerializedName(value = "hostId", alternate = {"host_id"})
    private String hostId;
    @SerializedName(value = "userType", alternate = {"user_type"})
    private String userType;

    /**
     * Never throws on bad input, because decodeToUser then returns an empty User; the result is
     * simply a null uid.
     */
    public static String decodeToUid(String uniqueId) {
        User user = decodeToUser(uniqueId);
        return user.getUid();
    }

    public static User decodeToUser(String uniqueId) {
        // Null or empty input logs an error and yields a User whose fields are all null.
        if (TextUtils.isEmpty(uniqueId)) {
            DataSdkLogger.error("User", "decodeToUser uniqueId empty");
            return new User();
        }

        // Splits on a fixed pipe pattern, not on SPLIT_SYMBOL, so reassigning that field affects
        // encoding only.
        String[] info = NullSafeOps.split(uniqueId, "\\|");
        // Any part count other than three returns an empty User, and unlike the empty-input case
        // nothing is logged.
        if (info.length != 3) {
            return new User();
        }

        User user = new User();
        user.setUid(info[0]);
        user.setHostId(info[1]);
        user.setUserType(info[2]);
        return user;
    }

    public static String encodeToUniqueId(String identifier, User user) {
        // A null user logs an error and returns an empty string instead of throwing.
        if (user == null) {
            DataSdkLogger.error("User", "encodeToUniqueId user empty");
            return "";
        }
        // 如果 uniqueId 本来就是会话Id，直接进行返回
        if (!TextUtils.isEmpty(identifier) && SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier)) {
            // All three parts are kept, and null becomes "". For example, uid "100", hostId null
            // and type "1" give "100||1".
            return "" + (user.uid == null ? "" : user.uid) + SPLIT_SYMBOL + (user.hostId == null ? "" : user.hostId) + SPLIT_SYMBOL + (user.userType == null ? "" : user.userType);
        }
        String uid = "";
        String hostId = "";
        // Only one of hostId and uid is written, and a non-empty hostId wins. For example, uid
        // "100", hostId "7", type "1" give "|7|1"; the same user with an empty hostId gives
        // "100||1".
        if (!TextUtils.isEmpty(user.hostId)) {
            hostId = user.hostId;
        } else {
            uid = user.uid == null ? "" : user.uid;
        }
        return uid + SPLIT_SYMBOL + hostId + SPLIT_SYMBOL + user.userType;
    }

    public static String encodeUidToUniqueId(long uid, String userType) {
        // Leaves the host slot empty: uid 42 with type "1" gives "42||1".
        return "" + uid + SPLIT_SYMBOL + SPLIT_SYMBOL + userType;
    }

    public static String encodeUinToUniqueId(String HostId, String userType) {
        // Same layout as encodeUidToUniqueId, with the given HostId in the first slot and the
        // middle slot left empty.
        return "" + HostId + SPLIT_SYMBOL + SPLIT_SYMBOL + userType;
    }

    /**
     * 判断是否是助手帐号
     *
     * @param uniqueId 唯一id
     * @return 结果
     */
    public static boolean isForwardAssistConv(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return false;
        }
        // Counts only a three-part id whose middle part equals HOST_ID_FORWARD_ASSIST; empty or
        // malformed ids return false.
        String[] info = NullSafeOps.split(uniqueId, "\\|");
        if (info.length != 3) {
            return false;
        }
        return TextUtils.equals(info[1], HOST_ID_FORWARD_ASSIST);
    }

    /**
     * Public and not final. Reassigning it changes every encoder's output, while decodeToUser and
     * isForwardAssistConv still split on a literal pipe.
     */
    public static String SPLIT_SYMBOL = "|";

    public String getHostId() {
        return hostId;
    }

    public String getUid() {
        return uid;
    }

    public String getUserType() {
        return userType;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", hostId='" + hostId + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }
}
