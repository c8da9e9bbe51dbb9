package com.valdanor.pinduoduo.permission.scene_manager;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.module.KvModule;
import com.valdanor.pinduoduo.kv.store.KvStoreBuilder;
import com.valdanor.pinduoduo.kv.ProcessMode;

/**
 * The store opens in multi-process mode. buildSceneSubKey("cam", "chat") gives
 * "scene_permission_cam_chat", and buildSceneKey("cam") gives "scene_permission_cam".
 */
class SceneKeys {
    static final KvStore preferences = new KvStoreBuilder(KvModule.HX, "scene_permission").withDefaults()
            .processMode(ProcessMode.multiProcess).build();

    static String buildSceneSubKey(String scene, String subScene) {
        return "scene_permission_" + scene + "_" + subScene;
    }

    static String buildSceneKey(String scene) {
        return "scene_permission_" + scene;
    }
}
