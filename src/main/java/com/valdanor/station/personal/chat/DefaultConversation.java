/*
 * Refreshes conversation avatars and nicknames from user info fetched through the data SDK of one
 * identifier, then writes the changed conversations back on an IO thread. The static updateConv
 * looks up the user info service and requests info for every conversation's unique id. In the
 * callback it matches each returned info to conversations by unique id, sets logo and nickname in
 * place, and collects those conversations. It then schedules a single update for the collected
 * list.
 */
package com.valdanor.station.personal.chat;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.pinduoduo.datasdk.model.Conversation;
import com.valdanor.pinduoduo.datasdk.model.UserInfo;
import com.valdanor.pinduoduo.datasdk.service.UserInfoService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class DefaultConversation extends Conversation {

    private static final String TAG = "DefaultConversation";

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public void convPrepare(List<Conversation> conversations) {

    }

    public static void updateConv(String identifier, List<Conversation> conversations) {
        // A null or empty list returns at once, so no fetch is made.
        if (NullSafeOps.safeListSize(conversations) <= 0) {
            return;
        }
        //拿到UserInfo Service
        UserInfoService userInfoService = (UserInfoService) ListStream.ofNullable(SdkInstance.getInstance(identifier).getOpenPointService())
                .transform(abstractSdkOpenPointService -> abstractSdkOpenPointService.getUserService(identifier)).orNull();
        // If the SDK has no open-point service, or that service has no user service, orNull gives
        // null and nothing happens.
        if (userInfoService != null) {
            // The request lists each conversation's unique id in list order.
            userInfoService.fetchUserInfos(ListStream.of(conversations)
                    .map(Conversation::getUniqueId).toList(), new RequestCallback() {
                public void onUserInfoLoaded(final List<UserInfo> userInfoList) {
                    // A null or empty result leaves every conversation unchanged and schedules no
                    // write.
                    if (userInfoList == null || NullSafeOps.safeListSize(userInfoList) <= 0) {
                        return;
                    }
                    PLog.i(TAG, "userInfoList  " + NullSafeOps.safeListSize(userInfoList));
                    // 创建临时列表来保存处理后的对话会话
                    final List<Conversation> updatedConversations = new ArrayList<>();

                    // 遍历对话会话列表
                    ListStream.of(conversations).forEach(conversation -> {
                        // 筛选出与用户信息匹配的对话会话
                        ListStream.of(userInfoList).forEach(userInfo -> {
                            // 检查用户信息是否有效
                            if (TextUtils.equals(conversation.getUniqueId(), userInfo.getUniqueId())
                                    && !TextUtils.isEmpty(userInfo.getAvatar())
                                    && !TextUtils.isEmpty(userInfo.getNickname())) {
                                // 更新对话会话的头像和昵称
                                conversation.setLogo(userInfo.getAvatar());
                                // Every conversation is compared with every info, so 3
                                // conversations and 4 infos make 12 comparisons. An info lacking
                                // an avatar or nickname is ignored, and its conversation keeps its
                                // old values. If two valid infos share one unique id, the
                                // conversation is updated twice, the later info wins, and it is
                                // added to the list twice.
                                conversation.setNickName(userInfo.getNickname());

                                // 只有头像和昵称都不为空时才加入更新列表
                                updatedConversations.add(conversation);
                            }
                        });
                    });
                    // 在IO线程中更新会话
                    if (NullSafeOps.safeListSize(updatedConversations) > 0) {
                        // The write runs on the IO pool under the chat business tag, and the SDK
                        // instance is looked up again by identifier when the task runs.
                        ThreadPool.getInstance().ioTask(ThreadBiz.Chat,
                                "DefaultConversation#convPrepare",
                                () -> SdkInstance.getInstance(identifier).getConversationSyncService().updateConversations(updatedConversations));
                    }
                }

                @Override
                public void onSuccess(Object o) {
                    // The untyped success result is treated as the list of user infos.
                    onUserInfoLoaded((List<UserInfo>) o);
                }

                @Override
                public void onError(String errorMsg, Object extra) {

                }
            });
        }

    }
}
