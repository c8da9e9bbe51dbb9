/*
 * Takes a JSON array of server messages, keeps those meant for this account, and applies them to
 * local storage in arrival order. sync filters by chat type, sender differing from recipient,
 * syncable type and, for plain user identifiers, whether the own user is sender or recipient.
 * groupByType then cuts the list into consecutive runs of instruct and normal messages. Normal
 * runs are converted, saved through MessageUpdateNode and reported to ConversationUpdateNode;
 * instruct runs are split into conversation transfers, message edits, deletes and revokes, and
 * group instructs. Group instructs also change cached group data and schedule a background refresh
 * of the groups involved.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Group;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.model.convert.MessageConvert;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;
import com.valdanor.pinduoduo.datasdk.service.util.MsgHelper;
import com.valdanor.pinduoduo.datasdk.service.httpcall.MessageGetHistoryHttpCall;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationDeleteNode;
import com.valdanor.pinduoduo.datasdk.service.node.ConversationUpdateNode;
import com.valdanor.pinduoduo.datasdk.service.node.group.GroupRefreshNode;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息同步：
 * 更新消息列表
 **/
public class SyncMessageNode {

    private Context context;
    private String identifier;

    public SyncMessageNode(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * Compares against the open-point self unique id; TextUtils.equals makes a null uniqueId
     * compare without throwing.
     */
    private boolean isSelfUser(String uniqueId) {
        return TextUtils.equals(uniqueId, SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier));
    }

    /**
     * Used after saving, so messages from the forward-assist sender are stored but left out of the
     * conversation update.
     */
    private static boolean isNotForwardAssistMsg(Message msg) {
        return !User.isForwardAssistConv(msg.getFromUniqueId());
    }

    /**
     * Tags each converted message with the syncType of the batch it arrived in.
     */
    private Message toMessage(int syncType, RemoteMessage item) {
        return MessageConvert.toMessageWithSyncType(item, identifier, syncType);
    }

    /**
     * Returns without effect when the message has no info or it does not parse into TransConvInfo.
     * Whether this account is the transfer target is decided by the open-point service found
     * through the router, using target_uin.
     */
    private void handleTransConvMsg(RemoteMessage remoteMessage) {
        JsonObject info = remoteMessage.getInfo();
        if (info != null) {
            TransConvInfo infoBean = JsonUtil.fromJson(info, TransConvInfo.class);
            if (infoBean == null) {
                return;
            }
            DataSdkLogger.info("SyncMessageNode", "InstructMessageSyncNode transConv infoBean " + infoBean);
            boolean isTargetSelf = Router.build("chat_sdk_open_point_service").getModuleService(ISDKOpenPointService.class).isTransConvTargetSelf(identifier, infoBean.target_uin);
            Message message = MessageConvert.toMessage(remoteMessage, identifier);
            String cid = MsgHelper.getConversationCid(identifier, message);
            // The host id is null when the message has no recipient, and it is passed on as null
            // to the history call.
            String hostId = remoteMessage.getTo() != null ? remoteMessage.getTo().getHostId() : null;
            DataSdkLogger.infoWithArgs("SyncMessageNode", "InstructMessageSyncNode transConv %s isTargetSelf %s", cid, isTargetSelf);
            if (isTargetSelf) {
                //如果是目标账号，删除本地会话，拉取t端会话全部消息，全部插消息
                new ConversationDeleteNode(context, identifier).deleteLocalConversation(cid);
                // History is requested for the transferred conversation, starting from the
                // transfer message's msgId.
                List<RemoteMessage> messages = new MessageGetHistoryHttpCall(identifier).getHistoryMessages(cid, message.getMsgId(), hostId);
                DataSdkLogger.info("SyncMessageNode", "MessageGetHistoryHttpCall size  " + NullSafeOps.safeListSize(messages));

                // The fetched history is saved with syncType 1, whatever the current batch's
                // syncType is. It goes through syncMessages directly, so it is not split by type
                // again.
                syncMessages(messages, 1);
            } else {
                // On the source side the local conversation, if present, is only flagged as
                // transferred out; its messages are kept.
                Conversation conversation = SdkInstance.getInstance(identifier).getConversationSyncService().getConversation(cid);
                if (conversation != null) {
                    conversation.getConversationExt().isTransOutConv = true;
                    SdkInstance.getInstance(identifier).getConversationSyncService().updateConversation(conversation);
                }
            }
        }
    }

