/*
 * Listener told, per message id, when a push message is confirmed and when it has been handled.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.core.log.Logger;

public interface ITitanPushMessageStatusListener {
    /**
     * Default instance whose two callbacks only write an info log line with the message id and the
     * flag.
     */
    ITitanPushMessageStatusListener PLACE_HOLDER = new ITitanPushMessageStatusListener() {
        @Override
        public void onPushMsgConfirmed(String msgId, boolean succ) {
            Logger.i("ITitanPushMessageStatusListener", "onPushMsgConfirmed msgId:%s, succ:%s", msgId, succ);
        }

        @Override
        public void onPushMsgHandled(String msgId, boolean handled) {
            Logger.i("ITitanPushMessageStatusListener", "onPushMsgHandled msgId:%s, handled:%s", msgId, handled);
        }
    };

    void onPushMsgConfirmed(String msgId, boolean addIntoHistory);

    void onPushMsgHandled(String msgId, boolean succ);
}
