package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

/**
 * Info 信息事件监听器接口
 */
public interface InfoEventListener {
    /**
     * Info 信息事件回调
     * @param what 信息类型
     * @param extra 附加信息
     * @param bundle 附加数据
     */
    void onInfo(int what, int extra, Bundle bundle);
}