    // 1001: conversation transfer instruction
    private static boolean isTransConvMsg(RemoteMessage remoteMessage) {
        return remoteMessage.getType() == 1001;
    }

    private boolean isNotHiddenGroupInstruct(RemoteMessage s) {
        return !isHiddenGroupInstruct(s);
    }

    // 1004: group instruction
    private static boolean isGroupInstruct(RemoteMessage remoteMessage) {
        return remoteMessage.getType() == 1004;
    }

    // 1002: message modify instruction
    private static boolean isModifyMsg(RemoteMessage remoteMessage) {
        return remoteMessage.getType() == 1002;
    }

    private void syncGroupBatch(int syncType, List<RemoteMessage> list) {
        // groupByType never emits an empty run and every run has a single kind, so the first
        // element decides the path for the whole run.
        dispatchMessages(list, getMsgGroupType(NullSafeOps.safeListGet(list, 0)) == GROUP_TYPE_INSTRUCT, syncType);
    }

    private boolean isInvolvedUser(String userId, RemoteMessage remoteMessage) {
        // True when the user is the sender or the recipient; each side is compared only when its
        // from or to object exists.
        return (remoteMessage.getFrom() != null && TextUtils.equals(remoteMessage.getUniqueFrom(identifier), userId)) || (remoteMessage.getTo() != null && TextUtils.equals(remoteMessage.getUniqueTo(identifier), userId));
    }

    private boolean isNotSelfConv(RemoteMessage remoteMessage) {
        // Drops messages whose encoded sender and recipient are equal, including the case where
        // both are null.
        return !TextUtils.equals(remoteMessage.getUniqueFrom(identifier), remoteMessage.getUniqueTo(identifier));
    }

    private static boolean hasChatType(int chatType, RemoteMessage remoteMessage) {
        return remoteMessage.getChatTypeId() == chatType;
    }

    // Splits the list into consecutive runs of instruct and normal messages, keeping order.
    public static List<List<RemoteMessage>> groupByType(List<RemoteMessage> messages) {
        // Null or empty input gives an empty list rather than a list holding one empty run.
        if (messages == null || NullSafeOps.safeListSize(messages) == 0) {
            return new ArrayList<>();
        }

        List<List<RemoteMessage>> result = new ArrayList<>();
        List<RemoteMessage> currentGroup = new ArrayList<>();
        // The first message seeds the first run, so the loop starts at index 1 and either extends
        // the last run or opens a new one.
        currentGroup.add(NullSafeOps.safeListGet(messages, 0));
        result.add(currentGroup);

        int currentGroupType = getMsgGroupType(NullSafeOps.safeListGet(messages, 0));

        // Example: types [1, 5, 1002, 1004, 7] give [[1, 5], [1002, 1004], [7]], because a run
        // breaks only when the kind changes.
        for (int i = 1; i < NullSafeOps.safeListSize(messages); i++) {
            int groupType = getMsgGroupType(NullSafeOps.safeListGet(messages, i));
            if (groupType == currentGroupType) {
                NullSafeOps.safeListGet(result, NullSafeOps.safeListSize(result) - 1).add(NullSafeOps.safeListGet(messages, i));
            } else {
                List<RemoteMessage> newGroup = new ArrayList<>();
                newGroup.add(NullSafeOps.safeListGet(messages, i));
                result.add(newGroup);
                currentGroupType = groupType;
            }
        }

        return result;
    }

    /**
     * These three types are the only ones routed to instruct handling; every other type goes down
     * the normal save path.
     */
    public static boolean isInstructMsg(RemoteMessage message) {
        return message.getType() == 1001 ||
                message.getType() == 1002 ||
                message.getType() == 1004;
    }

    public static boolean isSyncable(RemoteMessage m) {
        // Every type below 1000 passes; at 1000 and above only the three instruct types pass, so a
        // type such as 1003 is dropped in sync.
        return m.getType() < 1000 || m.getType() == 1001 || m.getType() == 1002 || m.getType() == 1004;
    }

    /**
     * Values returned by getMsgGroupType; syncGroupBatch compares against GROUP_TYPE_INSTRUCT to
     * choose the dispatch path.
     */
    private static final int GROUP_TYPE_INSTRUCT = 1;
    private static final int GROUP_TYPE_NORMAL = 2;

