/*
 * Contract for bridge functions called with parsed argument nodes and an Android Context.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import android.content.Context;

import com.valdanor.el.v8.core.Parser;

import java.util.List;

/**
 * 暴露给脚本的桥接函数契约。
 */
public interface BridgeFunction {
    Object call(List<Parser.Node> args, Context context);
}
