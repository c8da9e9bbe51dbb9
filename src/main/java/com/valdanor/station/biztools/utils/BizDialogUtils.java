/*
 * Shows a StationLegoDialog over a BaseStationActivity in two ways. Both methods return silently
 * when the activity is null, finishing or destroyed. They then pass the dialog its content entity
 * and a fresh HashMap copy of the page parameters before calling show(). showBizDialog builds the
 * entity from a template URL and wires an optional click consumer. showEntityDialog takes a
 * prepared entity and event listener, falls back to the activity's own page parameters, and starts
 * auto close before showing.
 */
package com.valdanor.station.biztools.utils;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.dialog.StationLegoDialog;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.biztools.interfaces.ScrollableView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BizDialogUtils {

    /**
     * 显示一个具体的弹框.
     *
     * @param templateUrl      弹框展示的 lego 模板
     * @param requesterContext 调用者的上下文, 用于获取 context 环境和页面参数
     * @param onClickConsumer  点击弹框时的回调
     */
    public static void showBizDialog(String templateUrl, BaseStationActivity requesterContext, ValueConsumer<JSONObject> onClickConsumer) {
        if (requesterContext == null || requesterContext.isFinishing() || requesterContext.isDestroyed()) {
            return;
        }
        StationLegoDialog stationLegoDialog = new StationLegoDialog(requesterContext);
        DialogContentEntity entity = new DialogContentEntity();
        entity.legoUrl = templateUrl;
        entity.visible = false;
        // The HashMap copy constructor throws on null, so getPageParams() must return a map here.
        Map<String, String> pageParams = new HashMap<>(requesterContext.getPageParams());
        stationLegoDialog.setData(entity, pageParams, "");
        if (onClickConsumer != null) {
            stationLegoDialog.setClickCallback(onClickConsumer);
        }
        stationLegoDialog.setOverlaySystemBars(true);
        stationLegoDialog.setDisplayFlags(true, true);
        stationLegoDialog.show();
    }

    /**
     * 显示一个具体的弹框.
     *
     * @param dialogContentEntity 弹框数据
     * @param context             context环境
     * @param eventListener       弹框事件回调
     * @param pageParams          页面参数, 为空时使用 context 的页面参数
     */
    public static void showEntityDialog(DialogContentEntity dialogContentEntity, BaseStationActivity context, StationLegoDialog.EventListener eventListener, Map<String, String> pageParams) {
        if (EfixPatchProxy.proxyStatic(dialogContentEntity, context, eventListener, pageParams, 353).isSupported) {
            return;
        }
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        StationLegoDialog dialog = new StationLegoDialog(context);
        if (pageParams == null) {
            pageParams = context.getPageParams();
        }
        dialog.setData(dialogContentEntity, new HashMap<>(pageParams), "");
        dialog.setEventListener(eventListener);
        dialog.setOverlaySystemBars(true);
        boolean stopAutoCloseWhenNoScroll = false;
        // Only a ScrollableView activity can change the second flag. If isAtBottom() returns true,
        // setDisplayFlags gets (true, false); otherwise, or for any other activity, it gets (true,
        // true), as in showBizDialog.
        if (context instanceof ScrollableView) {
            stopAutoCloseWhenNoScroll = ((ScrollableView) context).isAtBottom();
        }
        dialog.setDisplayFlags(true, !stopAutoCloseWhenNoScroll);
        // Auto close is started only here; showBizDialog never calls startAutoClose.
        dialog.startAutoClose();
        dialog.show();
    }
}