    private static int getMsgGroupType(RemoteMessage message) {
        return isInstructMsg(message) ? GROUP_TYPE_INSTRUCT : GROUP_TYPE_NORMAL;
    }

    /**
     * For instruct runs the steps are ordered: transfers first, then message edits, deletes and
     * revokes, then saving the visible group instructs, then applying all group instructs to group
     * data.
     */
    private void dispatchMessages(List<RemoteMessage> items, boolean isGroupInstruct, int syncType) {
        if (!isGroupInstruct) {
            syncMessages(items, syncType);
        } else {
            // Transfer and modify instructs are never saved as messages themselves; only what they
            // trigger changes storage.
            handleTransConvs(items);

            ListStream.of(items).filter(SyncMessageNode::isModifyMsg).forEach(this::handleModifyMsg);

            List<RemoteMessage> groupInstructs = ListStream.of(items).filter(SyncMessageNode::isGroupInstruct).toList();

            // Group instructs whose parsed need_show is 0 are applied but not saved; the others
            // are both saved and applied.
            List<RemoteMessage> visibleInstructs = ListStream.of(groupInstructs).filter(this::isNotHiddenGroupInstruct).toList();
            syncMessages(visibleInstructs, syncType);

            // The full list, including hidden instructs, is applied only after the visible ones
            // are saved.
            handleGroupInstructs(groupInstructs);
        }
    }

    private void handleTransConvs(List<RemoteMessage> items) {
        ListStream.of(items).filter(SyncMessageNode::isTransConvMsg).forEach(this::handleTransConvMsg);
    }

    private void syncMessages(List<RemoteMessage> items, int syncType) {
        DataSdkLogger.info("SyncMessageNode", "onMessageSync, msgSyncItemList size: " + NullSafeOps.safeListSize(items));
        // Every message is converted before saving, so the whole batch goes to saveMessages in one
        // call with the true flag.
        List<Message> msgList = ListStream.of(items).map(x -> toMessage(syncType, x)).toList();
        List<Message> saved = new MessageUpdateNode(context, identifier).saveMessages(msgList, true);
        List<Message> realMessages = ListStream.of(saved).filter(SyncMessageNode::isNotForwardAssistMsg).toList();
        // The conversation update receives what saveMessages returned, minus forward-assist
        // messages, not the raw input list.
        new ConversationUpdateNode(context, identifier).onMessagesSynced(realMessages);
    }

    /**
     * Acts only when state_type is 19; GroupRefreshNode applies the change to the group keyed by
     * the instruct's recipient id.
     */
    private void handleGroupState19(String uniqueId, GroupInstructInfo infoBean) {
        if (infoBean.state_type == 19) {
            new GroupRefreshNode(context, identifier).applyGroupChange(uniqueId, infoBean);
        }
    }

    private void deleteGroupConversation(RemoteMessage remoteMessage) {
        // The recipient unique id is used as the key of the group conversation to delete; with no
        // local conversation nothing happens.
        DataSdkLogger.info("SyncMessageNode", "deleteGroupConversation groupId " + remoteMessage.getUniqueTo(identifier) + "  msgId " + remoteMessage.getMsgId());
        Conversation conversation = SdkInstance.getInstance(identifier).getConversationSyncService().getConversation(remoteMessage.getUniqueTo(identifier));
        if (conversation != null) {
            SdkInstance.getInstance(identifier).getConversationSyncService().deleteConversation(conversation);
        }
    }

    private void addGroupMembers(String uniqueId, GroupInstructInfo infoBean) {
        // For state_type 4 or 11 this appends the operated users' unique ids to the cached member
        // list, and only when the own user is not already a member. Example: members [a, b]
        // without self and operated users [d] give [a, b, d]. The group is then saved through the
        // group sync service.
        if (infoBean.state_type == 4 || infoBean.state_type == 11) {
            Group group = SdkInstance.getInstance(identifier).getGroupSyncService().getGroup(uniqueId);
            if (group != null) {
                List<String> selfList = ListStream.of(group.getGroupMembers()).filter(this::isSelfUser).toList();
                if (NullSafeOps.safeListSize(selfList) == 0) {
                    List<String> ids = ListStream.of(infoBean.operated_users).map(GroupInstructInfo.OperatorUser::getUniqueId).toList();
                    if (NullSafeOps.safeListSize(ids) > 0) {
                        List<String> members = group.getGroupMembers();
                        members.addAll(ids);
                        group.setGroupMembers(members);
                        SdkInstance.getInstance(identifier).getGroupSyncService().updateGroup(group);
                    }
                }
            }
        }
    }

