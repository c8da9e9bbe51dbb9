/*
 * Int codes for model types: NCNN is 0, TNN is 1.
 */
package com.valdanor.almighty.service.ai.config;

public interface AiModelType {
    int NCNN = 0;
    int TNN = 1;
}
