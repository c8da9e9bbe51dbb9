/*
 * Holds the parsed contents of a group instruction: its operation type, display flag, group name,
 * a nested group snapshot, the operator and the users acted on. Within the shown code
 * GroupRefreshNode reads only group_info, taking its name, default name, avatar and member count
 * to update the stored group and its conversation. The toString overrides nest, so printing the
 * outer object also prints every nested GroupInfo, GroupNotice and OperatorUser.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import com.valdanor.pinduoduo.datasdk.model.User;

import java.util.List;

/**
 * 群指令信息的实体类
 */
public class GroupInstructInfo {
    /**
     * 操作类型
     */
    public int state_type;
    /**
     * 是否显示
     */
    public int need_show;
    /**
     * 群名称
     */
    public String group_name;
    /**
     *群信息
     */
    public GroupInfo group_info;
    /**
     * 操作者
     */
    public OperatorUser operator;
    /**
     *被操作者
     */
    public List<OperatorUser> operated_users;


    /**
     * GroupRefreshNode copies group_member_num straight into the stored member count and may trim
     * the cached member list to that length.
     */
    public static class GroupInfo{
        /**
         * 群聊名称
         */
        public String group_name;
        /**
         * 群聊默认名称
         */
        public String group_default_name;
        /**
         * 群聊头像
         */
        public String group_avatar;
        /**
         * 聊天成员数量
         */
        public int group_member_num;
        /**
         * 公告信息
         */
        public GroupNotice announcement_info;

        /**
         * Used when logging group_info; announcement_info prints through GroupNotice.toString, or
         * as null when absent.
         */
        @Override
        public String toString() {
            return "GroupInfo{" +
                    "group_name='" + group_name + '\'' +
                    ", group_default_name='" + group_default_name + '\'' +
                    ", group_avatar='" + group_avatar + '\'' +
                    ", group_member_num=" + group_member_num +
                    ", announcement_info=" + announcement_info +
                    '}';
        }
    }

    /**
     * 群公告
     */
    public static class GroupNotice {
        /**
         * 公告id
         */
        public long announcement_id;
        /**
         * 公告文本
         */
        public String announcement_text;

        @Override
        public String toString() {
            return "GroupNotice{" +
                    "announcement_id=" + announcement_id +
                    ", announcement_text='" + announcement_text + '\'' +
                    '}';
        }
    }

    public static class OperatorUser {
        /**
         * 用户id
         */
        public String user_id;
        /**
         * 用户名称
         */
        public String name;
        /**
         * 用户类型
         */
        public String user_type;
        /**
         * 主体id
         */
        public String host_id;
        /**
         * 是否属于自身
         */
        public boolean is_me;
        /**
         * 主页url
         */
        public String link_url;

        /**
         * Builds a temporary User from user_id, user_type and host_id and encodes those three into
         * a unique id; name, is_me and link_url play no part.
         */
        public String getUniqueId() {
            User user = new User();
            user.setUid(user_id);
            user.setUserType(user_type);
            user.setHostId(host_id);
            return User.encodeToUniqueId(null, user);
        }

        @Override
        public String toString() {
            return "OperatorUser{" +
                    "name='" + name + '\'' +
                    ", user_id='" + user_id + '\'' +
                    ", user_type='" + user_type + '\'' +
                    ", host_id='" + host_id + '\'' +
                    ", is_me=" + is_me +
                    ", link_url='" + link_url + '\'' +
                    '}';
        }
    }

    /**
     * Nested values print through their own toString, and operated_users prints each OperatorUser
     * in list order.
     */
    @Override
    public String toString() {
        return "GroupInstructInfo{" +
                "state_type=" + state_type +
                ", need_show=" + need_show +
                ", group_name='" + group_name + '\'' +
                ", group_info=" + group_info +
                ", operator=" + operator +
                ", operated_users=" + operated_users +
                '}';
    }
}
