package com.valdanor.pinduoduo.lego.service;

import android.content.Context;

import java.util.List;

/**
 * One native action. It receives its arguments as a positional list.
 */
public interface ActionHandler {
    /**
     * 执行 action
     *
     * @param param 参数
     * @return 执行结果
     * @throws Exception 异常
     */
    Object execute(List<Object> param, Context context) throws Exception;
}
