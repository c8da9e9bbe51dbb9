package com.valdanor.pinduoduo.interfaces;

/**
 * Groups integer scene codes that record where a social action started; these are constants on an
 * annotation type.
 */
public @interface SocialSceneFrom {
    /**
     * Codes 0 to 10 mark general entry points, while codes from 10000 up mark moments-related
     * pages.
     */
    int SCENE_FROM_UNKNOWN = 0;
    int SCENE_FROM_SMS = 1;
    int SCENE_FROM_COMMAND = 2;
    int SCENE_FROM_QR_SCAN = 3;    // 二维码相关
    int SCENE_FROM_WECHAT = 4;      // 微信相关
    int SCENE_FROM_WEB = 5;         // 微站相关
    int SCENE_FROM_HOME_ENTRY = 6;         // 主站首页入口
    int SCENE_FROM_HOME_REC_POP = 7;         // 主站首页推荐弹窗
    int SCENE_FROM_HOME_FRIEND_APPLY_POP = 8;         // 主站首页好友申请
    int SCENE_FROM_GLOBAL_NOTIFICATION = 9;  //全局通知逻辑
    int SCENE_FROM_TIMELINE_SETTING = 10;  //朋友圈设置
    int SCENE_FROM_MOMENTS_PAGE = 10000;   //朋友圈页面
    int SCENE_FROM_FIRST_TIME_PAGE = 10001; //第一次进入朋友圈
    int SCENE_FROM_USER_PROFILE_PAGE = 10002;   //进入个人信息页
    int SCENE_FROM_INTERACTION_PAGE = 10003;    //互动消息页
    /**
     * The friend list page uses 10100, separate from the 10000-series page codes.
     */
    int SCENE_FROM_MY_FRIEND_PAGE = 10100;      //好友列表页
}
