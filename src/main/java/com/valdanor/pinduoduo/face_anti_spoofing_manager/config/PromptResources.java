/*
 * Maps numeric prompt codes to Android string resource ids for on-screen guidance. actionPrompts
 * holds the four liveness actions (blink, open mouth, nod, shake) under codes 1 to 4, and
 * facePrompts holds face-state problems such as size, brightness, angle, occlusion and multiple
 * faces under codes 4 to 9. Both maps are filled once, in the static initializer, when the class
 * loads.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.util.HashMap;
import java.util.Map;

public class PromptResources {
    /**
     * Codes overlap between the maps: 4 means shake in actionPrompts but face too large in
     * facePrompts, so the map has to be chosen by prompt kind before looking up a code.
     */
    public static final Map<Integer, Integer> actionPrompts = new HashMap<>();
    public static final Map<Integer, Integer> facePrompts = new HashMap<>();

    static {
        NullSafeOps.safeMapPut(actionPrompts, 1, R.string.face_anti_spoofing_state_prompt_action_blink);
        NullSafeOps.safeMapPut(actionPrompts, 2, R.string.face_anti_spoofing_state_prompt_action_open_mouth);
        NullSafeOps.safeMapPut(actionPrompts, 3, R.string.face_anti_spoofing_state_prompt_action_nod);
        NullSafeOps.safeMapPut(actionPrompts, 4, R.string.face_anti_spoofing_state_prompt_action_shake);

        // facePrompts has no keys below 4, so a lookup for codes 1 to 3 returns null.
        NullSafeOps.safeMapPut(facePrompts, 4, R.string.face_anti_spoofing_state_prompt_face_large);
        NullSafeOps.safeMapPut(facePrompts, 5, R.string.face_anti_spoofing_state_prompt_face_small);
        NullSafeOps.safeMapPut(facePrompts, 6, R.string.face_anti_spoofing_state_prompt_brightness);
        NullSafeOps.safeMapPut(facePrompts, 7, R.string.face_anti_spoofing_state_prompt_angel_large);
        NullSafeOps.safeMapPut(facePrompts, 8, R.string.face_anti_spoofing_state_prompt_occlusion);
        NullSafeOps.safeMapPut(facePrompts, 9, R.string.face_anti_spoofing_state_prompt_multi_face);
    }


}
