package com.valdanor.pinduoduo.interfaces;

import android.content.Context;
import android.util.Pair;

import com.valdanor.router.ModuleService;

import org.json.JSONObject;

public interface TimelineService extends ModuleService {

    /**
     * Constant string key exposed by this service; it must stay unchanged for anything that looks
     * it up.
     */
    String APP_ROUTE_TIMELINE_SERVICE = "app_route_timeline_service";

    void registerMessage();

    /**
     * requestMomentsNoticeByScene below has an empty default body. Implementations that do not
     * override it send no scene-based request.
     */
    void requestMomentsNotice(boolean hasRealRender);

    /**
     * 按场景请求朋友圈通知
     * 参考 @requestMomentsNotice 使用
     *
     * @param hasRealRender
     * @param scene         场景
     */
    default void requestMomentsNoticeByScene(final boolean hasRealRender, int scene){};

    /**
     * 分享信息至IM
     *
     * @param context       上下文
     * @param msg           消息内容
     * @param shareCallback 分享回调
     */
    void shareTimeline(Context context, String msg, ResultCallback<String> shareCallback);

    /**
     * 获取朋友圈上新通知
     *
     * @param context  context
     * @param callback 回调
     */
    void getTimelineNotice(Context context, ResultCallback<String> callback);

    /**
     * This default and updateSceneConfigWithCallback never invoke the callback. Callers waiting on
     * them get no result unless the implementation overrides them.
     */
    default void queryOrderExist(Context context, String orderSn, ResultCallback<String> callback){};

    /**
     * 更新场景配置
     *
     * @param callback 回调
     */
    default void updateSceneConfigWithCallback(ResultCallback<JSONObject> callback){};


    void getTimelinePublish(Context context, ResultCallback<Pair<JSONObject, Integer>> resultCallback);


    void badgeReset();

    /**
     * 显示朋友圈
     *
     * @param context  context
     * @param callback 回调
     */
    void showTimeline(Context context, ResultCallback<Boolean> callback);

    /**
     * 获取朋友圈入口状态
     */
    int getTimelineState();

    /**
     * 获得互动数
     *
     * @return int 互动信息总数
     */
    int getTotalCount();

    /**
     * 注册INBOX通道，拉取朋友圈推送。
     */
    void registerInbox();

    JSONObject getMomentsEntryInfo();


    void badgeMark();

    boolean isShowTimelineRedDot();

    void loadFirstGuideShowState();

    void getTimelineInteractionCount(Context context, ResultCallback<JSONObject> callback);
    /**
     * entryType is a plain int. MomentsEntryTypeChecker is source-only and is not applied here.
     */
    boolean isMomentTypeExit(int entryType);
}
