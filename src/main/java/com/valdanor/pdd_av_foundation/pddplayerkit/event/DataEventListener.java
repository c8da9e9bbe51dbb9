package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

/**
 * Data 数据事件监听器接口
 */
public interface DataEventListener {
    /**
     * Data 数据事件回调
     * @param what 数据类型
     * @param data 数据内容
     * @param info 附加信息
     */
    void onData(int what, byte[] data, Bundle info);
}
