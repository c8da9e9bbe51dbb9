/*
 * Module service contract for requesting pddid meta info. Each request carries a scene code naming
 * the situation it came from, such as startup, a permission, network or login change, or a timer.
 * A separate extra-info request is keyed by an extra type code.
 */
package com.melvetor.android.common.service;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface IMetaInfoInterface extends ModuleService {

    String TAG = "IMetaInfoInterface";

    /**
     * Scene codes jump from 8 to 10; 9 is not defined in this interface.
     */
    int SCENE_METAINFO_INIT = 1;

    int SCENE_METAINFO_PERMISSION = 2;

    int SCENE_METAINFO_NETWORK_CHANGE = 3;

    int SCENE_METAINFO_LOGIN_CHANGE = 4;

    int SCENE_METAINFO_TIMMER = 5;
    /**
     * 首次启动从sp读取pddid，如果是null，则重新兜底
     */
    int SCENE_METAINFO_FORCE = 6;

    int SCENE_METAINFO_DDPAY = 7;

    int SCENE_METAINFO_WALLET = 8;

    // 人脸核实活体方案:先查询是否有缓存的metainfo，若没有，再执行查询并采集
    int SCENE_METAINFO_FACE_ANTI_SPOOFING = 10;

    int SCENE_METAINFO_LOCATION = 11;

    int SCENE_METAINFO_WALLET_RECHARGE = 12;

    /**
     * 用于标识mmkv_sp
     * 在500ms内推送活跃
     */
    int EXTRA_TYPE_1 = 1;

    /**
     * 用于加锁
     * 加锁时需主动解锁
     */
    int EXTRA_TYPE_5 = 5;

    /**
     * 请求pddid
     */
    void requestMetaInfoNonSkip(int scene);

    /**
     * 请求pddid
     *
     * @param privacy_allow 隐私协议是否允许
     * @param scene     请求所处的场景
     */
    void requestMetaInfo(Context context, boolean privacy_allow, int scene);

    /**
     * Reports whether the privacy skip for pddid is switched on; the result comes from the
     * implementation.
     */
    boolean isPrivacySkipPddidOpen();

    /**
     * 强制拉取pddid的方法
     */
    void forcePddid();

    /**
     * Both extra-info overloads default to no-ops, so implementers override only what they
     * support.
     */
    default void requestsExtraInfo(int extraType) {}

    default void requestsExtraInfo(int extraType, int scene) {}

}