    /**
     * Acts only when state_type is 7, letting GroupRefreshNode update the cached group from the
     * instruct fields.
     */
    private void handleGroupState7(String uniqueId, GroupInstructInfo infoBean) {
        if (infoBean.state_type == 7) {
            new GroupRefreshNode(context, identifier).updateGroupFromInstruct(uniqueId, infoBean);
        }
    }

    private void updateGroupNotice(String groupId, GroupInstructInfo infoBean) {
        // Needs a cached group and group_info in the payload. The announcement is stored as a JSON
        // string, and the banner flag is set to true before saving.
        Group group = SdkInstance.getInstance(identifier).getGroupSyncService().getGroup(groupId);
        if (group != null && infoBean != null && infoBean.group_info != null) {
            group.getGroupExt().groupNotice = JsonUtil.toJson(infoBean.group_info.announcement_info);
            group.getGroupExt().groupNoticeBannerShouldShow = true;
            SdkInstance.getInstance(identifier).getGroupSyncService().updateGroup(group);
        }
    }

    /**
     * update_type 1 edits the message, 2 deletes it and 3 revokes it; any other value, or info
     * that is missing or does not parse, is ignored.
     */
    private void handleModifyMsg(RemoteMessage remoteMessage) {
        JsonObject info = remoteMessage.getInfo();
        if (info != null) {
            ModifyMsgInfo infoBean = JsonUtil.fromJson(info, ModifyMsgInfo.class);
            if (infoBean == null) {
                return;
            }
            DataSdkLogger.info("SyncMessageNode", "InstructMessageSyncNode exeInstructMsg infoBean " + infoBean.toString());
            if (infoBean.update_type == 1) {
                modifyMsgContent(infoBean);
            } else if (infoBean.update_type == 2) {
                deleteMsg(infoBean);
            } else if (infoBean.update_type == 3) {
                revokeMsg(infoBean);
            }
        }
    }

    /**
     * The steps run in order on the stored message found by server msgId. update_content replaces
     * info with {"content": value}. update_info, if present, then replaces info entirely. The
     * listed context keys are removed, and merge fields are added on top of the current info,
     * overwriting equal keys. Example: update_content "hi" and merge {"k":1} give
     * {"content":"hi","k":1}. Nothing happens if no stored message has that msgId.
     */
    private void modifyMsgContent(ModifyMsgInfo infoBean) {
        Message message = SdkInstance.getInstance(identifier).getMessageSyncService().getMessageByMsgId(infoBean.msg_id);
        if (message != null) {
            if (infoBean.update_content != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("content", infoBean.update_content);
                message.setInfo(jsonObject);
            }

            if (infoBean.update_info != null) {
                message.setInfo(infoBean.update_info);
            }

            String update_sub_state = infoBean.update_sub_state;

            if (infoBean.delete_context_field_list != null) {
                ListStream.of(infoBean.delete_context_field_list).forEach(stringKey -> removeContextField(message, stringKey));
            }

            // Merging is skipped when the message ends up with no info object at all.
            if (infoBean.merge_info_field != null && message.getInfo() != null) {
                for (Map.Entry<String, JsonElement> entry : infoBean.merge_info_field.entrySet()) {
                    message.getInfo().add(entry.getKey(), entry.getValue());
                }
            }

            // One updateMessage call saves both the info changes and the context fields removed
            // above.
            SdkInstance.getInstance(identifier).getMessageSyncService().updateMessage(message);
            DataSdkLogger.info("SyncMessageNode", "InstructMessageSyncNode modifyMsg msg  " + message.getId() + " info " + infoBean);
        }
    }

    private void deleteMsg(ModifyMsgInfo infoBean) {
        Message message = SdkInstance.getInstance(identifier).getMessageSyncService().getMessageByMsgId(infoBean.msg_id);
        if (message != null) {
            // Delegates to MessageDeleteNode, so the temp row, the deleted event and the
            // conversation update follow too.
            new MessageDeleteNode(context, identifier).delete(message);
        }
    }

