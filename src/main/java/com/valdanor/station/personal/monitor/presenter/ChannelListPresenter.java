/*
 * Loads the monitor channel list. requestChannelList shows a black loading mask on the activity
 * and posts an empty form to the channel list endpoint. On either outcome it hides the mask before
 * handing the result to the callback given at construction. A failure delivers null, while any
 * parsed response, including one whose success flag is false, is passed through unchanged.
 */
package com.valdanor.station.personal.monitor.presenter;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;

import java.util.HashMap;

/**
 * 管理监控通道列表加载
 */
public class ChannelListPresenter {

    private ChannelListCallback channelListCallback;

    public ChannelListPresenter(ChannelListCallback channelListCallback) {
        this.channelListCallback = channelListCallback;
    }

    public interface ChannelListCallback {
        void onChannelsLoaded(ChannelListEntity response);
    }

    /**
     * Shows the mask with an empty message; it acts as the loading indicator until a response
     * handler calls hideMask.
     */
    private static void showEmptyState(BaseStationActivity activity) {
        activity.showMessageWithStyle("", ProgressStyle.BLACK);
    }

    public void requestChannelList(BaseStationActivity activity) {
        PLog.i("Play.ChannelPresenter", "requestChannelList");
        // The activity may be null; every activity call goes through acceptIfNonNull, so a null
        // activity just skips the mask.
        ConsumerUtil.acceptIfNonNull(activity, ChannelListPresenter::showEmptyState);
        HashMap<String, String> params = new HashMap<>();
        RequestUtil.postForm("/api/orion/vision/channel/list", "channel_list", params, new JsonCallback<ChannelListEntity>() {
            @Override
            public void onFailure(int httpError, String errMsg) {
                super.onFailure(httpError, errMsg);
                // 取消 loading 状态显示
                ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);
                ConsumerUtil.acceptIfNonNull(channelListCallback, (cb) -> cb.onChannelsLoaded(null));
            }

            @Override
            public void onSuccess(int responseCode, ChannelListEntity object) {
                handleChannelList(responseCode, (ChannelListEntity) object);
            }

            public void handleChannelList(int responseCode, ChannelListEntity response) {
                // Calls the base onSuccess before hiding the mask and notifying the callback;
                // response may be null and is forwarded as it is.
                super.onSuccess(responseCode, response);
                // 返回成功后取消 loading 状态显示
                ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);

                ConsumerUtil.acceptIfNonNull(channelListCallback, (cb) -> cb.onChannelsLoaded(response));
            }
        });
    }
}
