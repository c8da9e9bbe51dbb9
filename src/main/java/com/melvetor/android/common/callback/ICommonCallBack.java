/*
 * Generic callback that receives a result code, either CODE_OK or one of the error constants,
 * together with a typed payload.
 */
package com.melvetor.android.common.callback;

/**
 * 回调
 */

public interface ICommonCallBack<T> {
    int CODE_OK = 0;
    int CODE_ERROR = 60000;
    int CODE_MODULE_NOT_EXIST = 60001;
    int CODE_METHOD_NOT_EXIST = 60002;
    int CODE_INVALID_ARGUMENT = 60003;

    int CODE_AUDIO_PLAY_ERROR = 60220;

    void invoke(int code, T data);
}
