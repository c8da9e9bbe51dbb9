/*
 * Declares what the host app supplies to the data SDK: login state, account ids, the application
 * context, factories for messages and conversations, and per-identifier settings that decide how
 * messages and conversations are keyed. MsgHelper reaches it through the router name in
 * CHAT_SDK_OPEN_POINT_SERVICE or through SdkInstance. It branches on isIdentifierGroup,
 * isIdentifierConvId and getSelfUniqueId to work out a message's conversation and which side sent
 * it.
 */
package com.valdanor.pinduoduo.datasdk.service;

import android.content.Context;

import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.router.GlobalService;

import java.util.List;

/**
 * 像ui获取用户信息服务,类似登录信息等
 */
public interface ISDKOpenPointService extends GlobalService {

    String CHAT_SDK_OPEN_POINT_SERVICE = "chat_sdk_open_point_service";

    boolean isLogin();

    boolean allowMainThreadQueries();

    String getSelfUniqueId(String identifier);

    String getLoginUserId();

    String getAntiContent();

    String getPddId();

    Context getApplicationContext();

    Message createMsgByType(int type);

    Conversation createConvByIdentifier(String identifier);

    UserInfoService getUserService(String identifier);

    List<String> getAllIdentifierList();

    String getSendImageBucket(String identifier);

    boolean isIdentifierConvId(String identifier);

    int getConvSeqType(String identifier);

    int getChatTypeId(String identifier);

    int getMsgSeqType(String identifier);

    boolean isIdentifierGroup(String identifier);

    /**
     * 判断消息所在的cid对应对方的uniqueID
     */
    boolean isConvOppositeUid(String identifier, String uniqueId);

    boolean isTransConvTargetSelf(String identifier, String uniqueId);
}
