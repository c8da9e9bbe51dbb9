/*
 * Declares a single callback for reporting a render, carrying the page context, url, component
 * name, status, version, trace id, whether it ran on the main thread, and a uid.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import java.util.Map;

public interface RenderReporter {
    void reportRender(LegoContext context,
                      int i,
                      String str,
                      Map<String, String> extraInfo,
                      String url,
                      String componentName,
                      int status,
                      String version,
                      String traceId,
                      boolean isMainThread,
                      String uid);
}