    private void revokeMsg(ModifyMsgInfo infoBean) {
        Message message = SdkInstance.getInstance(identifier).getMessageSyncService().getMessageByMsgId(infoBean.msg_id);
        if (message != null) {
            // The log is written only for messages that are not from others, which is the same
            // test passed as the revoke flag below.
            if (!MsgHelper.isMessageFromOthers(identifier, message)) {
                DataSdkLogger.infoWithArgs("SyncMessageNode", "revokeMsgLocal getText, identifier: %s,  message: %s", identifier, message);
            }
            // The flag is true when the message is not from others; OperatorPair carries the
            // identifier with the operator and the operated user from the instruct.
            new MessageRevokeNode(context, identifier).revoke(message, !MsgHelper.isMessageFromOthers(identifier, message), new OperatorPair(identifier, infoBean.operator, infoBean.operated_user));
        }
    }

    private static void removeContextField(Message message, String stringKey) {
        // Edits the message's context object in place; keys that are absent, or a null context,
        // are skipped.
        JsonObject jsonObject = message.getMessageExt().context;
        if (jsonObject != null && jsonObject.has(stringKey)) {
            jsonObject.remove(stringKey);
        }
    }

    private void refreshGroupInfos(Set<String> groupIds) {
        // Removes the cached groups with these ids through the group sync service, passing a copy
        // of the set as a list.
        SdkInstance.getInstance(identifier).getGroupSyncService().deleteGroups(new ArrayList<>(groupIds));
    }

    private void collectGroupId(Set<String> groupIds, RemoteMessage message) {
        // Keyed by recipient unique id; the HashSet keeps each group once per batch.
        groupIds.add(message.getUniqueTo(identifier));
    }

    private static boolean isGroupInstructType(RemoteMessage message) {
        return message.getType() == 1004;
    }

    private void handleGroupInstruct(RemoteMessage remoteMessage) {
        // The type is checked again because handleGroupInstructs is public and may receive any
        // list.
        if (remoteMessage.getType() == 1004) {
            JsonObject info = remoteMessage.getInfo();
            if (info != null) {
                GroupInstructInfo infoBean = JsonUtil.fromJson(info, GroupInstructInfo.class);
                if (infoBean != null) {
                    DataSdkLogger.info("SyncMessageNode", "doOnGroupInstructEvent infoBean " + infoBean.toString());
                    // The member, state-7 and state-19 handlers each test their own state_type, so
                    // at most one of them acts; state types 5 and 24 are handled inline below.
                    addGroupMembers(remoteMessage.getUniqueTo(identifier), infoBean);
                    handleGroupState7(remoteMessage.getUniqueTo(identifier), infoBean);
                    handleGroupState19(remoteMessage.getUniqueTo(identifier), infoBean);

                    if (infoBean.state_type == 5) {
                        deleteGroupConversation(remoteMessage);
                    } else if (infoBean.state_type == 24) {
                        updateGroupNotice(remoteMessage.getUniqueTo(identifier), infoBean);
                    }
                }
            }
        }
    }

    /**
     * Gson target for transfer info; the field names must match the JSON keys, and only target_uin
     * drives the logic here.
     */
    @SuppressWarnings("all")
    public static class TransConvInfo {
        public int need_show;
        public String target_id;
        public String target_uin;
        public String origin_id;
        public String origin_uin;

        @Override
        public String toString() {
            return "TransConvInfo{" +
                    "need_show=" + need_show +
                    ", target_id='" + target_id + '\'' +
                    ", target_uin='" + target_uin + '\'' +
                    ", origin_id='" + origin_id + '\'' +
                    ", origin_uin='" + origin_uin + '\'' +
                    '}';
        }
    }


    @SuppressWarnings("all")
    public static class ModifyMsgInfo {
        public String msg_id;
        public int update_type;
        public String update_content;
        public JsonObject update_info;
        public String update_sub_state;
        public List<String> delete_context_field_list;
        public JsonObject merge_info_field;
        public Operator operator;
        public Operator operated_user;

        @Override
        public String toString() {
            return "ModifyMsgInfo{" +
                    "msg_id='" + msg_id + '\'' +
                    ", update_type=" + update_type +
                    ", update_content='" + update_content + '\'' +
                    ", update_info=" + update_info +
                    ", update_sub_state='" + update_sub_state + '\'' +
                    ", operator=" + operator +
                    ", operated_user=" + operated_user +
                    '}';
        }
    }

