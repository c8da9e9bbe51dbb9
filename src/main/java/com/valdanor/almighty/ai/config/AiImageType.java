/*
 * Integer image-layout codes; the values do not follow declaration order, gray being 3.
 */
package com.valdanor.almighty.ai.config;

public interface AiImageType {
    int IMAGE_TYPE_RGB = 1;
    int IMAGE_TYPE_BGR = 2;
    int IMAGE_TYPE_RBGA = 4;
    int IMAGE_TYPE_GRAY = 3;
}
