package com.valdanor.pinduoduo.arch.vita.reporter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.core.log.Logger;

import java.util.Map;

/**
 * Receiver for errors and unexpected states; the two-argument defaults pass null tagParams, so
 * implementations must accept a null map.
 */
public interface ErrorReporter {
    /**
     * 捕获到异常
     *
     * @param fromType 捕获异常的来源类型
     * @param fromSource 捕获异常的来源
     * @param throwable 捕获到的异常
     */
    void onCaughtThrowable(@NonNull String fromType, @NonNull String fromSource, @NonNull Throwable throwable);

    /**
     * 捕获到异常
     *
     * @param throwable 捕获到的异常
     */
    void onCaughtThrowable(@NonNull Throwable throwable);

    /**
     * 与compId相关的异常情况
     *
     * @param unexpectedDesc 异常信息
     * @param tagParams      tag参数
     */
    void onCompUnexpected(@NonNull String compId, @NonNull String unexpectedDesc, @Nullable Map<String, String> tagParams);

    /**
     * 代码执行异常
     *
     * @param unexpectedDesc 异常信息
     * @param tagParams      tag参数
     */
    void onUnexpected(@NonNull String unexpectedDesc, @Nullable Map<String, String> tagParams);

    /**
     * Same as onUnexpected with no tag parameters.
     */
    default void onUnexpected(@NonNull String unexpectedDesc){
        onUnexpected(unexpectedDesc, null);
    }

    /**
     * Same as onCompUnexpected with no tag parameters.
     */
    default void onCompUnexpected(@NonNull String compId, @NonNull String unexpectedDesc){
        onCompUnexpected(compId, unexpectedDesc, null);
    }

    /**
     * Logs that a dummy stands where a real collaborator was expected (vita not set up yet).
     */
    static void reportDummy(@NonNull String dummyName) {
        Logger.e("Vita.ErrorReporter", "use dummy: %s", dummyName);
    }
}
