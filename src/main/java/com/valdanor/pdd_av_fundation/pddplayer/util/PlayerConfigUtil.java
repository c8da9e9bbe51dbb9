/*
 * Looks up JSON config beans by building keys from business id, place id and function name, then
 * parsing each value with JSONFormatUtilsShell. getConfig chains getBizConfig, then
 * getDefaultConfig, then a new instance of the class. Each later stage runs only when the earlier
 * one produced null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayScenario;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class PlayerConfigUtil {

    private static final String TAG = "PlayerConfigUtil";

    public static final String FUNC_PRECONNECT = "preconnect";
    public static final String FUNC_PREFETCH = "prefetch";

    public static final String FUNC_PLAYER = "player_core";

    /**
     * 从AB获取相应配置，AB命名根据bizId | func | placeId去寻找
     *
     * 先查 bizId.func_placeId，再查 bizId.func；
     * @param bizId 业务模块id
     * @param placeId 场景id
     * @param func 请求功能
     * @param clazz 相应类型的Class
     * @param <T> Json转后的bean类型
     * @return null，无该ab，或者为有服务端返回为空，反之
     */
    @Nullable
    public static <T> T getBizConfig(@NonNull String bizId, @NonNull String placeId, @NonNull String func, Class<T> clazz) {
        String configValue = "";
        //新的命名方式
        String newKey = "pinduoduo_Android." + bizId + "." + func + "_" + placeId;
        configValue = ExpConfigShell.getInstance().getConfig(newKey, "");

        T configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);
        if (configBean == null) {
            String newDefaultKey = "pinduoduo_Android." + bizId + "." + func;
            configValue = ExpConfigShell.getInstance().getConfig(newDefaultKey, "");
            configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);
        }

        // 再次尝试本地兜底配置
        if (configBean == null) {
            String extraKey = bizId + "." + func + "_" + placeId;
            configValue = ExpConfigShell.getInstance().getExtraConfig(extraKey, "");
            configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);
            if (configBean == null) {
                String extraDefaultKey = bizId + "." + func ;
                configValue = ExpConfigShell.getInstance().getExtraConfig(extraDefaultKey, "");
                configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);
            }
        }
        return configBean;
    }

    /**
     *
     * @param bizId 业务模块id
     * @param placeId 场景id
     * @param func 请求功能
     * @param clazz 相应类型的Class
     * @param <T> Json转后的bean类型
     * @return 业务配置或默认配置，均无时为clazz的新实例（实例化失败时为null）
     */
    @NonNull
    public static <T> T getConfig(@NonNull String bizId, @NonNull String placeId,  @NonNull String func, Class<T> clazz) {
        T res = getBizConfig(bizId, placeId, func, clazz);
        if (res == null) {
            res = getDefaultConfig(func, clazz);
        }
        // clazz.newInstance needs an accessible no-argument constructor; when it throws, the stack
        // trace is logged at info level.
        if (res == null) {
            try {
                // 空兜底
                res = clazz.newInstance();
            } catch (Exception ignore) {
                PlayerLogger.i(TAG, "", Log.getStackTraceString(ignore));
            }
        }
        return res;
    }

    @Nullable
    public static <T> T getDefaultConfig(@NonNull String func, Class<T> clazz) {
        // Shared defaults: the remote key "pinduoduo_Android.player_base.<func>" first, then the
        // extra-config key "player_base.<func>". Neither bizId nor placeId takes part.
        String newKey = "pinduoduo_Android." + "player_base." + func;

        String configValue = ExpConfigShell.getInstance().getConfig(newKey, "");

        T configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);

        if (configBean == null) {
            String extraKey = "player_base." + func;
            configValue = ExpConfigShell.getInstance().getExtraConfig(extraKey, "");
            configBean = JSONFormatUtilsShell.getInstance().fromJson(configValue, clazz);
        }
        return configBean;
    }

    @NonNull
    public static String getPlayerFunc(int playScene) {
        // Appends "_player_core" to the scenario prefix from PlayScenario, so the result can serve
        // as the func value for getConfig.
        return PlayScenario.getConfigGroupNamePre(playScene) + "_" + FUNC_PLAYER;
    }

    /**
     * True only for the config string "true"; a missing key yields the "" fallback and so gives
     * false.
     */
    public static boolean isAbExpFlowControl(String flowName) {
        // ab 内获取为 fallback = ""
        return NullSafeOps.safeStringEquals(ExpConfigShell.getInstance().getConfig(flowName, ""), "true");
    }


}
