/*
 * Holds a multi-process key-value store named "scene_permission" and builds its keys. For example,
 * buildSceneSubKey("chat", "photo") gives "scene_permission_chat_photo" and buildSceneKey("chat")
 * gives "scene_permission_chat".
 */
package com.valdanor.pinduoduo.permission.scene_manager;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;

class SceneKeys {
    static final KvStore preferences = new MmkvStoreBuilder(BizModule.HX, "scene_permission").withDefaults()
            .processMode(ProcessMode.multiProcess).build();

    static String buildSceneSubKey(String scene, String subScene) {
        return "scene_permission_" + scene + "_" + subScene;
    }

    static String buildSceneKey(String scene) {
        return "scene_permission_" + scene;
    }
}
