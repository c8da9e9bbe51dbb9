/*
 * Routed contract for the view that renders global notifications. An Activity is bound, messages
 * are shown inside a given ViewGroup with a finish-animation callback, and click listeners are
 * added by id and removed by a hash code.
 */
package com.valdanor.pinduoduo.service.globalNotificationService;

import android.app.Activity;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.push.PushEntity.GlobalEntity;
import com.valdanor.router.ModuleService;

public interface IGlobalNotificationViewHolderService extends ModuleService {

    String KEY = "GlobalNotificationViewHolder";

    void bindActivity(Activity activity);

    void showMsg(ViewGroup frameLayout, GlobalEntity entity, int gene, ClickListener finishAnimCb);

    void hide();

    void addNotificationClickListener(int id, ClickListener notificationClickListener);

    void removeNotificationClickListener(int createHashCode);

}
