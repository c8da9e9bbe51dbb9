/*
 * Describes one pick-code rule mapped from JSON, with its inputs and optional setting options, and
 * derives values from them for display and submission. Inputs arrive with defaultValue only.
 * process copies each default into the transient currentValue, which getPickCodeList and
 * getRuleString read, so process must run first unless currentValue is set some other way.
 * getSettingCode picks the first selected option, and isSelect is local UI state.
 */
package com.valdanor.station.rural_scan_component.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 取件码规则实体
 */
public class PickCodeRule {

    /**
     * 取件码规则编码 -1为默认规则
     */
    @SerializedName("rule_code")
    public int ruleCode;

    @SerializedName("rule_desc")
    public String ruleDesc;

    /**
     * 规则验证正则
     */
    @SerializedName("rule_regex")
    public String ruleRegex;

    @SerializedName("need_refresh")
    public boolean needRefresh;

    @SerializedName("inputs")
    public List<RuleInput> inputs;

    /**
     * 包含设置的选项
     */
    @SerializedName("seq_extra_setting_info")
    public SettingInfo settingInfo;

    /**
     * transient, so Gson leaves it out; it is false on every new instance.
     */
    public transient boolean isSelect = false;

    public PickCodeRule(int ruleCode) {
        this.ruleCode = ruleCode;
    }

    /**
     * Collects currentValue of each non-null input whose inputType is not 2, in list order; a null
     * currentValue is added as null. Example: types 1, 2, 1 with values "A", "x", "07" give ["A",
     * "07"]. A null inputs list gives an empty list, not null.
     */
    public List<String> getPickCodeList() {
        List<String> list = new ArrayList<>();
        if (inputs == null) {
            return list;
        }
        Iterator iterator = NullSafeOps.safeListIterator(inputs);
        while (iterator.hasNext()) {
            RuleInput input = (RuleInput) iterator.next();
            if (input != null && input.inputType != 2) {
                list.add(input.currentValue);
            }
        }
        return list;
    }

    /**
     * Joins, for each non-null input, currentValue or else desc with " - ", skipping inputs where
     * both are empty. Example: values "A", then "" with desc "shelf", then an input with neither,
     * yield "A - shelf".
     */
    public String getRuleString() {
        if (inputs == null) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        Iterator iterator = NullSafeOps.safeListIterator(inputs);
        while (iterator.hasNext()) {
            RuleInput input = (RuleInput) iterator.next();
            if (input == null) {
                continue;
            }
            String text = "";
            if (!TextUtils.isEmpty(input.currentValue)) {
                text = input.currentValue;
            } else if (!TextUtils.isEmpty(input.desc)) {
                text = input.desc;
            }
            if (!TextUtils.isEmpty(text)) {
                // The separator goes only between pieces, so there is no leading or trailing " -
                // ".
                if (res.length() > 0) {
                    res.append(" - ");
                }
                res.append(text);
            }
        }
        return res.toString();
    }

    /**
     * Returns the code of the first option flagged selected, or null when settingInfo, its options
     * or a selected option is missing; the selected code itself may also be null.
     */
    public Integer getSettingCode() {
        if (settingInfo != null && settingInfo.options != null) {
            Iterator iterator = NullSafeOps.safeListIterator(settingInfo.options);
            while (iterator.hasNext()) {
                SettingOption option = (SettingOption) iterator.next();
                if (option != null && option.selected) {
                    return option.code;
                }
            }
        }
        return null;
    }

    public boolean isDefault() {
        return ruleCode == -1;
    }

    /**
     * Resets every non-null input's currentValue to its defaultValue, discarding any edits.
     */
    public void process() {
        if (this.inputs == null) {
            return;
        }
        Iterator iterator = NullSafeOps.safeListIterator(this.inputs);
        while (iterator.hasNext()) {
            RuleInput input = (RuleInput) iterator.next();
            if (input == null) {
                continue;
            }
            input.currentValue = input.defaultValue;
        }
    }

    public static class RuleInput {

        /**
         * 是否可编辑
         */
        @SerializedName("can_edit")
        public boolean canEdit;

        /**
         * 默认值
         */
        @SerializedName("default_value")
        public String defaultValue;

        @SerializedName("desc")
        public String desc;

        /**
         * 输入框类型
         */
        @SerializedName("input_type")
        public int inputType;

        /**
         * transient, so it is never filled from JSON and stays null until process or other code
         * sets it.
         */
        public transient String currentValue;
    }

    public static class SettingInfo {

        @SerializedName("title")
        public String title;

        @SerializedName("option")
        public List<SettingOption> options;
    }

    public static class SettingOption {

        /**
         * Boxed Integer, so an option without a code holds null, and getSettingCode can return
         * that null.
         */
        @SerializedName("code")
        public Integer code;

        @SerializedName("desc")
        public String description;

        @SerializedName("selected")
        public boolean selected;
    }
}
