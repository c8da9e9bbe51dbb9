/*
 * Declares the error event callback and a static helper that maps raw error codes into the -88xxx
 * range.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

/**
 * Error 错误事件监听器接口
 */
public interface ErrorEventListener {
    /**
     * Error 错误事件回调
     * @param what 错误代码
     * @param bundle 附加信息
     */
    void onError(int what, Bundle bundle);

    /**
     * 映射错误代码
     * @param what 错误代码
     * @return 映射后的错误代码
     */
    static int mapErrorCode(int what){
        // Only the nine listed codes get their own results; for example -1004 becomes -88003 and
        // 200 becomes -88002, while any other value, such as 0, falls through to -88000.
        switch (what){
            case Integer.MIN_VALUE:
                return -88008;

            case -10000:
                return -88009;

            case -2001:
                return -88007;

            case -1010:
                return -88005;

            case -1007:
                return -88004;

            case -1004:
                return -88003;

            case -110:
                return -88006;

            case 100:
                return -88001;

            case 200:
                return -88002;
        }
        return -88000;
    }
}
