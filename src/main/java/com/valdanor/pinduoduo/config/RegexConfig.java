/*
 * Supplies two mobile-number regular expressions from a lazily created static instance that
 * setRegexConfig can swap.
 */
package com.valdanor.pinduoduo.config;

public class RegexConfig {

    private static RegexConfig sRegexConfig;

    /**
     * Matches eleven digits starting with 1. The invalid pattern narrows this to a second digit of
     * 1 or 2, so "12345678901" matches both patterns.
     */
    String mobile_regex = "^(1[0-9]{10})$";
    String mobile_invalid_regex = "^(1[12][0-9]{9})$";

    public String getMobile_invalid_regex() {
        return  mobile_invalid_regex;
    }

    public String getMobile_regex() {
        return mobile_regex;
    }

    public static RegexConfig getConfig(){
        if(sRegexConfig== null){
            sRegexConfig = new RegexConfig();

        }

        return sRegexConfig;
    }

    public static void setRegexConfig(RegexConfig regexConfig) {
        sRegexConfig = regexConfig;
    }

}
