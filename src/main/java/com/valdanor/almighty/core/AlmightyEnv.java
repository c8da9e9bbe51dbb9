/*
 * Keeps process-wide setup and start state around one AlmightyPuppet, created reflectively from
 * the class given to setPuppetClass. Calls must go setPuppetClass, then setup, then start. Start
 * does nothing until setup has succeeded. Each step marks itself done only when the puppet's init
 * or isReady returns true, so a failed step can be retried by calling it again. State changes
 * happen under the class lock with a double check, while the volatile flags let finished steps
 * return without locking.
 */
package com.valdanor.almighty.core;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;

public class AlmightyEnv {
    /**
     * Stays null when no class is set or creation throws, so each later getPuppet call tries
     * again.
     */
    private static volatile AlmightyPuppet puppet;

    private static volatile boolean setupDone;
    private static volatile boolean started;

    private static Class<? extends AlmightyPuppet> puppetClass;

    public static void setPuppetClass(Class<? extends AlmightyPuppet> puppetClass) {
        AlmightyEnv.puppetClass = puppetClass;
    }

    public static AlmightyPuppet getPuppet() {
        if (puppet != null) {
            return puppet;
        }
        synchronized (AlmightyEnv.class) {
            if (puppet != null) {
                return puppet;
            }

            if (puppetClass == null) {
                return puppet;
            }

            try {
                puppet = (AlmightyPuppet) Reflector.of(puppetClass, "almighty").newInstance();
            } catch (Exception e) {
                Logger.w("Almighty.AlmightyInit", "getPuppet", e);
            }
        }
        return puppet;
    }

    public static void setup() {
        if (setupDone) {
            return;
        }

        synchronized (AlmightyEnv.class) {
            if (setupDone) {
                return;
            }

            AlmightyPuppet puppet = getPuppet();

            if (puppet == null) {
                Logger.e("Almighty.AlmightyInit", "try to setup, not found puppet impl");
                return;
            }

            if (!puppet.init()) {
                Logger.e("Almighty.AlmightyInit", "try to setup, failed!");
                return;
            }

            setupDone = true;
        }
    }

    public static void start() {
        if (started) {
            return;
        }

        // Start before a successful setup returns silently and leaves started false.
        if (!setupDone) {
            return;
        }

        synchronized (AlmightyEnv.class) {
            if (started) {
                return;
            }

            AlmightyPuppet puppet = getPuppet();

            if (puppet == null) {
                Logger.e("Almighty.AlmightyInit", "try to start, not found puppet impl");
                return;
            }

            if (!puppet.isReady()) {
                Logger.w("Almighty.AlmightyInit", "try to start, failed!");
                return;
            }

            started = true;
        }
    }
}
