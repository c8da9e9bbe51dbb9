/*
 * Persists pending resend messages for one identifier through TempMessageDao, converting between
 * Message and the TempMessagePO row type with TempMessageConvert. save and delete each act on one
 * row; loadAll reads every row and returns them as messages.
 */
package com.valdanor.pinduoduo.datasdk.service.node.message.resend.queue;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;
import com.valdanor.pinduoduo.datasdk.dbOrm.dao.TempMessageDao;
import com.valdanor.pinduoduo.datasdk.dbOrm.po.TempMessagePO;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.datasdk.model.convert.TempMessageConvert;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.List;

public class TempMessageStore {
    private Context context;
    private String identifier;
    private TempMessageDao dao;

    public TempMessageStore(Context context, String identifier) {
        this.context = context;
        this.identifier = identifier;
        dao = new TempMessageDao(context, identifier);
    }

    private Message toMessage(TempMessagePO message) {
        return TempMessageConvert.toMessageFromTemp(identifier, message);
    }

    public void save(Message message) {
        dao.insert4(TempMessageConvert.toTempMessagePO(message));
    }

    public void delete(TempMessagePO message) {
        // Takes the row object rather than a Message, so callers look the row up first, as the
        // send loop does with getByLocalId.
        dao.delete4(message);
    }

    public List<Message> loadAll() {
        List<TempMessagePO> list = dao.getAll();
        DataSdkLogger.info("msg_queue_msg_auto_resend_queue", "init list:  " + NullSafeOps.safeListSize(list));
        // Each row becomes a Message built with this store's identifier; the list feeds
        // MessageQueue2.load, which queues every entry.
        return ListStream.of(list).map(item -> toMessage(item)).toList();
    }

}
