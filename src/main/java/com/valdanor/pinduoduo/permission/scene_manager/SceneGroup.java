package com.valdanor.pinduoduo.permission.scene_manager;

import java.util.List;
import java.util.Map;

/**
 * A group of permissions asked together (for example reading and writing storage), with the
 * popup's icon and title and, per scene, the text telling why they are asked.
 */
class SceneGroup {

    final List<String> permissions;
    final String popupIcon;
    final String popupTitle;
    /** Scene name to its description. */
    final Map<String, String> sceneDescriptions;

    SceneGroup(List<String> permissions, String popupIcon, String popupTitle, Map<String, String> sceneDescriptions) {
        this.permissions = permissions;
        this.popupIcon = popupIcon;
        this.popupTitle = popupTitle;
        this.sceneDescriptions = sceneDescriptions;
    }
}
