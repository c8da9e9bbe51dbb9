/*
 * Maps groups between the Group model and the GroupPO storage row, copying each field straight
 * across and carrying the extra data as a JSON string in the row. Both directions return null for
 * null input.
 */
package com.valdanor.pinduoduo.datasdk.model.convert;

import android.text.TextUtils;

import com.valdanor.pinduoduo.datasdk.dbOrm.po.GroupPO;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.model.Group;

public class GroupConvert {

    public static Group toGroup(GroupPO po) {
        if (po == null) {
            return null;
        }
        Group group = new Group();
        group.setId(po.getId());
        group.setGroupId(po.getGroupId());
        group.setGroupName(po.getGroupName());
        group.setAvatar(po.getAvatar());
        group.setGroupMembers(po.getGroupMembers());
        group.setOwnerId(po.getOwnerId());
        group.setModifyTime(po.getModifyTime());
        group.setPingYin(po.getPingYin());
        // A null or empty ext column leaves the group's ext unset rather than parsing it.
        if (!TextUtils.isEmpty(po.getGroupExt())) {
            group.setGroupExt(JsonUtil.fromJson(po.getGroupExt(), Group.GroupExt.class));
        }
        return group;
    }

    public static GroupPO toGroupPO(Group group) {
        if (group == null) {
            return null;
        }
        GroupPO po = new GroupPO();
        po.setId(group.getId());
        po.setGroupId(group.getGroupId());
        po.setGroupName(group.getGroupName());
        po.setAvatar(group.getAvatar());
        po.setGroupMembers(group.getGroupMembers());
        po.setOwnerId(group.getOwnerId());
        po.setModifyTime(group.getModifyTime());
        po.setPingYin(group.getPingYin());
        // Serialised on every write, even when getGroupExt() is null, while the read side parses
        // only non-empty strings; whatever JsonUtil returns for null is what gets stored.
        po.setGroupExt(JsonUtil.toJson(group.getGroupExt()));
        return po;
    }

}
