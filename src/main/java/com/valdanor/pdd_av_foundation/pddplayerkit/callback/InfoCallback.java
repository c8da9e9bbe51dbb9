package com.valdanor.pdd_av_foundation.pddplayerkit.callback;

import android.os.Bundle;

/**
 * Info 信息回调接口
 */
public interface InfoCallback {
    /**
     * Info 信息回调
     * @param what 信息类型
     * @param extra 附加信息
     */
    void onInfo(int what, Bundle extra);
}
