package com.valdanor.station.biztools.lego;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.melvetor.android.common.entity.ForwardProps;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.service.ILegoFactory;
import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Puts a lego page into a container of an activity as a fragment under a tag (the home's send
 * tab): the page gets the data as its init data, the activity's page params as its page context
 * and the station's native ops ({@link LegoOpProvider}), as a lego dialog does.
 */
public class StationLegoFragmentUtil {

    /**
     * Returns the added fragment; null when the lego factory is missing or loading fails.
     */
    public static Fragment createLegoFragment(BaseStationActivity activity, String legoUrl, JSONObject data, int containerId, String tag) {
        try {
            final ILegoFactory legoFactory = Router.build("LegoFactory").getModuleService(ILegoFactory.class);
            if (legoFactory == null) {
                return null;
            }
            final Map<String, String> pageContext = activity.getPageParams();
            SparseArray<RawBridgeFunction> ops = new LegoOpProvider(activity, new LegoHost() {
                @Override
                public Map<String, String> getPageContext() {
                    return pageContext;
                }

                @Override
                public LegoContext getLegoContext() {
                    return legoFactory.getLegoContext();
                }
            }).buildOpMap();
            legoFactory.url(legoUrl).data(data == null ? new JSONObject() : data);
            for (int i = 0, size = ops.size(); i < size; i++) {
                legoFactory.customAction(ops.keyAt(i), ops.valueAt(i));
            }
            ForwardProps props = new ForwardProps(legoUrl);
            props.setType("pdd_lego_v8_container");
            Bundle bundle = new Bundle();
            bundle.putSerializable("props", props);
            return legoFactory.loadIntoWithTag(activity, activity.getSupportFragmentManager(), containerId, tag, bundle)
                    .getFragment();
        } catch (Exception e) {
            PLog.e("StationLegoFragmentUtil", e);
            return null;
        }
    }
}
