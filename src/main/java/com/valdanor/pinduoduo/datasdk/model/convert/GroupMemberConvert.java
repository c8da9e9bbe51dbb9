/*
 * Maps group members between the GroupMember model and the GroupMemberPO storage row, in both
 * directions and for lists. Plain fields copy one to one. The member's extra data lives in the row
 * as a JSON string, parsed into GroupMemberExt on read and serialised back on write. Single
 * converters return null for null input, and the list helpers run every element through them.
 */
package com.valdanor.pinduoduo.datasdk.model.convert;

import android.text.TextUtils;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupMemberPO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.model.GroupMember;

import java.util.List;

public class GroupMemberConvert {

    /**
     * Builds a fresh GroupMember from a row, or returns null for a null row.
     */
    public static GroupMember toGroupMember(GroupMemberPO po) {
        if (po == null) {
            return null;
        }
        GroupMember groupMember = new GroupMember();
        groupMember.setId(po.getId());
        groupMember.setUniqueId(po.getUniqueId());
        groupMember.setGroupId(po.getGroupId());
        groupMember.setGroupName(po.getGroupName());
        groupMember.setUserNick(po.getUserNick());
        groupMember.setRemarkName(po.getRemarkName());
        groupMember.setAvatar(po.getAvatar());
        groupMember.setGroupRole(po.getGroupRole());
        groupMember.setModifyTime(po.getModifyTime());
        groupMember.setPingYin(po.getPingYin());
        // Ext is parsed only from a non-empty string; a null or empty column leaves groupExt unset
        // on the new member.
        if (!TextUtils.isEmpty(po.getGroupExt())) {
            groupMember.setGroupExt(JsonUtil.fromJson(po.getGroupExt(), GroupMember.GroupMemberExt.class));
        }
        return groupMember;
    }

    /**
     * Inverse of toGroupMember; every field set there is written back here.
     */
    public static GroupMemberPO toGroupMemberPO(GroupMember groupMember) {
        if (groupMember == null) {
            return null;
        }
        GroupMemberPO po = new GroupMemberPO();
        po.setId(groupMember.getId());
        po.setUniqueId(groupMember.getUniqueId());
        po.setGroupId(groupMember.getGroupId());
        po.setGroupName(groupMember.getGroupName());
        po.setUserNick(groupMember.getUserNick());
        po.setRemarkName(groupMember.getRemarkName());
        po.setAvatar(groupMember.getAvatar());
        po.setGroupRole(groupMember.getGroupRole());
        po.setModifyTime(groupMember.getModifyTime());
        po.setPingYin(groupMember.getPingYin());
        // Serialised on every write, including a null ext, whereas the read side skips empty
        // strings, so the two sides are not exact mirrors for a missing ext.
        po.setGroupExt(JsonUtil.toJson(groupMember.getGroupExt()));
        return po;
    }

    /**
     * Converts each member with toGroupMemberPO, keeping list order.
     */
    public static List<GroupMemberPO> toGroupMemberPOList(List<GroupMember> list) {
        return ListStream.of(list).map(GroupMemberConvert::toGroupMemberPO).toList();
    }

    /**
     * Converts each row with toGroupMember, keeping list order.
     */
    public static List<GroupMember> toGroupMemberList(List<GroupMemberPO> list) {
        return ListStream.of(list).map(GroupMemberConvert::toGroupMember).toList();
    }

}
