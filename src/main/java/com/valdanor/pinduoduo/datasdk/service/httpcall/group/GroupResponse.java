/*
 * Holds the data classes that Gson fills from group HTTP responses. Fields carrying
 * @SerializedName map snake_case keys; the rest map by their own field names.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall.group;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.datasdk.model.User;

import java.util.List;
import java.util.Map;

public class GroupResponse {
    public static class ExtraInfo {
        public int sizeLimit;
        public int tag;
    }

    public static class GroupInfoResponse {
        @SerializedName("group_id")
        public String groupId;
        @SerializedName("group_name")
        public String groupName;
        @SerializedName("user_type")
        public String userType;

        @SerializedName("member_infos")
        public List<GroupMemberResponse> memberInfos;
        @SerializedName("avatar")
        public String avatar;
        public long version;
        public ExtraInfo extraInfo;
        public int memberCount;
        public List<String> permissions;
        public Map<String, Object> bizExtraInfo;
        public List<GroupPinyinResponse> groupPinYinName;

        /**
         * Builds a throwaway User carrying only groupId and userType and encodes it with a null
         * uid, giving the group's id in the same unique-id form used for users.
         */
        public String getUniqueGroupId() {
            User temp = new User();
            temp.setUid(groupId);
            temp.setUserType(userType);
            return User.encodeToUniqueId(null, temp);
        }

    }

    /**
     * Extends User so that the uid, hostId and userType set by GetGroupAndMemberNode live on the
     * superclass, and getUniqueId can encode the member itself.
     */
    public static class GroupMemberResponse extends User {
        public String nickname;
        public List<GroupPinyinResponse> pinYinNickName;
        public String name;
        public List<GroupPinyinResponse> pinYinName;
        public String avatar;
        @SerializedName("role_type")
        public int roleType;

        public String getUniqueId() {
            return User.encodeToUniqueId(null, this);
        }
    }

    public static class GroupPinyinResponse {
        public List<String> pinyin;
        /**
         * Accepts the flag under either the camel-case or the snake_case key.
         */
        @SerializedName(value = "isChinese", alternate = {"is_chinese"})
        public boolean isChinese;
    }
}
