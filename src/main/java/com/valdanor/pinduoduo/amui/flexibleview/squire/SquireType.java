/*
 * Entity type codes that SquireTextBuilder switches on: styled text or image.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

public @interface SquireType {
    int TYPE_TEXT = 0;
    int TYPE_IMAGE = 1;
}
