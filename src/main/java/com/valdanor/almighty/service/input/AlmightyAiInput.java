/*
 * Abstract source of named AiData inputs that also holds one process-wide builder for creating
 * such inputs. getBuilder first returns the cached builder. If none is cached, it either
 * instantiates builderClass reflectively or sets up and starts AlmightyEnv. In the second case it
 * fails when no builder has appeared, so setup and start must lead to a setBuilder call.
 * getBuilder is synchronized, while setBuilder writes the volatile field directly.
 */
package com.valdanor.almighty.service.input;

import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.util.Map;

public abstract class AlmightyAiInput {
    /**
     * Read under the class lock in getBuilder; it is only consulted while builder is still null.
     */
    private static volatile Class<AlmightyAiInputBuilder> builderClass;
    private static volatile AlmightyAiInputBuilder builder;

    public abstract Map<String, AiData> getInputs();

    public static synchronized AlmightyAiInputBuilder getBuilder() {
        if (builder != null) {
            return builder;
        }

        if (builderClass != null) {
            try {
                builder = (AlmightyAiInputBuilder) Reflector.of(builderClass, "almighty").newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // After these two calls, nothing in this method assigns builder, so the check below
            // expects the environment start to have called setBuilder.
            AlmightyEnv.setup();
            AlmightyEnv.start();
            if (builder == null) {
                Logger.e("Almighty.AlmightyAiInput", "getBuilder error, almighty not init");
                throw new RuntimeException("getBuilder error, almighty not init");
            }
        }

        return builder;
    }

    public static void setBuilder(AlmightyAiInputBuilder builder) {
        AlmightyAiInput.builder = builder;
    }
}
