package com.valdanor.pinduoduo.lego.v8.animation;

import android.content.Context;

import java.util.List;

import org.json.JSONException;

/**
 * 原始桥接函数契约（Raw），接收未指定元素类型的参数列表。
 */
public interface RawBridgeFunction {

    /**
     * @param args 原始参数列表
     * @param context 当前上下文
     * @return 调用结果
     */
    Object callRaw(List args, Context context) throws JSONException;
}
