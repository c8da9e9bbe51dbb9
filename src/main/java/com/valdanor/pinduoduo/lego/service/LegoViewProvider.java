/*
 * Creates sized components by view id and parent id, and finds views by id.
 */
package com.valdanor.pinduoduo.lego.service;

import android.view.View;

public interface LegoViewProvider {
    LegoComponent createComponent(int viewId, Object props, Integer parentId, int width, int height);

    View findView(int viewId);
}
