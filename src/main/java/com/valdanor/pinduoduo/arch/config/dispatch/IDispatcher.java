/*
 * Callbacks for config key, version and cv changes and for update results, implemented by
 * Dispatcher.
 */
package com.valdanor.pinduoduo.arch.config.dispatch;

import com.valdanor.pinduoduo.arch.config.util.CvParser;

import java.util.Set;

public interface IDispatcher {
    void onConfigChange(Set<String> changeKeys);

    void onConfigVerChange(String ver);

    void onCvvChangeEvent(CvParser newCv, CvParser localCv);

    void onConfigUpdateStatEvent(String checkUpdateResult, String updateResult);
}
