/*
 * Creates a ScriptCallback bound to a given LegoContext.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.el.v8.callback.ScriptCallback;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public interface V8Provider {

  ScriptCallback createV8Callback(LegoContext context);
}
