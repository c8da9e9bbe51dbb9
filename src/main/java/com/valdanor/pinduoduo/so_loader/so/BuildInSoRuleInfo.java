/*
 * Holds a pair of rule strings, simpleRule and regExp, whose getters turn null into an empty
 * string.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

public class BuildInSoRuleInfo {
    private String simpleRule;
    private String regExp;

    public String getRegExp() {
        return regExp == null ? "" : regExp;
    }

    public String getSimpleRule() {
        return simpleRule == null ? "" : simpleRule;
    }

    public boolean isValid() {
        // Reads the raw fields, so this is false when either field is null or empty, even though
        // the getters never return null.
        return !(TextUtils.isEmpty(simpleRule) || TextUtils.isEmpty(regExp));
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
    }

    public void setSimpleRule(String simpleRule) {
        this.simpleRule = simpleRule;
    }

    @Override
    public String toString() {
        return "BuildInSoRuleInfo{" +
                "simpleRule='" + simpleRule + '\'' +
                ", regExp='" + regExp + '\'' +
                '}';
    }
}
