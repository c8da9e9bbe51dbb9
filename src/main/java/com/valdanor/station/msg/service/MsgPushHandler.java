/*
 * Receives Titan pushes for biz type 270002 and routes them by process. In the main process each
 * push waits for startup idle and then enters the shared MsgPushManager queue through
 * handlePushMessage. In the Titan process it is appended, per user, to a JSON list in a KV store.
 * consumePushMsgs later reads that list back, feeds each stored push through handlePushMessage and
 * clears it. handlePushMessage starts queue processing only for the push whose add turns an empty
 * queue into size one; MsgPushManager's delayed steps handle any later pushes.
 */
package com.valdanor.station.msg.service;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.login.activity.LoginActivity;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.PageStackManager;

import java.util.Iterator;
import java.util.List;

@TitanHandler(biztypes = 270002, pushProcBackUp = true, pushMsgReceiveProc = TitanPushProcess.MAIN)
public class MsgPushHandler implements ITitanPushHandler {

    /**
     * Prefix of the per-user KV key; uid "42" gives "KEY_MESSAGES42".
     */
    public static String messageKeyPrefix = "KEY_MESSAGES";
    /**
     * Created lazily by whichever of handleMessage or consumePushMsgs first needs it; both open
     * the same "MODULE_MSG_PUSH" store.
     */
    public static KvStore messageCache;


    @Override
    public boolean handleMessage(final TitanPushMessage message) {

        PLog.i("MsgPushHandler", "receive msg:" + message.msgBody);
        boolean isMain = StartupUtils.isMainProcess(AppContextProvider.getContext());
        boolean isTitan = StartupUtils.isTitanProcess(AppContextProvider.getContext());
        PLog.i("MsgPushHandler", "current thread: " + Thread.currentThread().getId()
                +", isMainProc:"+isMain+", isTitanProc:"+isTitan+", proc:"+ProcessUtils.getProcessName(AppContextProvider.getContext()));

        // A process that is neither main nor Titan only logs the push, and every path still
        // returns true.
        if (isMain) {
            StartupIdleHelper.runOnIdle(new StartupStageListener() {
                @Override
                public void onComplete(boolean finished) {
                    // The push is handled whatever the finished flag is; the flag is only logged.
                    super.onComplete(finished);
                    Logger.i("MsgPushHandler", "handleMsg onStartupIdle: " + finished);
                    handlePushMessage(message);
                }
            });
        } else if (isTitan) {
            if (messageCache == null) {
                messageCache = KvStoreFactory.getKvStore("MODULE_MSG_PUSH", true);
            }
            final String uid = AppSession.getInstance().getAccount().getUid();
            // Without a uid there is no key to store under, so the push is dropped but still
            // reported handled.
            if (TextUtils.isEmpty(uid)) {
                Logger.i("MsgPushHandler", "uid is null");
                return true;
            }
            //  转移到子线程执行
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "MsgPushHandler#handleMessage", new Runnable() {
                @Override
                public void run() {
                    // The read-append-write on the stored list is locked on the class so two
                    // pushes arriving together cannot both read the old list and overwrite each
                    // other's entry; handlePushMessage takes the same lock.
                    synchronized (MsgPushHandler.class) {
                    String key = messageKeyPrefix + uid;
                    String value = messageCache.getString(key);
                    List<TitanPushMessage> messageList = JSONFormatUtils.fromJson2List(value, TitanPushMessage.class);
                    messageList.add(message);
                    String cacheValue = JSONFormatUtils.toJson(messageList);
                    messageCache.putString(key, cacheValue);
                    }
                }
            });
        }

        return true;
    }


    /**
     * Drains the pushes the Titan process stored for the current user, and does nothing when no
     * uid is logged in.
     */
    public static void consumePushMsgs() {

        final String uid = AppSession.getInstance().getAccount().getUid();
        if (TextUtils.isEmpty(uid)) {
            Logger.i("MsgPushHandler", "consumePushMsgs uid is null");
            return;
        }

        // The drain task is scheduled only on the call that creates messageCache; once the store
        // exists, later calls return without reading it.
        if(messageCache == null) {
            messageCache = KvStoreFactory.getKvStore("MODULE_MSG_PUSH", true);
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "MsgPushHandler#consumePushMsgs", new Runnable() {
                @Override
                public void run() {
                    String key = messageKeyPrefix + uid;
                    String value = messageCache.getString(key);
                    List<TitanPushMessage> messageList = JSONFormatUtils.fromJson2List(value, TitanPushMessage.class);
                    Logger.i("MsgPushHandler", "consumePushMsgs size:"+ NullSafeOps.safeListSize(messageList));
                    if (messageList.isEmpty()) {
                        return;
                    }
                    Iterator iterator = NullSafeOps.safeListIterator(messageList);
                    while (iterator.hasNext()) {
                        TitanPushMessage message = (TitanPushMessage) iterator.next();
                        if (message == null) {
                            continue;
                        }
                        handlePushMessage(message);
                    }
                    // Writing "" after the loop clears the list so the same pushes are not handled
                    // again on a later drain.
                    messageCache.putString(key, "");
                }
            });
        }

    }

    /**
     * Returns true in every case, including an empty body or a rejected add.
     */
    public static boolean handlePushMessage(final TitanPushMessage message) {

        if (!TextUtils.isEmpty(message.msgBody)) {
            boolean addResult;
            boolean isFirst;
            // Adding and reading the size under one lock means only the caller whose add turned an
            // empty queue into size one sees isFirst, so only that caller starts processNextPush.
            synchronized (MsgPushHandler.class) {
                addResult = MsgPushManager.addPushMessage(message);
                isFirst = addResult && MsgPushManager.getQueueSize() == 1;
            }
            if (!addResult) {
                PLog.i("MsgPushHandler", "receive msg fail message: " + message.msgBody);
                return true;
            }
            PLog.i("MsgPushHandler", "not empty");
            if (isFirst) {
                PLog.i("MsgPushHandler", "MsgPushManager.getQueueSie() == 1");
                Activity topActivity = PageStackManager.getInstance().getTopActivity();
                // When the top activity is the login screen, processing starts after 1000 ms
                // instead of at once.
                if (topActivity instanceof LoginActivity) {
                    ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "MsgPushHandler#handleMsg", new Runnable() {
                        @Override
                        public void run() {
                            MsgPushManager.processNextPush();
                        }
                    }, 1000L);
                } else {
                    MsgPushManager.processNextPush();
                }
            }
        }
        return true;

    }

}
