package com.valdanor.station.personal.chat.util;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.interfaces.ChatBizService;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.ImClient;

/**
 * The chat's service for other screens ("ms_chat_service"): the station chat's unread count, read
 * from the chat's store off the main thread and handed back on it.
 */
public class ChatModuleService implements ChatBizService {

    @Override
    public void getUnReadCount(ResultCallback<Integer> callback) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Chat, "ChatModuleService#getUnReadCount", () -> {
            final int count = ImClient.getUnreadCount();
            ThreadPool.getInstance().uiTask(ThreadBiz.Chat, "ChatModuleService#getUnReadCount", () -> callback.accept(count));
        });
    }
}
