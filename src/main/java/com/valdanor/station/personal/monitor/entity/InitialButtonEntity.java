/*
 * Gson model for the initialization-button state: whether the button is shown, a progress value, a
 * status code and the text shown when initialization completes, alongside the base success and
 * error fields.
 */
package com.valdanor.station.personal.monitor.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class InitialButtonEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public InitialButtonStatus result;

    public static class InitialButtonStatus {
        // 初始化按钮显示开关
        @SerializedName("show_initial_button")
        public boolean showInitialButton;
        // 初始化过程进度
        @SerializedName("progress")
        public int progress;
        // 初始化状态
        @SerializedName("status")
        public int status;
        // 初始化完成提示文案
        @SerializedName("initial_success_text")
        public String initialSuccessText;
    }
}
