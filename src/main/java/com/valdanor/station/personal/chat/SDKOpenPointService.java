/*
 * Answers the IM data SDK's configuration queries for this app, using fixed values and the current
 * AppSession. Every identifier gets a new DefaultConversation, none is treated as a group, a
 * conversation id or a transfer target, and the sequence and chat type numbers are constants.
 * Identity answers come from the logged-in user, and the only identifier listed is the station
 * user id. createMsgByType is the factory that turns a stored message type into its class.
 */
package com.valdanor.station.personal.chat;

import android.content.Context;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.DefaultMessage;
import com.valdanor.pinduoduo.datasdk.defaultImpl.message.TextMessage;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.User;
import com.valdanor.pinduoduo.datasdk.service.ISDKOpenPointService;
import com.valdanor.pinduoduo.datasdk.service.UserInfoService;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.personal.chat.Message.ImageMessage;
import com.valdanor.station.personal.chat.Message.VideoMessage;
import com.valdanor.station.personal.chat.util.ChatTags;
import com.valdanor.station.secure.SecureInfoHelper;

import java.util.Collections;
import java.util.List;

public class SDKOpenPointService implements ISDKOpenPointService {
    private static final String TAG = "SDKOpenPointService";

    @Override
    public Conversation createConvByIdentifier(String convIdentifier) {
        return new DefaultConversation();
    }

    @Override
    public boolean isIdentifierGroup(String convIdentifier) {
        return false;
    }

    @Override
    public boolean isIdentifierConvId(String convIdentifier) {
        return false;
    }

    @Override
    public boolean isConvOppositeUid(String convUniqueId, String checkUid) {
        return false;
    }

    @Override
    public boolean isTransConvTargetSelf(String uniqueId, String transTargetUid) {
        return false;
    }


    @Override
    public int getConvSeqType(String convIdentifier) {
        return 10;
    }

    @Override
    public String getSelfUniqueId(String convIdentifier) {
        // Combines the logged-in uid with the fixed code "25"; the user info is read fresh from
        // AppSession on every call.
        return User.encodeUinToUniqueId(AppSession.getInstance().getUserInfo().getUid(), "25");
    }

    @Override
    public String getSendImageBucket(String convIdentifier) {
        return ChatTags.getPicTag();
    }

    @Override
    public int getMsgSeqType(String convIdentifier) {
        return 1;
    }

    @Override
    public List<String> getAllIdentifierList() {
        // Single-element list, so the SDK sees only the station user's identifier.
        return Collections.singletonList(ImClient.getStationUserId());
    }

    @Override
    public String getAntiContent() {
        // Fetched anew from SecureInfoHelper on every call, using the application context.
        return SecureInfoHelper.getInstance().getSecureInfo(AppContextProvider.getAppContext());
    }

    @Override
    public int getChatTypeId(String convIdentifier) {
        return 26;
    }

    @Override
    public UserInfoService getUserService(String convIdentifier) {
        // No user info service is supplied for any conversation.
        return null;
    }

    @Override
    public boolean allowMainThreadQueries() {
        // Tells the SDK that its queries may run on the main thread.
        return true;
    }

    @Override
    public Message createMsgByType(int msgType) {
        // 0: text, 1: image, 14: video
        switch (msgType) {
            case 0:
                return new TextMessage();
            case 1:
                return new ImageMessage();
            case 14:
                return new VideoMessage();
            default:
                return new DefaultMessage();
        }
    }

    @Override
    public Context getApplicationContext() {
        return AppContextProvider.getApplicationContext();
    }

    @Override
    public boolean isLogin() {
        return AppSession.getInstance().getUserInfo().isLogin();
    }

    @Override
    public String getPddId() {
        return AppSession.getInstance().getPddId();
    }

    @Override
    public String getLoginUserId() {
        return AppSession.getInstance().getUserInfo().getUid();
    }
}
