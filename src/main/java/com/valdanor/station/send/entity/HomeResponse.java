/*
 * Gson model of the home screen response. data groups one task page with its paging flag and
 * sub-tab counts, the account flags, waybill status, menu URLs, home tabs, guidance and pending
 * counts, each mapped from its own JSON key. The nested types only hold values and have no
 * behaviour. Absent objects stay null and absent ints stay zero.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class HomeResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    private HomeData data;

    public HomeData getData() {
        return data;
    }

    public static class HomeData {

        @SerializedName("task_info")
        private TaskListData taskInfo;

        @SerializedName("account_info")
        private AccountInfo accountInfo;

        @SerializedName("waybill_info")
        private WaybillInfo waybillInfo;

        @SerializedName("menu_url_list")
        private MenuUrlList menuUrlList;

        @SerializedName("home_tab_info")
        private HomeTab homeTabInfo;

        @SerializedName("guidance")
        private GuidanceInfo guidance;


        /**
         * A public field with no getter, read directly; both counts read 0 when the server leaves
         * them out.
         */
        @SerializedName("tip_info")
        public NotFinishCount tipInfo;


        public AccountInfo getAccountInfo(){
            return accountInfo;
        }

        public TaskListData getTaskInfo(){
            return taskInfo;
        }

        public WaybillInfo getWaybillInfo() {
            return waybillInfo;
        }

        public MenuUrlList getMenuUrlList() {
            return menuUrlList;
        }

        public HomeTab getHomeTabInfo() {
            return homeTabInfo;
        }
    }

    public static class NotFinishCount {

        @SerializedName("not_finish_cnt")
        public int notFinishCnt;

        @SerializedName("not_finish_ticket_cnt")
        public int notFinishTicketCnt;

    }

    /**
     * Holds the home tab list, which is null rather than empty when tab_info_list is absent.
     */
    public class HomeTab {

        @SerializedName("tab_info_list")
        private List<HomeTabInfo> tabInfoList;

        public List<HomeTabInfo> getTabInfoList() {
            return tabInfoList;
        }

        public class HomeTabInfo {

            @SerializedName("code")
            private int code;

            @SerializedName("desc")
            private String desc;

            /**
             * The task count arrives as a String, not a number, so a caller that needs arithmetic
             * must parse it and handle null.
             */
            @SerializedName("task_cnt")
            private String taskCnt;

            public int getCode() {
                return code;
            }

            public String getTaskCnt() {
                return taskCnt;
            }


        }
    }



}
