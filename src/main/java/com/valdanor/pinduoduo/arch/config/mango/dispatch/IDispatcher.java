package com.valdanor.pinduoduo.arch.config.mango.dispatch;

import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;

import java.util.Set;

/**
 * Callbacks through which the config module reports key changes, version changes, cv changes (new
 * parser first, previous second) and update statistics.
 */
public interface IDispatcher {

    void onConfigChange(Set<String> changedKeys);

    void onConfigVerChange(String newVersion);

    void onCvvChangeEvent(CvParser cvParser, CvParser cvParser1);

    void onConfigUpdateStatEvent(String checkUpdateInfo, String updateResult);

}
