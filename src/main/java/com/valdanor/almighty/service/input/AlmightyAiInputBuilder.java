/*
 * Factory that wraps a name-to-AiData map in an AlmightyAiInput.
 */
package com.valdanor.almighty.service.input;

import com.valdanor.almighty.service.inference.data.AiData;

import java.util.Map;

public interface AlmightyAiInputBuilder {
    AlmightyAiInput createInput(Map<String, AiData> inputs);
}
