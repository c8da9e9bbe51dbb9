/*
 * Holds session inputs as a name-to-data map that the engine reads through getInputs.
 */
package com.valdanor.almighty.i.factory.map;

import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.inference.data.AiData;

import java.util.HashMap;
import java.util.Map;

public class SessionMap extends AlmightyAiInput {

    protected Map<String, AiData> configs;

    public SessionMap() {
        configs = new HashMap<>();
    }


    /**
     * Copies the entries into its own HashMap, and a null map gives an empty input.
     */
    public SessionMap(Map<String, AiData> config) {
        configs =  new HashMap<>();
        if (config != null) {
            configs.putAll(config);
        }
    }

    @Override
    public Map<String, AiData> getInputs() {
        // Returns the held map itself, so changes made through it affect this input.
        return configs;
    }
}
