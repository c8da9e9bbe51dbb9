/*
 * String constants for config status: an initial state, the three outcomes of an update check, and
 * the two outcomes of an update.
 */
package com.valdanor.pinduoduo.arch.config;

public interface ConfigStat {
    /**
     * Status value before any check has run.
     */
    String INIT_STAT = "none_state";

    interface CheckStat {
        // 不需要更新
        String NOT_UPDATE = "not_update";
        // 需要更新
        String REQUIRE_UPDATE = "require_update";
        // 检查失败
        String CHECK_FAILURE = "check_failure";
    }

    interface UpdateResult {
        // 更新成功
        String UPDATE_SUCCESS = "update_success";
        // 更新失败
        String UPDATE_FAILURE = "update_failure";
    }
}
