/*
 * Builds the engine's input object by wrapping the given name-to-data map in a SessionMap.
 */
package com.valdanor.almighty.i.factory;

import com.valdanor.almighty.i.factory.map.SessionMap;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.input.AlmightyAiInputBuilder;
import com.valdanor.almighty.service.inference.data.AiData;

import java.util.Map;

public class SessionFactory implements AlmightyAiInputBuilder {

    @Override
    public AlmightyAiInput createInput(Map<String, AiData> config) {
        return new SessionMap(config);
    }
}
