/*
 * Receives play outcomes; both methods have empty defaults, so implementers override only what
 * they need. PlayerTypeV1Presenter reports through onPlayResult, passing playUnChanged false on
 * request failures and true once polling ends.
 */
package com.valdanor.station.personal.monitor.presenter;

import com.valdanor.station.personal.monitor.entity.PlayStreamEntity;
import com.valdanor.station.personal.monitor.entity.PlayUrlEntity;
import com.valdanor.station.personal.monitor.entity.StreamStatusEntity;

public interface PlayerCallback {

    default void onPlayUrlResult(boolean isSuccess, PlayUrlEntity.PlayUrlInfo result) {
    }

    // success 是否成功获取地址
    default void onPlayResult(boolean success, StreamStatusEntity.StreamStatus streamStatus, PlayStreamEntity.PlayStreamInfo playStreamInfo, boolean playUnChanged) {
    }

}
