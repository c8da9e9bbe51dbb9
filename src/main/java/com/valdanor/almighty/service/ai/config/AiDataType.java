/*
 * Deprecated integer codes for element types such as float32 and int8, numbered 1 to 8.
 */
package com.valdanor.almighty.service.ai.config;

@Deprecated
public interface AiDataType {
    int TYPE_FLOAT32 = 1;
    int TYPE_FLOAT16 = 2;
    int TYPE_INT32 = 3;
    int TYPE_UINT8 = 4;
    int TYPE_INT64 = 5;
    int TYPE_BOOL = 6;
    int TYPE_INT16 = 7;
    int TYPE_INT8 = 8;
}
