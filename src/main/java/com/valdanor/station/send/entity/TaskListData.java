/*
 * Gson model of one page of tasks: the task items, a flag telling whether another page exists, and
 * the sub-tab counts. HomeData embeds it as task_info, TaskListResponse returns it as data, and
 * TaskResult reuses its TaskItem for a single task. Nothing here is computed; every value is
 * copied from the JSON keys shown.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.List;

public class TaskListData {
    /**
     * Gson leaves this false when has_next_page is missing, which looks the same as a last page.
     */
    @SerializedName("has_next_page")
    private boolean hasNextPage;

    /**
     * Null, not an empty list, when task_list is absent, so check it before iterating.
     */
    @SerializedName("task_list")
    private List<TaskItem> taskList;

    @SerializedName("sub_tab_info")
    public TabTaskCount subTabInfo;

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public List<TaskItem> getTaskList() {
        return taskList;
    }


    /**
     * One task row. Sender fields and the detail URL are private with getters, while the receiver,
     * postman, time and order fields are public. taskStatus is a String, but callStatus is an int
     * code.
     */
    public class TaskItem {

        @SerializedName("task_id")
        private long taskId;

        @SerializedName("task_status")
        public String taskStatus;

        @SerializedName("task_status_desc")
        private String taskStatusDesc;

        @SerializedName("sender_name")
        private String senderName;

        @SerializedName("sender_addr_detail")
        private String senderAddrDetail;

        @SerializedName("call_status")
        private int callStatus;

        @SerializedName("call_status_desc")
        private String callStatusDesc;

        @SerializedName("detail_url")
        private String detailUrl;

        @SerializedName("receiver_name")
        public String receiverName;

        @SerializedName("receiver_full_addr_detail")
        public String receiverFullAddrDetail;

        @SerializedName("postman_name")
        public String postmanName;

        @SerializedName("postman_mobile")
        public String postmanMobile;

        @SerializedName("remark")
        public String remark;

        @SerializedName("pick_code")
        public String pickCode;

        @SerializedName("appoint_time_desc")
        public String appointTimeDesc;

        @SerializedName("support_appoint")
        public boolean supportAppoint;

        @SerializedName("mail_order_sn")
        public String mailOrderSn;

        /**
         * Both overtime values are plain ints and read 0 when the JSON omits them.
         */
        @SerializedName("overtime_notice_time")
        public int overtimeNoticeTime;

        @SerializedName("overtime_timeliness")
        public int overtimeTimeliness;

        /**
         * Tags reuse BannerStyleEntity; the list is null when top_tag_list is absent.
         */
        @SerializedName("top_tag_list")
        public List<BannerStyleEntity> topTagList;

        public String getDetailUrl() {
            return detailUrl;
        }

        public long getTaskId() {
            return taskId;
        }

        public String getTaskStatusDesc() {
            return taskStatusDesc;
        }

        public String getSenderAddrDetail() {
            return senderAddrDetail;
        }

        public String getSenderName() {
            return senderName;
        }

        public int getCallStatus() {
            return callStatus;
        }
    }

}
