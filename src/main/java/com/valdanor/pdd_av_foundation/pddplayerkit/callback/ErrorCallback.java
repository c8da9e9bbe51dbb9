package com.valdanor.pdd_av_foundation.pddplayerkit.callback;

import android.os.Bundle;

/**
 * Error 错误回调接口
 */
public interface ErrorCallback {
    /**
     * Error 错误回调
     * @param error 错误代码
     * @param errorMsg 错误信息
     * @param extra 附加信息
     */
    void onError(int error, String errorMsg, Bundle extra);
}
