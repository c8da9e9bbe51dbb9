/*
 * Supplies model inputs as a map from input name to AiData.
 */
package com.valdanor.almighty.service.api;

import com.valdanor.almighty.service.inference.data.AiData;

import java.util.Map;

public interface AlmightyInputProvider {
    Map<String, AiData> getInputs();
}