    public static class Operator {
        public String user_id;
        public String host_id;
        public int user_type;
        public String name;
        public int role_type;

        /**
         * Builds a temporary User from host id, user id and user_type as a decimal string, then
         * encodes it with the identifier.
         */
        public String getUniqueId(String identifier) {
            User user = new User();
            user.setUserType(Integer.toString(user_type));
            user.setHostId(host_id);
            user.setUid(user_id);
            return User.encodeToUniqueId(identifier, user);
        }

        @Override
        public String toString() {
            return "Operator{" +
                    "user_id='" + user_id + '\'' +
                    ", host_id='" + host_id + '\'' +
                    ", user_type=" + user_type +
                    ", name='" + name + '\'' +
                    ", role_type=" + role_type +
                    '}';
        }
    }

    /**
     * Bundles the operator and the operated user with the identifier so they reach
     * MessageRevokeNode as one argument.
     */
    public static class OperatorPair {
        public String identifier;
        public Operator operator;
        public Operator operatedUser;

        public OperatorPair(String identifier, Operator operator, Operator operatedUser) {
            this.identifier = identifier;
            this.operator = operator;
            this.operatedUser = operatedUser;
        }
    }


    public void sync(String msgData, int syncType)
    {
        List<RemoteMessage> msgList = JsonUtil.fromJsonList(msgData, RemoteMessage.class);
        if (NullSafeOps.safeListSize(msgList) == 0) {
            return;
        }

        final int chatTypeId = SdkInstance.getInstance(identifier).getOpenPointService().getChatTypeId(identifier);
        // The chat-type and self-conversation filters run before the type filter, so dropped
        // messages never reach grouping.
        List<RemoteMessage> itemList = ListStream.of(msgList).filter(x -> hasChatType(chatTypeId, x)).filter(this::isNotSelfConv).toList();
        itemList = ListStream.of(itemList).filter(SyncMessageNode::isSyncable).toList();

        final boolean isIdentifierConvId = SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierConvId(identifier);
        final boolean isIdentifierGroup = SdkInstance.getInstance(identifier).getOpenPointService().isIdentifierGroup(identifier);
        // Per-user filtering applies only when the identifier is neither a group nor a
        // conversation id. With an empty self id it logs and skips the filter, so every remaining
        // message passes.
        if (!isIdentifierGroup && !isIdentifierConvId) {
            String selfUserId = SdkInstance.getInstance(identifier).getOpenPointService().getSelfUniqueId(identifier);
            if (TextUtils.isEmpty(selfUserId)) {
                DataSdkLogger.error("SyncMessageNode", " selfUserId empty ");
            } else {
                itemList = ListStream.of(itemList).filter(x -> isInvolvedUser(selfUserId, x)).toList();
            }
        }

        // Runs are handled one after another on the calling thread; only the group refresh is
        // moved to an IO task.
        ListStream.of(groupByType(itemList)).forEach(x -> syncGroupBatch(syncType, x));
        // Logged after processing and includes the whole raw payload.
        DataSdkLogger.info("SyncMessageNode", "SyncMessageNode  data " + msgData);
    }

    public boolean isHiddenGroupInstruct(RemoteMessage remoteMessage) {
        // True only for a type-1004 message whose info parses and has need_show equal to 0; parse
        // failures count as visible.
        if (remoteMessage.getType() == 1004) {
            JsonObject info = remoteMessage.getInfo();
            if (info != null) {
                GroupInstructInfo infoBean = JsonUtil.fromJson(info, GroupInstructInfo.class);
                if (infoBean == null) {
                    return false;
                }
                DataSdkLogger.info("SyncMessageNode", "InstructMessageSyncNode isGroupInstructMsg infoBean " + infoBean.toString());
                if (infoBean.need_show == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each instruct is applied synchronously. Then the distinct group ids from the type-1004 ones
     * are sent to one background IO task, and the set is not changed after the task is queued.
     */
    public void handleGroupInstructs(List<RemoteMessage> instructs) {
        ListStream.of(instructs).forEach(this::handleGroupInstruct);
        Set<String> groupIds = new HashSet<>();
        ListStream.of(instructs).filter(SyncMessageNode::isGroupInstructType).forEach(x -> collectGroupId(groupIds, x));
        if (groupIds.size() > 0) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "SyncMessageNode#batchRefreshGroupInfo", () -> refreshGroupInfos(groupIds));
        }
    }


}
