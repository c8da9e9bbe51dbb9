/*
 * Gson model for the message detail response. result holds one MessageEntity, whose snake_case
 * JSON keys are mapped by SerializedName, and each AttachmentVo carries a type and a rich-text
 * body.
 */
package com.valdanor.station.msg.detail;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class MessageResponse extends StationBaseHttpEntity {

    private MessageEntity result;

    public MessageEntity getResult() {
        return result;
    }

    public static class MessageEntity {
        @SerializedName("title")
        private String title;
        @SerializedName("read_status")
        private int read_status;
        @SerializedName("type_name")
        private String type_name;
        /**
         * Creation time as the server sends it; the detail screen divides it by 1000 before
         * formatting.
         */
        @SerializedName("gmt_create")
        private long gmt_create;
        @SerializedName("process_type")
        private int process_type;
        @SerializedName("attachment_vos")
        private List<AttachmentVo> attachment_vos;
        /**
         * A JSON string, not a nested object; the detail screen parses it again to read the scheme
         * it routes to.
         */
        @SerializedName("process_params")
        private String process_params;
        @SerializedName("process_title")
        private String processTitle;

        public String getTitle() {
            return title;
        }

        public int getReadStatus() {
            return read_status;
        }

        public String getTypeName() {
            return type_name;
        }

        public long getGmtCreate() {
            return gmt_create;
        }

        public int getProcessType() {
            return process_type;
        }

        public List<AttachmentVo> getAttachmentVos() {
            return attachment_vos;
        }

        public String getProcessParams() {
            return process_params;
        }

        public String getProcessTitle() {
            return processTitle;
        }

        /**
         * Process type that hides the action button on the detail screen.
         */
        public static int TYPE_PROCESS_DONE = 0;
    }

    /**
     * With no SerializedName, these fields bind to JSON keys that match their names exactly,
     * attachment_type and rich_text_content; the content is HTML that the detail screen renders.
     */
    public class AttachmentVo {
        private int attachment_type;
        private String rich_text_content;

        public int getAttachmentType() {
            return attachment_type;
        }

        public String getContent() {
            return rich_text_content;
        }
    }
}
