/*
 * Push payload holding a type code and one sync item, which carries sequence ids, has-more and
 * reset flags, and its raw records as a JsonArray.
 */
package com.valdanor.pinduoduo.service.messagebox;

import com.google.gson.JsonArray;

public class PushMessage {
    public int push_type;
    public SyncDataItem push_data;

    public static class SyncDataItem {
        public int seq_type;
        public boolean has_more;
        public boolean reset_seq_id;
        public long base_seq_id;
        public long seq_id;
        public JsonArray data;
    }

}
